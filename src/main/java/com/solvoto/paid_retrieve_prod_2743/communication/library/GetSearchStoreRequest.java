/*
 * Holds the query, platform and paging values that LibraryService.getSearchStore reads to build
 * its store-search URL. Each with* setter returns this so calls can be chained, and fields never
 * set stay null or 0, which getSearchStore still passes on unchanged as parameters.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.library;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

/**
 * Request object to search store content for a query string on a platform.
 *
 */
public class GetSearchStoreRequest extends AbstractRequestWithCallback<GetSearchStoreRequest> {

	private String query;
	private String platform;
	private int page;
	private int pageSize;

	public GetSearchStoreRequest(Context context) {
		super(context);
	}

	public GetSearchStoreRequest withQuery(String query) {
		this.query = query;
		return this;
	}

	public GetSearchStoreRequest withPlatform(String platform) {
		this.platform = platform;
		return this;
	}

	/**
	 * No range check is made here, so a zero or negative page goes into the URL as given.
	 */
	public GetSearchStoreRequest withPage(int page) {
		this.page = page;
		return this;
	}

	public GetSearchStoreRequest withPageSize(int pageSize) {
		this.pageSize = pageSize;
		return this;
	}

	/**
	 * @return the query
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * @return the platform
	 */
	public String getPlatform() {
		return platform;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}
}
