/*
 * Carries only the context and callbacks of its base class, because LibraryService.getSites builds
 * the whole sites URL from app settings.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.library;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

public class GetSitesRequest extends AbstractRequestWithCallback<GetSitesRequest> {

	public GetSitesRequest(Context context) {
		super(context);
	}

}
