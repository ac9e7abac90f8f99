/*
 * Mutable holder describing one downloadable file: its media id, display name, size text and
 * download URL, filled through chained with-setters that return this.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

public class FileDownload {

    private String displayName;
    private int mediaId;
    /**
     * Size is kept as a preformatted string, so nothing here does arithmetic on it.
     */
    private String size;
    private String downloadUrl;

    public FileDownload withMediaId(int mediaId) {

        this.mediaId = mediaId;
        return this;
    }

    public FileDownload withDisplayName(String displayName) {

        this.displayName = displayName;
        return this;
    }

    public FileDownload withSize(String size) {

        this.size = size;
        return this;
    }

    public FileDownload withDownloadUrl(String downloadUrl) {

        this.downloadUrl = downloadUrl;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSize() {
        return size;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * An unset media id reads as 0, the int default.
     */
    public int getMediaId() {
        return mediaId;
    }
}
