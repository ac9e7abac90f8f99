/*
 * Builds URLs against the guide endpoint from the app's account and library settings, fetches them
 * on AsyncTask threads and reports each result through the request's Handler callbacks as a
 * Message bundle. One shared instance is kept, and its URL-to-response map is shared by every
 * request method: library and sites responses stay in it, while each search or store search
 * empties the whole map after answering. getLibrary can also answer at once from the last library
 * JSON stored in KnowledgeApp, which it rewrites after each answer. putRemoteLibrary encrypts
 * credentials before starting its task and never uses the map.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.communication.WebAccessibleService;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetSearchRequest;
import com.solvoto.paid_retrieve_prod_2743.exception.GuideNetworkException;
import com.solvoto.paid_retrieve_prod_2743.helper.BundleBuilder;
import com.solvoto.paid_retrieve_prod_2743.helper.MessageBuilder;
import com.solvoto.paid_retrieve_prod_2743.helper.UrlBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Service provider to handle library communication with the server. All
 * information needed to make a request is stored in the request object.
 * 
 */
public class LibraryService extends WebAccessibleService {

	@SuppressWarnings("unused")
	private static final String TAG = LibraryService.class.getSimpleName();
	/**
	 * Set by the first getInstance call and not reset anywhere in this class.
	 */
	private static LibraryService instance = null;

	/**
	 * Keyed by the full URL string, including email and authKey, so a change of account or of any
	 * parameter is a miss. Entries live in memory for the life of the instance, apart from the
	 * stored last library JSON in KnowledgeApp.
	 */
	private final Map<String, String> cachedUrlToResponse = new HashMap<String, String>();

	protected LibraryService(MainGuideActivity activity) {
		super(activity);
	}

	/**
	 * Later calls return the first instance and ignore their activity argument.
	 */
	public static LibraryService getInstance(MainGuideActivity callingActivity) {
		if(instance == null) {
			instance = new LibraryService(callingActivity);
		}

		return instance;
	}

	/**
	 * Make a request for the library.
	 * @param request
	 */
	public void getLibrary(GetLibraryRequest request) {
		final Context context = request.getContext();
		final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);

		final String baseUrl = knowledgeApp.getGuideEndpoint();
		// A slash is added only when missing, so a base of "guide" and one of "guide/" both give
		// "guide/ModernLibraryAjax.spr".
		String modLibUrl = baseUrl.endsWith("/") ? (baseUrl + "ModernLibraryAjax.spr") : (baseUrl + "/ModernLibraryAjax.spr");
		final UrlBuilder urlBuilder = new UrlBuilder(modLibUrl)
		.addParameter("method", "library")
		.addParameter("libId", knowledgeApp.getLibId())
		.addParameter("composite", request.isIncludeComposite())
		.addParameterEncoded("email", knowledgeApp.getAccountEmail())
		.addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

		// Check cache first
		if(request.canUseCache() && request.getLoadFromCacheCallback() != null && knowledgeApp.getLastLibraryUrl().equals(urlBuilder.toString()) && knowledgeApp.getLastLibraryJson().length() > 0) {
			// Reached only when caching is allowed, a cache callback is set, the stored last
			// library URL equals this exact URL and the stored JSON is non-empty. The message,
			// marked isFromCache true, goes out from the calling thread before the task starts,
			// and the task below still runs, so the success callback fires afterwards as well.
			Message callbackMessage = new Message();
			callbackMessage.setData(new BundleBuilder()
					.withString("method", "library")
					.withBoolean("isFromCache", true)
					.withBoolean("composite", request.isIncludeComposite())
					.withInt("libId", knowledgeApp.getLibId())
					.withString("email", knowledgeApp.getAccountEmail())
					.withString("authKey", knowledgeApp.getAccountAuth())
					.withString("json", knowledgeApp.getLastLibraryJson())
					.getBundle());
			request.getLoadFromCacheCallback().sendMessage(callbackMessage);
		}

		// A local class so doInBackground can capture the final request, urlBuilder and
		// knowledgeApp of this call.
		class Connection extends AsyncTask<Object, Void, Object> {
			@Override
			protected Object doInBackground(Object... params) {
				// With useCache false the URL is always fetched and its map entry overwritten;
				// with it true, a map entry from an earlier call skips the network entirely.
				if(!request.canUseCache() || !cachedUrlToResponse.containsKey(urlBuilder.toString())) {
					try {
						cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
					} catch(GuideNetworkException e) {
						// On a network failure nothing is put in the map or stored in
						// KnowledgeApp, and the success callback is not sent.
						request.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
						return false;
					}
				}

				// Read back from the map rather than kept from the fetch, so a map hit and a fresh
				// fetch take the same path from here.
				String lastResponse = cachedUrlToResponse.get(urlBuilder.toString());
				Message callbackMessage = new Message();
				callbackMessage.setData(new BundleBuilder()
						.withString("method", "library")
						.withBoolean("isFromCache", false)
						.withBoolean("composite", request.isIncludeComposite())
						.withInt("libId", knowledgeApp.getLibId())
						.withString("email", knowledgeApp.getAccountEmail())
						.withString("authKey", knowledgeApp.getAccountAuth())
						.withString("json", lastResponse)
						.getBundle());
				// Storing this URL and response is what lets a later getLibrary with the same URL
				// take the early cache path above.
				knowledgeApp.putLastLibraryUrl(urlBuilder.toString()).putLastLibraryJson(lastResponse);
				request.getSuccessCallback().sendMessage(callbackMessage);
				return null;
			}
		}

		// execute() runs doInBackground on a background thread; each callback message is then
		// handled on the thread of its own Handler.
		new Connection().execute();
	}

	/**
	 * Make a search request.
	 * @param request
	 */
	public void getSearch(GetSearchRequest request) {
		final Context context = request.getContext();
		final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);

		final String baseUrl = knowledgeApp.getGuideEndpoint();
		String modLibUrl = baseUrl.endsWith("/") ? (baseUrl + "ModernLibraryAjax.spr") : (baseUrl + "/ModernLibraryAjax.spr");
		// bookId, page, pageSize and composite go in unencoded, while query, shelf, email and
		// authKey are encoded.
		final UrlBuilder urlBuilder = new UrlBuilder(modLibUrl)
		.addParameter("method", "search")
		.addParameter("libId", knowledgeApp.getLibId())
		.addParameter("bookId", request.getSomeGuideId()) 
		.addParameter("page", request.getPage())
		.addParameter("pageSize", request.getPageSize())
		.addParameter("composite", request.isIncludeComposite())
		.addParameterEncoded("query", request.getQuery())
		.addParameterEncoded("shelf", request.getShelf())
		.addParameterEncoded("email", knowledgeApp.getAccountEmail())
		.addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

		class Connection extends AsyncTask<Object, Void, Object> {
			@Override
			protected Object doInBackground(Object... params) {
				// A search URL is normally absent here, since every search empties the map after
				// answering, so this usually fetches.
				if(!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
					try {
						cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
					} catch(GuideNetworkException e) {
						request.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
						return false;
					}
				}

				String lastResponse = cachedUrlToResponse.get(urlBuilder.toString());
				Message callbackMessage = new Message();
				callbackMessage.setData(new BundleBuilder()
						.withString("method", "library")
						.withString("query", request.getQuery())
						.withString("shelf", request.getShelf())
						.withInt("libId", knowledgeApp.getLibId())
						.withBoolean("composite", request.isIncludeComposite())
						.withString("email", knowledgeApp.getAccountEmail())
						.withString("authKey", knowledgeApp.getAccountAuth())
						.withString("json", lastResponse)
						.getBundle());
				// Replaces the stored last library URL with the search URL, so the next getLibrary
				// will not match it and will skip its early cache path.
				knowledgeApp.putLastLibraryUrl(urlBuilder.toString()).putLastLibraryJson(lastResponse);
				request.getSuccessCallback().sendMessage(callbackMessage);

				// The clear drops every entry, including library and sites responses, so the next
				// getLibrary or getSites fetches again even with caching on.
				cachedUrlToResponse.clear(); // Search responses are not kept in the cache.
				return null;
			}
		}

		new Connection().execute();
	}

	/**
	 * Make a request to search all store content.
	 * @param request
	 */
	public void getSearchStore(GetSearchStoreRequest request) {
		final Context context = request.getContext();
		final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);

		final String baseUrl = knowledgeApp.getGuideEndpoint();

		// Uses a different endpoint path from the other methods, joined with the same slash rule.
		String storeSearchUrl = baseUrl.endsWith("/") ? (baseUrl + "ModernStoreSearchAjax.spr") : (baseUrl + "/ModernStoreSearchAjax.spr");
		// platform is added without encoding, unlike query; page and pageSize never set on the
		// request are sent as 0.
		final UrlBuilder urlBuilder = new UrlBuilder(storeSearchUrl)
		.addParameter("method", "searchAllStoreContent")
		.addParameter("libId", knowledgeApp.getLibId())
		.addParameter("page", request.getPage())
		.addParameter("pageSize", request.getPageSize())
		.addParameter("platform", request.getPlatform())
		.addParameterEncoded("query", request.getQuery())
		.addParameterEncoded("email", knowledgeApp.getAccountEmail())
		.addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

		class Connection extends AsyncTask<Object, Void, Object> {
			@Override
			protected Object doInBackground(Object... params) {
				if(!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
					try {
						cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
					} catch(GuideNetworkException e) {
						request.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
						return false;
					}
				}

				String lastResponse = cachedUrlToResponse.get(urlBuilder.toString());
				Message callbackMessage = new Message();
				callbackMessage.setData(new BundleBuilder()
						.withString("method", "library")
						.withString("query", request.getQuery())
						.withInt("libId", knowledgeApp.getLibId())
						.withString("email", knowledgeApp.getAccountEmail())
						.withString("authKey", knowledgeApp.getAccountAuth())
						.withString("json", lastResponse)
						.getBundle());
				// As in getSearch, the stored last library URL and JSON are replaced by this store
				// search.
				knowledgeApp.putLastLibraryUrl(urlBuilder.toString()).putLastLibraryJson(lastResponse);
				request.getSuccessCallback().sendMessage(callbackMessage);

				cachedUrlToResponse.clear(); // Search responses are not kept in the cache.
				return null;
			}
		}

		new Connection().execute();
	}
	
	/**
	 * Make a request for the sites.
	 * @param request
	 */
	public void getSites(GetSitesRequest request) {
		final Context context = request.getContext();
		final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);

		final String baseUrl = knowledgeApp.getGuideEndpoint();
		String modLibUrl = baseUrl.endsWith("/") ? (baseUrl + "ModernLibraryAjax.spr") : (baseUrl + "/ModernLibraryAjax.spr");
		final UrlBuilder urlBuilder = new UrlBuilder(modLibUrl)
		.addParameter("method", "sites")
		.addParameter("libId", knowledgeApp.getLibId())
		.addParameterEncoded("email", knowledgeApp.getAccountEmail())
		.addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

		class Connection extends AsyncTask<Object, Void, Object> {
			@Override
			protected Object doInBackground(Object... params) {
				// Sites responses stay in the map until a search or store search clears it, so
				// repeat calls for the same account reuse the first response.
				if(!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
					try {
						cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
					} catch(GuideNetworkException e) {
						request.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
						return false;
					}
				}

				String lastResponse = cachedUrlToResponse.get(urlBuilder.toString());
				Message callbackMessage = new Message();
				callbackMessage.setData(new BundleBuilder()
						.withString("method", "library")
						.withBoolean("isFromCache", false)
						.withInt("libId", knowledgeApp.getLibId())
						.withString("email", knowledgeApp.getAccountEmail())
						.withString("authKey", knowledgeApp.getAccountAuth())
						.withString("json", lastResponse)
						.getBundle());
				// Unlike getLibrary, the stored last library URL and JSON are left untouched.
				request.getSuccessCallback().sendMessage(callbackMessage);
				return null;
			}
		}

		new Connection().execute();
	}
	
	/**
	 * Make a connectLibrary request with encrypted remote library credentials.
	 * @param request
	 */
	public void putRemoteLibrary(PutRemoteLibraryRequest request) {
		final Context context = request.getContext();
		final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);

		final String baseUrl = knowledgeApp.getGuideEndpoint();
		String modLibUrl = baseUrl.endsWith("/") ? (baseUrl + "ModernLibraryAjax.spr") : (baseUrl + "/ModernLibraryAjax.spr");
		
		// Encryption runs on the calling thread; if any of the three calls throws, the failure
		// callback gets that exception and no task starts.
		final UrlBuilder urlBuilder;
		try {
			urlBuilder = new UrlBuilder(modLibUrl)
			.addParameter("method", "connectLibrary")
			.addParameter("libId", knowledgeApp.getLibId())
			.addParameterEncoded("run", request.getUsernameEncrypted())
			.addParameterEncoded("rpw", request.getPasswordEncrypted())
			.addParameterEncoded("rsp", request.getSitePrefixEncrypted())
			.addParameterEncoded("email", knowledgeApp.getAccountEmail())
			.addParameterEncoded("authKey", knowledgeApp.getAccountAuth());
		} catch (Exception e) {
			request.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
			return;
		}

		class Connection extends AsyncTask<Object, Void, Object> {
			@Override
			protected Object doInBackground(Object... params) {
				String result;
				try {
					// Always goes to the network, and the connectLibrary response is not put in
					// the map.
					result = getString(urlBuilder, true);
				} catch(GuideNetworkException e) {
					request.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
					return false;
				}

				Message callbackMessage = new Message();
				// The bundle carries the plain username, password and site prefix from the
				// request, not the encrypted forms sent in the URL.
				callbackMessage.setData(new BundleBuilder()
						.withString("method", "connectLibrary")
						.withString("run", request.getUsername())
						.withString("rpw", request.getPassword())
						.withString("rsp", request.getSitePrefix())
						.withInt("libId", knowledgeApp.getLibId())
						.withString("email", knowledgeApp.getAccountEmail()) 
						.withString("authKey", knowledgeApp.getAccountAuth())
						.withString("json", result)
						.getBundle());
				request.getSuccessCallback().sendMessage(callbackMessage);
				return null;
			}
		}

		new Connection().execute();
	}
	
}
