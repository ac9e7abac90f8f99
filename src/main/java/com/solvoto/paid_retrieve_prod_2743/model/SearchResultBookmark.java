/*
 * Pairs a label with an integer time for a SearchResult, built through chained with-setters.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

public class SearchResultBookmark {

    private String label;
    /**
     * Held as an int, whereas Bookmark keeps a double.
     */
    private int time;

    public SearchResultBookmark withLabel(String label) {
        this.label = label;
        return this;
    }

    public SearchResultBookmark withTime(int time) {
        this.time = time;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public int getTime() {
        return time;
    }
}
