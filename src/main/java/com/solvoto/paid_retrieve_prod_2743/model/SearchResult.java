/*
 * Mutable search hit within a book: ids, title, description, images, a highlighted text fragment,
 * an audio-results flag and a list of transcript bookmarks. The with-setters chain, and
 * addBookmark appends a SearchResultBookmark built from a label and a time. Equality and hashing
 * use only id together with bookId, so results sharing both count as one in sets and maps whatever
 * their other fields hold.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SearchResult {

    private int id;
    private String title;
    private String description;
    private int bookId;
    private String imageUrl;
    private String fragment;
    private boolean hasAudioResults;
    /**
     * Starts empty and is returned itself by getBookmarks, so callers see later additions.
     */
    private List<SearchResultBookmark> bookmarks = new ArrayList<>();
    private String guideImageUrl;
    private String guideTitle;
    /**
     * Unlike fragment, this is stored exactly as given, without the highlight rewrite.
     */
    private String contentMatchFragment;

    public SearchResult withId(int id) {
        this.id = id;
        return this;
    }

    public SearchResult withTitle(String title) {
        this.title = title;
        return this;
    }

    public SearchResult withDescription(String description) {
        this.description = description;
        return this;
    }

    public SearchResult withBookId(int bookId) {
        this.bookId = bookId;
        return this;
    }

    public SearchResult withImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public SearchResult withFragment(String fragment) {
        // Rewrites each highlight span as an em element: "a <span class='highlight'>cat</span> b"
        // becomes "a <em>cat</em> b". The reluctant (.*?) keeps two highlights in one fragment
        // apart instead of swallowing the text between them. Because . does not match line breaks,
        // a span that crosses a line is left unchanged. A null fragment throws.
        this.fragment = fragment.replaceAll("<span class='highlight'>(.*?)<\\/span>", "<em>$1</em>");
        return this;
    }

    public SearchResult withHasAudioResults(boolean hasAudioResults) {
        this.hasAudioResults = hasAudioResults;
        return this;
    }

    public SearchResult addBookmark(String label, int time) {

        // Duplicates are kept, and bookmarks stay in the order they were added.
        bookmarks.add(new SearchResultBookmark().withLabel(label).withTime(time));
        return this;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getBookId() {
        return bookId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getFragment() {
        return fragment;
    }

    public boolean isHasAudioResults() {
        return hasAudioResults;
    }

    public List<SearchResultBookmark> getBookmarks() {
        return bookmarks;
    }

    public String getGuideImageUrl() {
        return guideImageUrl;
    }

    public SearchResult withGuideImageUrl(String guideImageUrl) {
        this.guideImageUrl = guideImageUrl;
        return this;
    }

    public String getGuideTitle() {
        return guideTitle;
    }

    public SearchResult withGuideTitle(String guideTitle) {
        this.guideTitle = guideTitle;
        return this;
    }

    public SearchResult withContentMatchFragment(String contentMatchFragment) {
        this.contentMatchFragment = contentMatchFragment;
        return this;
    }

    public String getContentMatchFragment() {
        return contentMatchFragment;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SearchResult that = (SearchResult) o;

        if (bookId != that.bookId) {
            return false;
        }
        return id == that.id;

    }

    @Override
    public int hashCode() {

        int result = id;
        // Combines the two fields with multiplier 31: id 5 and bookId 2 give 31*5+2 = 157,
        // matching the fields equals compares.
        result = 31 * result + bookId;
        return result;
    }
}
