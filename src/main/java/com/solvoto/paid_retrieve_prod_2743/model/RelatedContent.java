/*
 * Models a guide offered as related content: descriptive text, store and video links, ownership
 * and install flags, and a list of page videos. fromJson parses a JSON string into an instance.
 * When the app acts as a library, it sets ownership by looking the guide id up in that library. It
 * also turns each entry of an optional pages array into a Video through JsonHelper. isAppInstalled
 * checks the device for the Google Play package on its own; the installed field holds only what a
 * caller stores with withInstalled.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.helper.IsAppInstalledHelper;
import com.solvoto.paid_retrieve_prod_2743.helper.JsonHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedContent {

    private int guideId;
    private String title;
    private String description;
    private String coverImageUrl;
    private String youtubeUrl;
    private String knowledgeAppStoreUrl;
    private String googlePlayUrl;
    private String googlePlayPackage;
    private String iTunesUrl;
    private boolean owned;
    private boolean installed;
    /**
     * Starts empty and is returned directly by getPages, so fromJson and callers append videos to
     * this same list.
     */
    private Collection<Video> pages = new ArrayList<>();

    /**
     * Any JSON error, such as a missing required key or a string that is not an object, is
     * rethrown unchecked as a RuntimeException wrapping the JSONException.
     */
    public static RelatedContent fromJson(String json, MainGuideActivity mainGuideActivity) {

        try {

            JSONObject jsonObj = new JSONObject(json);

            // Eight keys are read with getInt or getString, each of which throws when its key is
            // missing. iTunesUrl is never read here, so it stays null.
            RelatedContent relatedContent = new RelatedContent()
                    .withGuideId(jsonObj.getInt("guideId"))
                    .withTitle(jsonObj.getString("title"))
                    .withDescription(jsonObj.getString("description"))
                    .withCoverImageUrl(jsonObj.getString("coverImageUrl"))
                    .withYoutubeUrl(jsonObj.getString("youtubeUrl"))
                    .withKnowledgeAppStoreUrl(jsonObj.getString("knowledgeAppStoreUrl"))
                    .withGooglePlayUrl(jsonObj.getString("googlePlayUrl"))
                    .withGooglePlayPackage(jsonObj.getString("googlePlayPackage"))
                    .withOwned(false);


            KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(mainGuideActivity);
            //if the app acts as a library, we can know whether this guide is owned or not
            if (knowledgeApp.isActAsLibrary()) {
                // Owned means the library is loaded and some shelf holds a guide with this id; a
                // null library counts as not owned.
                relatedContent.withOwned(knowledgeApp.getLibrary() != null && knowledgeApp.getLibrary().findGuideById(relatedContent.getGuideId()) != null);
            }

            // pages is optional; when present it must be an array of objects, or getJSONArray or
            // getJSONObject throws.
            if (jsonObj.has("pages")) {

                JSONArray pages = jsonObj.getJSONArray("pages");
                JsonHelper jsonHelper = new JsonHelper(mainGuideActivity);

                if (pages.length() > 0) {

                    for (int i = 0; i < pages.length(); i++) {

                        JSONObject jPage = pages.getJSONObject(i);
                        // Each page object is converted by JsonHelper and appended in array order.
                        Video video = jsonHelper.getVideo(jPage);
                        relatedContent.getPages().add(video);
                    }
                }

            }

            return relatedContent;

        }  catch (JSONException e) {

            throw new RuntimeException(e);
        }
    }

    public RelatedContent withGuideId(int guideId) {
        this.guideId = guideId;
        return this;
    }

    public RelatedContent withTitle(String title) {
        this.title = title;
        return this;
    }

    public RelatedContent withCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
        return this;
    }

    public RelatedContent withDescription(String description) {
        this.description = description;
        return this;
    }

    public RelatedContent withYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
        return this;
    }

    public RelatedContent withKnowledgeAppStoreUrl(String knowlegdeAppStoreUrl) {
        this.knowledgeAppStoreUrl = knowlegdeAppStoreUrl;
        return this;
    }

    public RelatedContent withGooglePlayUrl(String googlePlayUrl) {
        this.googlePlayUrl = googlePlayUrl;
        return this;
    }

    public RelatedContent withGooglePlayPackage(String googlePlayPackage) {
        this.googlePlayPackage = googlePlayPackage;
        return this;
    }

    public RelatedContent withItunesUrl(String iTunesUrl) {
        this.iTunesUrl = iTunesUrl;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getComparableName() {
        return getTitle();
    }

    public RelatedContent withOwned(boolean owned) {
        this.owned = owned;
        return this;
    }

    public int getGuideId() {
        return guideId;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public String getKnowledgeAppStoreUrl() {
        return knowledgeAppStoreUrl;
    }

    public String getGooglePlayUrl() {
        return googlePlayUrl;
    }

    public String getGooglePlayPackage() {
        return googlePlayPackage;
    }

    public String getiTunesUrl() {
        return iTunesUrl;
    }

    public boolean isOwned() {
        return owned;
    }

    /**
     * Set only by callers; nothing here keeps it in step with isAppInstalled.
     */
    public RelatedContent withInstalled(boolean isInstalled) {
        this.installed = isInstalled;
        return this;
    }

    public boolean isInstalled() {
        return installed;
    }

    public Collection<Video> getPages() {
        return pages;
    }

    public boolean isAppInstalled(MainGuideActivity mainGuideActivity) {

        // A null or empty package name, or a null activity, returns false without querying the
        // device.
        if (getGooglePlayPackage() != null && getGooglePlayPackage().length() != 0 && mainGuideActivity != null) {

            return IsAppInstalledHelper.isPackageInstalled(getGooglePlayPackage(), mainGuideActivity);

        } else {

            return false;
        }
    }
}
