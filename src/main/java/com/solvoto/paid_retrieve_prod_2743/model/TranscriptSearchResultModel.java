/*
 * Transcript search hit within a guide page: a time read from the seconds key, plain and HTML
 * labels, guide and page ids, and whether it is a bookmark and should be shown. fromJson builds
 * one from a JSON string or object, taking the guide id from the caller rather than the JSON.
 * shouldShow is fixed at parse time: every non-bookmark hit is shown, while a bookmark is shown
 * only when it has at least one hit.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TranscriptSearchResultModel {

    private int time;
    private String htmlLabel;
    private String label;
    private int guideId;
    private int pageId;
    private boolean isBookmark;
    private boolean shouldShow;

    public static TranscriptSearchResultModel fromJson(int guideId, String jsonData) throws JSONException {

        // Parses the string, then delegates; a malformed string throws JSONException.
        return fromJson(guideId, new JSONObject(jsonData));
    }

    public static TranscriptSearchResultModel fromJson(int guideId, JSONObject jSearchResult) throws JSONException {

        // hits is optional and defaults to 0, which hides any bookmark entry that lacks it.
        int hits = (jSearchResult.has("hits") ? jSearchResult.getInt("hits") : 0);

        return new TranscriptSearchResultModel()
                .withIsBookmark(jSearchResult.getBoolean("isBookmark"))
                .withShouldShow(
                        (jSearchResult.getBoolean("isBookmark") && hits > 0)
                                || (!jSearchResult.getBoolean("isBookmark"))
                )
                .withLabel(jSearchResult.getString("plaintext"))
                .withHtmlLabel(jSearchResult.getString("html"))
                .withTime(jSearchResult.getInt("seconds"))
                .withPageId(jSearchResult.getInt("pageId"))
                .withGuideId(guideId);
    }

    public int getTime() {
        return time;
    }

    public String getHtmlLabel() {
        return htmlLabel;
    }

    public String getLabel() {
        return label;
    }

    public boolean isBookmark() {
        return isBookmark;
    }

    public boolean isShouldShow() {
        return shouldShow;
    }

    public int getPageId() {
        return pageId;
    }

    public int getGuideId() {
        return guideId;
    }


    public TranscriptSearchResultModel withTime(int time) {
        this.time = time;
        return this;
    }

    public TranscriptSearchResultModel withHtmlLabel(String htmlLabel) {
        this.htmlLabel = htmlLabel;
        return this;
    }

    public TranscriptSearchResultModel withLabel(String label) {
        this.label = label;
        return this;
    }

    public TranscriptSearchResultModel withShouldShow(boolean shouldShow) {
        this.shouldShow = shouldShow;
        return this;
    }

    public TranscriptSearchResultModel withIsBookmark(boolean isBookmark) {
        this.isBookmark = isBookmark;
        return this;
    }

    public TranscriptSearchResultModel withGuideId(int guideId) {
        this.guideId = guideId;
        return this;
    }

    public TranscriptSearchResultModel withPageId(int pageId) {
        this.pageId = pageId;
        return this;
    }
}
