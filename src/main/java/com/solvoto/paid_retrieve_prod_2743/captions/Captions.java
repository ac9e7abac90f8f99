package com.solvoto.paid_retrieve_prod_2743.captions;

import com.solvoto.paid_retrieve_prod_2743.model.Video;

/**
 * The caption choices: off, or one of the four languages a Video has caption files for.
 */
public enum Captions {
    OFF("Off"),
    ENGLISH("English"),
    SPANISH("Spanish"),
    FRENCH("French"),
    GERMAN("German");

    private final String language;

    Captions(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The languages in declaration order, as the guide menu's spinner lists them.
     */
    public static String[] getStringArray() {
        Captions[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].getLanguage();
        }
        return result;
    }

    /**
     * Matches ignoring case; null when no choice has that name.
     */
    public static Captions findByLanguage(String language) {
        for (Captions captions : values()) {
            if (captions.getLanguage().equalsIgnoreCase(language)) {
                return captions;
            }
        }
        return null;
    }

    /**
     * The caption file of the video in this language; null for OFF.
     */
    String getCaptionsUrl(Video video) {
        switch (this) {
            case ENGLISH:
                return video.getEnglishCaptionsUrl();
            case SPANISH:
                return video.getSpanishCaptionsUrl();
            case FRENCH:
                return video.getFrenchCaptionsUrl();
            case GERMAN:
                return video.getGermanCaptionsUrl();
            default:
                return null;
        }
    }
}
