/*
 * Holds the account that ContentServerLibraryAccountClient reads from the server's JSON reply.
 * Each with-setter returns the same object, so the client sets all four fields in one chain;
 * AuthenticationService then stores the e-mail, auth key and user id.
 */
package com.solvoto.paid_retrieve_prod_2743.auth.contentserver;

/**
 * The account the content server found or created.
 */
public class ContentServerLibraryAccountResponse {

    /**
     * Stays 0 until withUserId is called; AuthenticationService counts a stored user id above 0 as
     * an existing account.
     */
    private int userId;
    private String authKey;
    private int libId;
    private String email;

    public ContentServerLibraryAccountResponse withUserId(int userId) {
        this.userId = userId;
        return this;
    }

    public ContentServerLibraryAccountResponse withAuthKey(String authKey) {
        this.authKey = authKey;
        return this;
    }

    public ContentServerLibraryAccountResponse withLibId(int libId) {
        this.libId = libId;
        return this;
    }

    public ContentServerLibraryAccountResponse withEmail(String email) {
        this.email = email;
        return this;
    }

    public int getUserId() {
        return userId;
    }

    public String getAuthKey() {
        return authKey;
    }

    public int getLibId() {
        return libId;
    }

    public String getEmail() {
        return email;
    }
}
