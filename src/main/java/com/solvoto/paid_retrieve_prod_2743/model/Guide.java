/*
 * Describes one book in a library: id, title, cover URL, position within a shelf, and, for books
 * from a remote library, a username and URL prefix. Fields are filled by chained with-setters.
 * Equality and hashing use only the id, so two Guide objects with the same id count as one in sets
 * and maps whatever their titles.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

public class Guide {

    private int id;
    private String title;
    private String coverUrl;
    /**
     * Position within its shelf; Library sorts a shelf's guides by this value, lowest first.
     */
    private int order;

    //Only filled in when this guide is part of a remote library book
    private String remoteLibUrlPrefix = "";
    /**
     * Defaults to empty rather than null, so isForRemoteLibrary reports false for local guides.
     */
    private String remoteUsername = "";

    public Guide withId(int id) {
        this.id = id;
        return this;
    }

    public Guide withOrder(int order) {

        this.order = order;
        return this;
    }

    public Guide withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Stores into coverUrl; there is no separate image field.
     */
    public Guide withImageUrl(String imageUrl) {
        coverUrl = imageUrl;
        return this;
    }

    public Guide withRemoteUsername(String remoteUsername) {
        this.remoteUsername = remoteUsername;
        return this;
    }
    public Guide withRemoteLibUrlPrefix(String remoteLibUrlPrefix) {
        this.remoteLibUrlPrefix = remoteLibUrlPrefix;
        return this;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getOrder() {
        return order;
    }

    public String getRemoteLibUrlPrefix() {
        return remoteLibUrlPrefix;
    }

    public String getRemoteUsername() {
        return remoteUsername;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Guide guide = (Guide) o;

        return id == guide.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    //The username is only filled in when this guide is part of a remote library book
    public boolean isForRemoteLibrary() {
        // Only the username is checked; a guide with a prefix but an empty or null username still
        // counts as local.
        return remoteUsername != null && remoteUsername.length() > 0;
    }
}
