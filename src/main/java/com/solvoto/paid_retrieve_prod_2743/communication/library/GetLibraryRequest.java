package com.solvoto.paid_retrieve_prod_2743.communication.library;

import android.content.Context;
import android.os.Handler;

import com.solvoto.paid_retrieve_prod_2743.communication.AbstractRequestWithCallback;

/**
 * Request object for loading the library, optionally served from the last cached response.
 */
public class GetLibraryRequest extends AbstractRequestWithCallback<GetLibraryRequest> {
	/**
	 * Handler that receives the stored library response. getLibrary uses the stored copy only when
	 * this is set and useCache is true.
	 */
	private Handler loadFromCacheCallback;
	private boolean includeComposite = false;
	/**
	 * Defaults to true, so a request reuses stored responses unless withUseCache(false) is called.
	 */
	private boolean useCache = true;

	public GetLibraryRequest(Context context) {
		super(context);
	}

	/**
	 * @return the loadFromCacheCallback
	 */
	public Handler getLoadFromCacheCallback() {
		return loadFromCacheCallback;
	}
	
	/**
	 * @return the includeComposite
	 */
	public boolean isIncludeComposite() {
		return includeComposite;
	}

	/**
	 * @return the useCache
	 */
	public boolean canUseCache() {
		return useCache;
	}
	
	/**
	 * @param loadFromCacheCallback the loadFromCacheCallback to set
	 */
	public GetLibraryRequest withLoadFromCacheCallback(Handler loadFromCacheCallback) {
		this.loadFromCacheCallback = loadFromCacheCallback;
		return this;
	}

	/**
	 * @param includeComposite the includeComposite to set
	 */
	public GetLibraryRequest withIncludeComposite(boolean includeComposite) {
		this.includeComposite = includeComposite;
		return this;
	}
	
	/**
	 * @param useCache the useCache to set
	 */
	public GetLibraryRequest withUseCache(boolean useCache) {
		this.useCache = useCache;
		return this;
	}
}
