/*
 * Holds a guide id, user id, email, auth string and library id. They are set only in the
 * constructor and read through getters, since there are no setters. EMPTY is one shared instance.
 */
package com.solvoto.paid_retrieve_prod_2743;

public class TempAuth {
	public static final TempAuth EMPTY = new TempAuth(0, 0, "", "", 0);

	public TempAuth(int guideId, int userId, String email, String auth, int libId) {
		this.guideId = guideId;
		this.userId = userId;
		this.email = email;
		this.auth = auth;
		this.libId = libId;
	}

	public String getAuth() {
		return auth;
	}

	public String getEmail() {
		return email;
	}

	public int getGuideId() {
		return guideId;
	}

	public int getUserId() {
		return userId;
	}

	public int getLibId() {
		return libId;
	}

	private String auth;
	private String email;
	private int guideId;
	private int userId;
	private int libId;
}
