/*
 * Each stored preference with the default returned when it is absent; the default's type, String,
 * Integer or Boolean, fixes which getter may read it.
 */
package com.solvoto.paid_retrieve_prod_2743.preferences;

/**
 * The app's stored preferences, each with the default its callers start from.
 */
public enum RetrievePref {
    ACCOUNT_EMAIL(""),
    ACCOUNT_AUTH(""),
    ACCOUNT_USER_ID(0),
    ADDED_TO_HOME_SCREEN(false),
    AUTOPLAY_NEXT_PAGE(false),
    CAPTIONS_LANGUAGE("OFF"),
    HAS_SEEN_HOME_TUTORIAL(false),
    HAS_SEEN_VIDEO_TUTORIAL(false),
    LAST_GUIDE_VIEWED(0),
    LAST_GUIDE_VIEWED_REMOTE_LIB_PREFIX(""),
    LAST_GUIDE_VIEWED_REMOTE_USERNAME(""),
    LAST_LIBRARY_JSON("{}"),
    LAST_LIBRARY_URL(""),
    LAST_PAGE_VIEWED_JSON("{}"),
    LAST_RUN_JSON("{}"),
    LAST_TIME_VIEWED_JSON("{}"),
    QUALITY_HD(false);

    /**
     * Held as Object; readers cast it to the type they ask for, so reading ACCOUNT_USER_ID as a
     * String fails the cast.
     */
    private final Object defaultValue;

    RetrievePref(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
