package com.solvoto.paid_retrieve_prod_2743.auth.contentserver;

/**
 * What to look up on the content server: the account of an e-mail, for the local library (empty
 * prefix) or a remote one. With preventCreate the server only finds, never creates.
 */
public class ContentServerLibraryAccountRequest {

    private String endpoint;
    private String controlCode;
    private String email;
    private String remoteLibUrlPrefix;
    private boolean preventCreate;

    public ContentServerLibraryAccountRequest withEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public ContentServerLibraryAccountRequest withControlCode(String controlCode) {
        this.controlCode = controlCode;
        return this;
    }

    public ContentServerLibraryAccountRequest withEmail(String email) {
        this.email = email;
        return this;
    }

    public ContentServerLibraryAccountRequest withRemoteLibUrlPrefix(String remoteLibUrlPrefix) {
        this.remoteLibUrlPrefix = remoteLibUrlPrefix;
        return this;
    }

    public ContentServerLibraryAccountRequest withPreventCreate(boolean preventCreate) {
        this.preventCreate = preventCreate;
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getControlCode() {
        return controlCode;
    }

    public String getEmail() {
        return email;
    }

    public String getRemoteLibUrlPrefix() {
        return remoteLibUrlPrefix;
    }

    public boolean isPreventCreate() {
        return preventCreate;
    }
}
