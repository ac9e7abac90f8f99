/*
 * Holds remote-library credentials set through chained with* setters and yields encrypted forms of
 * them for LibraryService.putRemoteLibrary. That method puts the encrypted values in the request
 * URL and the plain values in its success message.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.library;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.auth.encryption.CryptoHelper;
import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

/**
 * Request to set library credentials on remote library.
 * 
 */
public class PutRemoteLibraryRequest extends AbstractRequestWithCallback<PutRemoteLibraryRequest> {
	
	private String password;
	private String sitePrefix;
	private String username;
	
	public PutRemoteLibraryRequest(Context context) {
		super(context);
	}

	public PutRemoteLibraryRequest withPassword(String password) {
		this.password = password;
		return this;
	}

	public PutRemoteLibraryRequest withSitePrefix(String sitePrefix) {
		this.sitePrefix = sitePrefix;
		return this;
	}

	public PutRemoteLibraryRequest withUsername(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public String getSitePrefix() {
		return sitePrefix;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Each call builds a new CryptoHelper and encrypts the current field value, so a later setter
	 * call changes the next result; any exception from encryption propagates to the caller.
	 */
	public String getPasswordEncrypted() throws Exception {
		return new CryptoHelper().encrypt(password);
	}

	public String getSitePrefixEncrypted() throws Exception {
		return new CryptoHelper().encrypt(sitePrefix);
	}

	public String getUsernameEncrypted() throws Exception {
		return new CryptoHelper().encrypt(username);
	}
	
}
