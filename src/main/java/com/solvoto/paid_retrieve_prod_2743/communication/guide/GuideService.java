/*
 * Sends the app's guide, library, usage, assessment and login requests to the server at the
 * configured guide endpoint and hands each result back through the request's callbacks. Every
 * public method reads the endpoint, account email and auth key from KnowledgeApp and builds a
 * query URL with UrlBuilder. It then starts a local AsyncTask that does the network call on a
 * background thread, and returns to its caller at once. On success the task sends the success
 * callback a Message whose Bundle echoes request values plus the raw response under "json". On
 * failure it sends the failed callback a Message carrying the exception. Seven read methods answer
 * repeats from a URL-keyed cache held by the shared instance.
 */
package com.solvoto.paid_retrieve_prod_2743.communication.guide;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.communication.WebAccessibleService;
import com.solvoto.paid_retrieve_prod_2743.exception.GuideNetworkException;
import com.solvoto.paid_retrieve_prod_2743.helper.BundleBuilder;
import com.solvoto.paid_retrieve_prod_2743.helper.IOUtil;
import com.solvoto.paid_retrieve_prod_2743.helper.MessageBuilder;
import com.solvoto.paid_retrieve_prod_2743.helper.UrlBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Inherits getString and postFile from WebAccessibleService, and every request method here sends
 * its network work through one of them. The exception is postEvm, which posts with its own Apache
 * DefaultHttpClient.
 */
public class GuideService extends WebAccessibleService {

    private static final    String              TAG                     = GuideService.class.getSimpleName();
    /**
     * The one shared service, set by the first getInstance call and never replaced afterwards, so
     * its cache lasts as long as the class stays loaded.
     */
    private static          GuideService        instance                = null;
    /**
     * Maps a full request URL, including its query parameters and encoded credentials, to the raw
     * response text fetched for it. Entries are only added here, never removed or refreshed. A
     * different page, guide, library or account changes the URL and so gets its own entry, while
     * an identical URL keeps returning the first text stored for it.
     */
    private final           Map<String, String> cachedUrlToResponse     = new HashMap<String, String>();

    /**
     * Protected so that callers go through getInstance; the activity is handed on to
     * WebAccessibleService.
     */
    protected GuideService(MainGuideActivity activity) {
        super(activity);
    }

    /**
     * Creates the instance lazily on first use. Only the activity from that first call ever
     * reaches the constructor; later calls ignore their argument and return the existing object.
     * For example, a second activity asking for the service gets the one built around the first
     * activity.
     */
    public static GuideService getInstance(MainGuideActivity activity) {
        if (instance == null) {
            instance = new GuideService(activity);
        }
        return instance;
    }

    // go/:/"endpoint"/ModernPageAjax.spr?method=toc
    //&bookId="guideid"
    //&libId="libId"
    //&email="email"
    //&authKey="authKey"
    public void getPages(final GetPagesRequest request) {
        // KnowledgeApp is resolved from the request's context, and the endpoint, ids and
        // credentials are read from it on the calling thread before the task starts.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        // Joins endpoint and script name with one slash: an endpoint of "base" or "base/" both
        // give "base/ModernPageAjax.spr". Only a single trailing slash is checked, so "base//"
        // keeps both slashes.
        final String modernPageAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "ModernPageAjax.spr" : guideEndpoint + "/ModernPageAjax.spr";
        // These three values sit in final locals, so the URL and the success bundle agree on them.
        // The guide id, by contrast, is read again from KnowledgeApp when the bundle is built.
        final int libId = knowledgeApp.getLibId();
        final String email = knowledgeApp.getAccountEmail();
        final String authKey = knowledgeApp.getAccountAuth();
        // Ids go in as they are, while email and authKey go through addParameterEncoded. The
        // finished builder's string form doubles as the cache key below.
        final UrlBuilder urlBuilder = new UrlBuilder(modernPageAjaxUrl)
                .addParameter("method", "toc")
                .addParameter("bookId", knowledgeApp.getGuideId())
                .addParameter("libId", libId)
                .addParameterEncoded("email", email)
                .addParameterEncoded("authKey", authKey);

        // A local class so that doInBackground can read the request, urlBuilder and the other
        // final locals of this call. One instance is built and executed per call.
        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params) {
                // only the base url is printed, the full url carries the account credentials
                System.out.println(modernPageAjaxUrl);
                String jsonResponse;
                // Cache lookup on the whole URL string. Two calls for the same guide, library and
                // account share one network fetch: the first fills the entry and later ones skip
                // straight to building the message.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        // put only runs after getString returns normally, so a thrown
                        // GuideNetworkException leaves no entry and the next identical request
                        // tries the network again.
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException gne) {
                        // On failure only the failed callback is sent, carrying the exception;
                        // returning here skips building the success message.
                        request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                        return false;
                    }
                }

                // The text is read back from the map rather than taken from the fetch, so a fresh
                // fetch and a cache hit follow the same path from here on.
                jsonResponse = cachedUrlToResponse.get(urlBuilder.toString());
                Message responseMessage = new Message();
                // The bundle repeats the request's values beside the raw "json" text, with method
                // "toc", so the receiver can tell which response this is without keeping its own
                // record of the request.
                Bundle bundle = new BundleBuilder().withString("method", "toc").withInt("bookId", knowledgeApp.getGuideId()).withInt("libId", libId)
                        .withString("email", email).withString("authKey", authKey).withString("json", jsonResponse).getBundle();
                responseMessage.setData(bundle);

                // Called on the AsyncTask's worker thread, not on the thread that called getPages.
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }
        }

        final Connection con = new Connection();
        // execute starts the background work and returns immediately, so getPages finishes before
        // any callback is sent; results arrive only through the request's callbacks.
        con.execute();

        return;
    }

    // go/:/"endpoint"/ModernCoverPageAjax.spr?method=cover
    //&bookId="guideid"
    //&libId="libId"
    //&email="email"
    //&authKey="authKey"
    public void getCover(final GetCoverRequest request) {
        // Same flow as getPages against ModernCoverPageAjax.spr with method "cover". Its results
        // share cachedUrlToResponse with the other read methods and are kept apart by their
        // distinct URLs.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String modernCoverPgAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "ModernCoverPageAjax.spr" : guideEndpoint + "/ModernCoverPageAjax.spr";
        // Unlike getPages, the values go straight from KnowledgeApp into the URL and are read
        // again on the worker thread for the bundle. If the guide or account changes in between,
        // the two reads can differ.
        final UrlBuilder urlBuilder = new UrlBuilder(modernCoverPgAjaxUrl)
                .addParameter("method", "cover")
                .addParameter("bookId", knowledgeApp.getGuideId())
                .addParameter("libId", knowledgeApp.getLibId())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                // A cover already fetched for this exact URL is served from memory with no
                // request.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        // Stored only after a successful getString; a GuideNetworkException skips
                        // the put and goes to the catch.
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException gne) {
                        request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                        return false;
                    }
                }

                jsonResponse = cachedUrlToResponse.get(urlBuilder.toString());

                Message responseMessage = new Message();
                // The bundle's values are read from KnowledgeApp at this point, on the worker
                // thread, instead of being reused from the URL construction.
                Bundle bundle = new BundleBuilder().withString("method", "cover").withInt("bookId", knowledgeApp.getGuideId())
                        .withInt("libId", knowledgeApp.getLibId()).withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth()).withString("json", jsonResponse).getBundle();
                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }
        }

        final Connection con = new Connection();
        // Starts the background fetch; getCover itself returns before it completes.
        con.execute();

        return;
    }

    // go/:/"endpoint"/ModernPageAjax.spr?method=page
    //&pageId="pageId"
    //&bookId="bookId"
    //&libId="libId"
    //&email="email"
    //&authKey="authKey"
    public void getPage(final GetPageRequest request) {
        // Fetches one page. Unlike getPages and getCover, the guide id here comes from the request
        // rather than from KnowledgeApp, so a page of any guide id can be asked for.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String modernPageAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "ModernPageAjax.spr" : guideEndpoint + "/ModernPageAjax.spr";
        // pageId and bookId are part of the URL and so of the cache key. Page 5 and page 6 of one
        // guide get separate entries, as does page 5 of two different guides.
        final UrlBuilder urlBuilder = new UrlBuilder(modernPageAjaxUrl)
                .addParameter("method", "page")
                .addParameter("pageId", request.getPageId())
                .addParameter("bookId", request.getGuideId())
                .addParameter("libId", knowledgeApp.getLibId())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());
        class Connection extends AsyncTask {
            @Override
            protected Object doInBackground(Object... params) {
                String jsonResponse;
                // A page opened again with the same ids and account is answered from the cache
                // without a request.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException gne) {
                        // A network failure goes to the failed callback with the exception, and
                        // nothing is cached for this URL.
                        request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                        return false;
                    }
                }

                jsonResponse = cachedUrlToResponse.get(urlBuilder.toString());
                Message responseMessage = new Message();
                // pageId and bookId in the bundle come from the request, matching what was sent in
                // the URL.
                Bundle bundle = new BundleBuilder().withString("method", "page").withInt("pageId", request.getPageId()).withInt("bookId", request.getGuideId())
                        .withInt("libId", knowledgeApp.getLibId()).withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth()).withString("json", jsonResponse).getBundle();
                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }
        }

        final Connection con = new Connection();
        // Runs the fetch in the background; getPage returns right away.
        con.execute();

        return;
    }

    // go/:/"kt:endpoint"/ModernContentIndexAjax.spr?method=contentIndex
    //&bookId="bookId"
    //&libId="libId"
    //&email="email"
    //&authKey="authKey"
    public void geIndex(final GetIndexRequest request) {
        // Loads the content index for the app's current guide from ModernContentIndexAjax.spr,
        // with the same caching and callback pattern as getPages.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String modernCntIndexAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "ModernContentIndexAjax.spr" : guideEndpoint + "/ModernContentIndexAjax.spr";
        // Apart from the app's ids and account, the URL holds no request-specific values, so there
        // is one cache entry per guide, library and account combination.
        final UrlBuilder urlBuilder = new UrlBuilder(modernCntIndexAjaxUrl)
                .addParameter("method", "contentIndex")
                .addParameter("bookId", knowledgeApp.getGuideId())
                .addParameter("libId", knowledgeApp.getLibId())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        // A failed getString throws before put, so an index load that failed is
                        // retried on the next call.
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException gne) {
                        request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                        return false;
                    }
                }

                jsonResponse = cachedUrlToResponse.get(urlBuilder.toString());

                Message responseMessage = new Message();
                // The bundle's method value "contentIndex" matches the URL, which lets the
                // receiver tell this reply from the other read replies.
                Bundle bundle = new BundleBuilder().withString("method", "contentIndex").withInt("bookId", knowledgeApp.getGuideId())
                        .withInt("libId", knowledgeApp.getLibId()).withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth()).withString("json", jsonResponse).getBundle();
                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }

        }

        final Connection con = new Connection();
        // Results come back only through the request's callbacks; the method itself returns once
        // the task is started.
        con.execute();

        return;
    }

    // go/:/"kt:endpoint"/ModernSearchAjax.spr?method=search
    //&bookId="guidId"
    //&guideId="guideid"
    //&libId="libId"
    //&searchScreen="bool value"
    //&searchContent="bool value"
    //&searchAudio="bool value"
    //&query="query"
    //&email="email"
    //&authKey="authKey"
    public void getSearch(final GetSearchRequest request) {
        // Searches the app's current guide. The query text and three boolean scope flags come from
        // the request.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String modernSearchAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "ModernSearchAjax.spr" : guideEndpoint + "/ModernSearchAjax.spr";
        // bookId and guideId both carry the app's guide id. The query goes through
        // addParameterEncoded like the credentials, while the three flags are added raw.
        final UrlBuilder urlBuilder = new UrlBuilder(modernSearchAjaxUrl)
                .addParameter("method", "search")
                .addParameter("bookId", knowledgeApp.getGuideId())
                .addParameter("guideId", knowledgeApp.getGuideId())
                .addParameter("libId", knowledgeApp.getLibId())
                .addParameter("searchScreen", request.getSearchScreen())
                .addParameter("searchContent", request.getSearchContent())
                .addParameter("searchAudio", request.getSearchAudio())
                .addParameterEncoded("query", request.getQuery())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                // Identical searches, with the same query, flags, guide, library and account, hit
                // the cache. Changing any one value makes a new URL: searching the same query with
                // searchAudio true and then false makes two entries and two fetches.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException gne) {
                        request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                        return false;
                    }
                }

                // Cached search results are not refreshed here, so a repeated search returns the
                // first response stored for that URL.
                jsonResponse = cachedUrlToResponse.get(urlBuilder.toString());

                Message responseMessage = new Message();
                // The flags are stored as booleans and the query as given, so the receiver sees
                // the request's values rather than their URL form. guideId is not put in this
                // bundle; bookId carries the same number.
                Bundle bundle = new BundleBuilder().withString("method", "search").withInt("bookId", knowledgeApp.getGuideId())
                        .withInt("libId", knowledgeApp.getLibId()).withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth()).withBoolean("searchScreen",request.getSearchScreen())
                        .withBoolean("searchContent",request.getSearchContent()).withBoolean("searchAudio",request.getSearchAudio())
                        .withString("query",request.getQuery()).withString("json", jsonResponse).getBundle();
                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }
        }

        final Connection con = new Connection();
        // The search runs in the background, and getSearch returns before it finishes.
        con.execute();

        return;
    }

    // go/:/"endpoint"/ModernLibraryAjax.spr?guideId="guideId"
    //&method="relatedContent"
    //&specificGuideId="specificGuideId"
    //&withPromo="isExtended"
    //&libId="libId"
    //&email="email"
    //&authKey="authKey"
    public void getSpecificRelatedContent(final GetSpecificRelatedContentRequest request) {
        // Fetches related content from ModernLibraryAjax.spr with method relatedContent. The app's
        // own guide id goes in as guideId and the request's target guide as specificGuideId.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String modernLibAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "ModernLibraryAjax.spr" : guideEndpoint + "/ModernLibraryAjax.spr";
        // withPromo takes the request's isExtended value, so the extended and plain lists for the
        // same target guide are different URLs and separate cache entries.
        final UrlBuilder urlBuilder = new UrlBuilder(modernLibAjaxUrl)
                .addParameter("guideId",knowledgeApp.getGuideId())
                .addParameter("method","relatedContent")
                .addParameter("specificGuideId",request.getSpecificGuideId())
                .addParameter("withPromo",request.isExtended())
                .addParameter("libId",knowledgeApp.getLibId())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                // Served from cachedUrlToResponse when this exact combination was fetched before.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException gne) {
                        // Failures reach only the failed callback, and the last-library values
                        // below are left untouched.
                        request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                        return false;
                    }
                }

                jsonResponse = cachedUrlToResponse.get(urlBuilder.toString());
                Message responseMessage = new Message();
                // The bundle keys mirror the URL's: guideId, method, withPromo, specificGuideId
                // and libId, plus the credentials and the response.
                Bundle bundle = new BundleBuilder().withInt("guideId", knowledgeApp.getGuideId())
                        .withString("method","relatedContent").withBoolean("withPromo",request.isExtended())
                        .withInt("specificGuideId",request.getSpecificGuideId()).withInt("libId", knowledgeApp.getLibId())
                        .withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth()).withString("json", jsonResponse).getBundle();
                responseMessage.setData(bundle);
                // Records the URL and response on KnowledgeApp before the success message goes
                // out, so a receiver of that message already finds them stored. This runs on cache
                // hits as well, so every successful call here or in getAllRelatedContent
                // overwrites the last-library values.
                knowledgeApp.putLastLibraryUrl(urlBuilder.toString()).putLastLibraryJson(jsonResponse);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }
        }

        final Connection con = new Connection();
        // Starts the task; getSpecificRelatedContent returns immediately.
        con.execute();

        return;
    }

    // go/:/"endpoint"/ModernLibraryAjax.spr?guideId="guideId"
    //&method="relatedContent"
    //&withPromo="isExtended"
    //&libId="libId"
    //&email="email"
    //&authKey="authKey"
    public void getAllRelatedContent(final GetAllRelatedContentRequest request) {
        // Same request as getSpecificRelatedContent but with no specificGuideId parameter.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String modernLibAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "ModernLibraryAjax.spr" : guideEndpoint + "/ModernLibraryAjax.spr";
        // Because specificGuideId is absent, this URL never equals one built by
        // getSpecificRelatedContent, so the two never share a cache entry, even though both use
        // ModernLibraryAjax.spr with method relatedContent.
        UrlBuilder urlBuilder = new UrlBuilder(modernLibAjaxUrl)
                .addParameter("guideId",knowledgeApp.getGuideId())
                .addParameter("method","relatedContent")
                .addParameter("withPromo",request.isExtended())
                .addParameter("libId",knowledgeApp.getLibId())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                // Cache lookup on the full URL, as in the other read methods.
                if (!cachedUrlToResponse.containsKey(urlBuilder.toString())) {
                    try {
                        cachedUrlToResponse.put(urlBuilder.toString(), getString(urlBuilder));
                    } catch (GuideNetworkException gne) {
                        request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                        return false;
                    }
                }

                jsonResponse = cachedUrlToResponse.get(urlBuilder.toString());
                Message responseMessage = new Message();
                // This bundle lacks the specificGuideId key that getSpecificRelatedContent's
                // bundle has.
                Bundle bundle = new BundleBuilder().withInt("guideId", knowledgeApp.getGuideId())
                        .withInt("libId", knowledgeApp.getLibId()).withString("method", "relatedContent")
                        .withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth()).withString("json", jsonResponse)
                        .withBoolean("withPromo", request.isExtended()).getBundle();
                responseMessage.setData(bundle);
                // The same last-library bookkeeping as getSpecificRelatedContent, done before the
                // success message and on cache hits too.
                knowledgeApp.putLastLibraryUrl(urlBuilder.toString()).putLastLibraryJson(jsonResponse);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }

        }

        final Connection con = new Connection();
        // Runs in the background; the caller regains control at once.
        con.execute();

        return;
    }

    // go/:/"endpoint"/ModernLibraryAjax.spr?guideId="guideId"
    //&libId="libId"
    //&method="searchRelatedContent"
    //&query="query"
    //&page="page"
    //&pageSize="pageSize",
    //&email="email"
    //&authKey="authKey"
    public void getRelatedContentSearch(final GetSearchRelatedContentRequest request) {
        // A paged search over related content. Each call goes to the network, because this method
        // neither reads nor fills cachedUrlToResponse.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String modernLibAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "ModernLibraryAjax.spr" : guideEndpoint + "/ModernLibraryAjax.spr";
        // guideId is the request's getForGuideId, not the app's guide id. page and pageSize come
        // from the request and are added raw, while query and the credentials are encoded.
        final UrlBuilder urlBuilder = new UrlBuilder(modernLibAjaxUrl)
                .addParameter("guideId",request.getForGuideId())
                .addParameter("method","searchRelatedContent")
                .addParameter("libId",knowledgeApp.getLibId())
                .addParameter("page",request.getPage())
                .addParameter("pageSize",request.getPageSize())
                .addParameterEncoded("query",request.getQuery())
                .addParameterEncoded("email",knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey",knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                try {
                    // A fresh fetch every time, with no cache lookup before it and no store after
                    // it.
                    jsonResponse = getString(urlBuilder);
                } catch (GuideNetworkException gne) {
                    // The exception is passed on in the failure message, and no success message
                    // follows.
                    request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                    return false;
                }

                Message responseMessage = new Message();
                // page and pageSize are not copied into the bundle, so a receiver that needs them
                // has to keep them from the request itself.
                Bundle bundle = new BundleBuilder().withInt("guideId", request.getForGuideId())
                        .withString("method","searchRelatedContent").withInt("libId",knowledgeApp.getLibId())
                        .withString("query",request.getQuery()).withString("email",knowledgeApp.getAccountEmail())
                        .withString("authKey",knowledgeApp.getAccountAuth()).withString("json",jsonResponse).getBundle();

                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }

        }

        final Connection con = new Connection();
        // Starts the search task and returns.
        con.execute();

        return;
    }

    // go/:/"endpoint"/EvmJson.spr?bookId="bookId"
    //&userId="userId"
    //&views="views"
    //&email="email"
    //&authKey="authKey"
    public void postEvm(final PostEvmRequest request) {
        // Posts a view count for the app's guide and the account's user to EvmJson.spr. Unlike the
        // other methods, it uses its own Apache DefaultHttpClient instead of the inherited
        // getString.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String evmUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "EvmJson.spr" : guideEndpoint + "/EvmJson.spr";
        // Every value, including views, goes in the URL query, and the HttpPost below is given no
        // entity, so the request body is empty.
        UrlBuilder urlBuilder = new UrlBuilder(evmUrl)
                .addParameter("bookId",knowledgeApp.getGuideId())
                .addParameter("userId",knowledgeApp.getAccountUserId())
                .addParameter("views",request.getViews())
                .addParameterEncoded("email", knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey", knowledgeApp.getAccountAuth());

        // Created on the calling thread and captured by the task; each postEvm call makes a new
        // client.
        final DefaultHttpClient httpClient = new DefaultHttpClient();

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                final String jsonResponse;

                try
                {
                    HttpPost httppost = new HttpPost(urlBuilder.getUrl());
                    // The response status is not inspected, so whatever body is read is passed on
                    // as the success "json".
                    HttpResponse response = httpClient.execute(httppost);
                    // IOUtil.slurp reads the whole response stream into the string that is
                    // forwarded.
                    jsonResponse = IOUtil.slurp(response.getEntity().getContent());

                }
                catch (Exception ex)
                {
                    // Catches any Exception, not only GuideNetworkException, so I/O errors and a
                    // response without an entity both reach the failed callback.
                    request.getFailedCallback().sendMessage(new MessageBuilder().withException(ex).getMessage());
                    return false;
                }
                finally
                {
                    // The client is made for this one post, so its connections are released here.
                    httpClient.getConnectionManager().shutdown();
                }

                Message responseMessage = new Message();
                // Echoes bookId, userId and views with the credentials and response; unlike the
                // other bundles, this one has no method key.
                Bundle bundle = new BundleBuilder().withInt("bookId",knowledgeApp.getGuideId())
                        .withInt("userId",knowledgeApp.getAccountUserId()).withInt("views",request.getViews())
                        .withString("email",knowledgeApp.getAccountEmail()).withString("authKey",knowledgeApp.getAccountAuth())
                        .withString("json",jsonResponse).getBundle();

                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }

        }

        final Connection con = new Connection();
        // The post runs in the background; postEvm returns at once.
        con.execute();

        return;
    }

    // go/:/"endpoint"/ModernSearchAjax.spr?method=searchTranscript
    //&pageId="pageId"
    //&bookId="bookId"
    //&guideId="bookId"
    //&libId="libId"
    //&query="query"
    //&email="email"
    //&authKey="authKey"
    public void getSearchTranscript(final GetSearchTranscriptRequest request) {
        // Searches the transcript of one page. pageId and the guide id come from the request, and
        // the result is never cached.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String searchTranscriptAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "ModernSearchAjax.spr" : guideEndpoint + "/ModernSearchAjax.spr";
        // The request's guide id is sent twice, once as bookId and once as guideId.
        UrlBuilder urlBuilder = new UrlBuilder(searchTranscriptAjaxUrl)
                .addParameter("method","searchTranscript")
                .addParameter("pageId",request.getPageId())
                .addParameter("bookId",request.getGuideId())
                .addParameter("guideId",request.getGuideId())
                .addParameter("libId",knowledgeApp.getLibId())
                .addParameterEncoded("query",request.getQuery())
                .addParameterEncoded("email",knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey",knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;

                try {
                    // Each call fetches anew, so a repeated transcript search is not served from
                    // cachedUrlToResponse.
                    jsonResponse = getString(urlBuilder);
                } catch (GuideNetworkException gne) {
                    // Only the failed callback fires on a network error.
                    request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                    return false;
                }

                Message responseMessage = new Message();
                // The bundle keeps both bookId and guideId and the query as given, so it mirrors
                // the URL key for key.
                Bundle bundle = new BundleBuilder().withString("json",jsonResponse)
                        .withString("method","searchTranscript")
                        .withInt("pageId",request.getPageId())
                        .withInt("bookId",request.getGuideId())
                        .withInt("guideId",request.getGuideId())
                        .withInt("libId",knowledgeApp.getLibId())
                        .withString("query",request.getQuery())
                        .withString("email",knowledgeApp.getAccountEmail())
                        .withString("authKey",knowledgeApp.getAccountAuth())
                        .getBundle();
                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }

        }

        final Connection con = new Connection();
        // Starts the transcript search and returns.
        con.execute();

        return;
    }

    // AssessmentUserAjax.spr?method="method"
    //&bookId="bookId"
    //&libId="libId"
    //&email="email"
    //&authKey="authKey"
    public void getAssessment(final GetAssessmentRequest request) {
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String assessmentUserAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "AssessmentUserAjax.spr" : guideEndpoint + "/AssessmentUserAjax.spr";
        String method;
        // Picks the action from the request flags, checked in order: reset wins over submit, and
        // with neither set the current assessment is fetched. For example, with isResetAssessment
        // and isSubmitAssessment both true, the method is "resetAssessment".
        if (request.isResetAssessment()) {
            method = "resetAssessment";
        } else  if (request.isSubmitAssessment()) {
            method = "submitAssessment";
        } else {
            method = "assessment";
        }
        // A final copy of the chosen action, so the local Connection class can capture it for the
        // bundle.
        final String finalMethod = method;
        // One script serves all three actions; only the method value in the URL differs.
        final UrlBuilder urlBuilder = new UrlBuilder(assessmentUserAjaxUrl)
                .addParameter("method",method)
                .addParameter("bookId",knowledgeApp.getGuideId())
                .addParameter("libId",knowledgeApp.getLibId())
                .addParameterEncoded("email",knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey",knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                try {
                    // Never cached, so a reset or submit reaches the server on every call, and a
                    // plain fetch that follows one of them goes to the server as well.
                    jsonResponse = getString(urlBuilder);
                } catch (GuideNetworkException gne) {
                    request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                    return false;
                }

                Message responseMessage = new Message();
                // method in the bundle is the action actually sent, so the receiver can tell a
                // reset reply from a submit or fetch reply.
                Bundle bundle = new BundleBuilder().withString("method",finalMethod)
                        .withInt("bookId",knowledgeApp.getGuideId())
                        .withInt("libId",knowledgeApp.getLibId())
                        .withString("email",knowledgeApp.getAccountEmail())
                        .withString("authKey",knowledgeApp.getAccountAuth())
                        .withString("json",jsonResponse)
                        .getBundle();
                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }

        }

        final Connection con = new Connection();
        // Runs the assessment call in the background.
        con.execute();

        return;
    }

    // go/:/"endpoint"/AssessmentUserAjax.spr?method=answer
    //&userAssessmentId="userAssessmentId"
    //&userQuestionId="userQuestionId"
    //&userAnswerId="userAnswerId"
    //&bookId="bookId"
    //&libId="libId"
    //&email="email"
    //&authKey="authKey"
    public void putAssessmentAnswer(final PutAssessmentAnswerRequest request) {
        // Records one chosen answer. The user assessment, question and answer ids all come from
        // the request, while bookId and libId come from KnowledgeApp.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String assessmentUserAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "AssessmentUserAjax.spr" : guideEndpoint + "/AssessmentUserAjax.spr";
        final UrlBuilder urlBuilder = new UrlBuilder(assessmentUserAjaxUrl)
                .addParameter("method","answer")
                .addParameter("userAssessmentId",request.getUserAssessmentId())
                .addParameter("userQuestionId",request.getUserQuestionId())
                .addParameter("userAnswerId",request.getUserAnswerId())
                .addParameter("bookId",knowledgeApp.getGuideId())
                .addParameter("libId",knowledgeApp.getLibId())
                .addParameterEncoded("email",knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey",knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                try {
                    // Uses the two-argument getString with true, and nothing is cached, so each
                    // answer is sent to the server.
                    jsonResponse = getString(urlBuilder,true);
                } catch (GuideNetworkException gne) {
                    // The exception goes to the failed callback, and no success message is sent.
                    request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                    return false;
                }

                Message responseMessage = new Message();
                // The three ids are echoed, so the receiver can match the reply to the question it
                // answered.
                Bundle bundle = new BundleBuilder().withString("method", "answer").withInt("userAssessmentId",request.getUserAssessmentId())
                        .withInt("userQuestionId", request.getUserQuestionId())
                        .withInt("userAnswerId", request.getUserAnswerId())
                        .withInt("bookId", knowledgeApp.getGuideId())
                        .withInt("libId", knowledgeApp.getLibId())
                        .withString("email", knowledgeApp.getAccountEmail())
                        .withString("authKey", knowledgeApp.getAccountAuth())
                        .withString("json", jsonResponse)
                        .getBundle();
                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }
        }

        final Connection con = new Connection();
        // Starts the answer submission and returns.
        con.execute();

        return;
    }

    // go/:/"endpoint"/AssessmentUserAjax.spr?method=videoAnswer
    //&userAssessmentId="userAssessmentId"
    //&userQuestionId="userQuestionId"
    //&fileName="fileName"
    //&bookId="bookId"
    //&libId="libId"
    //&email="email"
    //&authKey="authKey"
    public void putAssessmentVideoAnswer(final PutAssessmentVideoAnswerRequest request) {
        // Uploads the recorded answer as the POST body; always goes to the network.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String assessmentUserAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "AssessmentUserAjax.spr" : guideEndpoint + "/AssessmentUserAjax.spr";
        // The file name, taken from getVideo().getName(), travels encoded in the query string
        // beside the two ids and the account values.
        final UrlBuilder urlBuilder = new UrlBuilder(assessmentUserAjaxUrl)
                .addParameter("method","videoAnswer")
                .addParameter("userAssessmentId",request.getUserAssessmentId())
                .addParameter("userQuestionId",request.getUserQuestionId())
                .addParameterEncoded("fileName",request.getVideo().getName())
                .addParameter("bookId",knowledgeApp.getGuideId())
                .addParameter("libId",knowledgeApp.getLibId())
                .addParameterEncoded("email",knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey",knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                try {
                    // postFile sends request.getVideo() with content type video/mp4; a
                    // GuideNetworkException from it goes to the failed callback.
                    jsonResponse = postFile(urlBuilder, request.getVideo(), "video/mp4");
                } catch (GuideNetworkException gne) {
                    request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                    return false;
                }

                Message responseMessage = new Message();
                // This bundle carries only method, the two ids and the response, without bookId,
                // libId or the credentials.
                Bundle bundle = new BundleBuilder().withString("method", "videoAnswer").withInt("userAssessmentId", request.getUserAssessmentId())
                        .withInt("userQuestionId", request.getUserQuestionId())
                        .withString("json", jsonResponse)
                        .getBundle();
                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }
        }

        final Connection con = new Connection();
        // The upload runs in the background; the caller continues immediately.
        con.execute();

        return;
    }

    // go/:/"endpoint"/AssessmentUserAjax.spr?method=certificationAttributes
    //&fullName="fullName"
    //&userAssessmentId="userAssessmentId"
    //&bookId="bookId"
    //&libId="libId"
    //&email="email"
    //&authKey="authKey"
    public void putAssessmentCertificationAttributes(final PutAssessmentCertificationAttributesRequest request) {
        // Sends the request's display name as fullName for one user assessment to
        // AssessmentUserAjax.spr.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String assessmentUserAjaxUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "AssessmentUserAjax.spr" : guideEndpoint + "/AssessmentUserAjax.spr";
        // The display name is encoded like the credentials, while userAssessmentId and the app ids
        // are added raw.
        UrlBuilder urlBuilder = new UrlBuilder(assessmentUserAjaxUrl)
                .addParameter("method","certificationAttributes")
                .addParameterEncoded("fullName",request.getDisplayName())
                .addParameter("userAssessmentId",request.getUserAssessmentId())
                .addParameter("bookId",knowledgeApp.getGuideId())
                .addParameter("libId",knowledgeApp.getLibId())
                .addParameterEncoded("email",knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey",knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                try {
                    // Sent with getString(urlBuilder, true) on every call; there is no cache
                    // lookup.
                    jsonResponse = getString(urlBuilder,true);
                } catch (GuideNetworkException gne) {
                    request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                    return false;
                }

                Message responseMessage = new Message();
                // fullName in the bundle holds the display name as the request gave it, not its
                // encoded form.
                Bundle bundle = new BundleBuilder().withString("method","certificationAttributes").withInt("userAssessmentId",request.getUserAssessmentId())
                        .withString("fullName",request.getDisplayName()).withInt("bookId",knowledgeApp.getGuideId())
                        .withInt("libId",knowledgeApp.getLibId()).withString("email",knowledgeApp.getAccountEmail())
                        .withString("authKey",knowledgeApp.getAccountAuth()).withString("json",jsonResponse)
                        .getBundle();
                responseMessage.setData(bundle);
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }

        }

        final Connection con = new Connection();
        // Starts the task and returns.
        con.execute();

        return;
    }

    // go/:/"endpoint"/TokenLogin.spr?method=url
    //&pageId="pageid"
    //&bookId="bookid"
    //&guideId="guideId"
    //&libId="libid"
    //&library="true or false"
    //&email="email"
    //&authKey="authkey"
    public void getShortLoginUrl(final GetShortLoginUrlRequest request) {
        // Requests a TokenLogin.spr URL with method "url" for a page of the app's guide. The
        // library parameter takes the request's isForLibrary value.
        final Context context = request.getContext();
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(context);
        final String guideEndpoint = knowledgeApp.getGuideEndpoint();
        final String tokenLoginUrl = guideEndpoint.endsWith("/") ? guideEndpoint + "TokenLogin.spr" : guideEndpoint + "/TokenLogin.spr";
        // pageId comes from the request, while bookId and guideId both carry the app's guide id.
        UrlBuilder urlBuilder = new UrlBuilder(tokenLoginUrl)
                .addParameter("method","url")
                .addParameter("pageId",request.getPageId())
                .addParameter("bookId",knowledgeApp.getGuideId())
                .addParameter("guideId",knowledgeApp.getGuideId())
                .addParameter("libId",knowledgeApp.getLibId())
                .addParameter("library",request.isForLibrary())
                .addParameterEncoded("email",knowledgeApp.getAccountEmail())
                .addParameterEncoded("authKey",knowledgeApp.getAccountAuth());

        class Connection extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                String jsonResponse;
                try {
                    // Uses getString with false, whereas the answer and certification calls pass
                    // true; the response is never cached.
                    jsonResponse = getString(urlBuilder,false);
                } catch (GuideNetworkException gne) {
                    request.getFailedCallback().sendMessage(new MessageBuilder().withException(gne).getMessage());
                    return false;
                }

                Message responseMessage = new Message();
                Bundle bundle = new BundleBuilder().withString("method","answer").withString("method","url")
                        .withInt("pageId",request.getPageId()).withInt("bookId",knowledgeApp.getGuideId()).withInt("guideId",knowledgeApp.getGuideId())
                        .withInt("libId",knowledgeApp.getLibId()).withString("email",knowledgeApp.getAccountEmail()).withString("authKey",knowledgeApp.getAccountAuth())
                        .withString("json",jsonResponse).getBundle();
                responseMessage.setData(bundle);
                // The bundle holds no library key, so a receiver that needs the flag has to read
                // it from the request.
                request.getSuccessCallback().sendMessage(responseMessage);

                return null;
            }

        }

        final Connection con = new Connection();
        // The request runs in the background, and results arrive only through the callbacks.
        con.execute();

        return;
    }


}
