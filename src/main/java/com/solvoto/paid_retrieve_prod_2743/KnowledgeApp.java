/*
 * Holds app-wide state for the guide player: settings read from string resources at construction,
 * the selected guide, search terms, the cached library and the current user assessment. It also
 * wraps the shared preferences that hold account details and last-viewed positions. Account
 * lookups branch on the remote library URL prefix. An empty or null prefix reads the locally
 * stored account, while any other prefix goes through the tempAuths cache, which a
 * FetchRemoteAuthorization background task fills, either ahead of time through prefetchRemoteAuth
 * or on demand with a blocking wait. setGuide sets the prefix and username that the no-argument
 * lookups use, so for a remote guide it must run before them.
 */
package com.solvoto.paid_retrieve_prod_2743;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.solvoto.paid_retrieve_prod_2743.auth.contentserver.ContentServerLibraryAccountClient;
import com.solvoto.paid_retrieve_prod_2743.auth.contentserver.ContentServerLibraryAccountRequest;
import com.solvoto.paid_retrieve_prod_2743.auth.contentserver.ContentServerLibraryAccountResponse;
import com.solvoto.paid_retrieve_prod_2743.helper.ErrorDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.model.Guide;
import com.solvoto.paid_retrieve_prod_2743.model.Library;
import com.solvoto.paid_retrieve_prod_2743.model.UserAssessment;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManager;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts both as the Android Application object and, through getInstance(Context), as a lazily built
 * singleton; these are separate objects, since only getInstance(Context) assigns instance.
 */
public class KnowledgeApp extends Application {

    /**
     * Used for resources, preferences and dialogs; the dialog paths cast it to Activity and the
     * fetch task casts it to MainGuideActivity, so those paths need an activity here.
     */
    private final Context context;
    /**
     * Set only by getInstance(Context), so getInstance() returns null until that has run.
     */
    private static KnowledgeApp instance = null;

    // local app
    private int libId;
    /**
     * A value of 0 means no guide; initializeState and setGuide then skip recording a last-viewed
     * guide.
     */
    private int guideId;
    private String guideTitle;
    private boolean actAsLibrary;
    /**
     * True only when actAsLibrary is true and the launcher resource also parses as true.
     */
    private boolean actAsThirdPartyLauncher;
    private boolean actAsThidPartyLauncher;
    /**
     * Sent as the endpoint of each remote account request built by FetchRemoteAuthorization.
     */
    private String guideEndpoint;
    private String guideControlCode;
    private String currentGuideTitle;  // used to populate screen title attribute from currently playing item
    private String libraryQueryShelf;
    private String libraryQuery;
    private UserAssessment currentUserAssessment;

    // remote lib
    private String remoteLibUrlPrefix = "";
    /**
     * Set together with remoteLibUrlPrefix by setGuide; the no-argument account getters build
     * their cache key from these two.
     */
    private String remoteUsername     = "";

    // in memory cache of library
    private Library library = new Library();

    /**
     * Remote account lookups, keyed by getTempAuthKey(prefix, username). A key may map to
     * TempAuth.EMPTY while a prefetch is still running or after it failed; lookups fetch again then.
     * The fetch task writes it from its own thread.
     */
    private Map<String, TempAuth> tempAuths = new ConcurrentHashMap<String, TempAuth>();

    public KnowledgeApp() {
        super();
        // When Android creates the application, the application itself is the context. Its base
        // context is not attached yet, so every read in initializeState fails and keeps its default.
        this.context = this;
        initializeState();
    }

    /**
     * Used by getInstance(Context); the resource reads in initializeState succeed only if the
     * given context can resolve them.
     */
    public KnowledgeApp(Context context) {
        this.context = context;
        initializeState();
    }

    protected static KnowledgeApp getInstance() {
        return instance;
    }

    /**
     * The first caller's context is kept; later calls return the same object and ignore their
     * argument.
     */
    public static KnowledgeApp getInstance(Context context) {
        if (null == instance) {
            instance = new KnowledgeApp(context);
        }
        return instance;
    }

    private void initializeState() {
        // Each setting has its own try, so a missing or unparseable resource leaves only that
        // field at its default and the rest still load.
        try {
            actAsLibrary = Boolean.parseBoolean(
                        context.getString(R.string.act_as_library));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            actAsThirdPartyLauncher = actAsLibrary &&
                    Boolean.parseBoolean(context.getString(R.string.third_party_launcher_enabled));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            guideEndpoint = context.getString(R.string.guide_endpoint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // A non-numeric value throws NumberFormatException and libId stays 0.
            libId = Integer.parseInt(context.getString(R.string.guide_lib_id));
        } catch (Exception nfe) {
            nfe.printStackTrace();
        }
        try {
            guideId = Integer.parseInt(context.getString(R.string.guide_id));
            // For example, 99000001 becomes 0, while 99000000 or a negative id is kept.
            if (guideId > MAX_GUIDE_ID) {
                guideId = 0; // ignore out-of-range ids
            }
        } catch (Exception nfe) {
            nfe.printStackTrace();
        }
        try {
            guideControlCode = context.getString(R.string.guide_cc);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            guideTitle = context.getString(R.string.app_name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // set the initial guide
        if (0 != guideId) {
            // The remote username and prefix still hold their field initializers here, so the
            // resource guide is recorded as a local one.
            putLastGuideViewed(guideId, remoteUsername, remoteLibUrlPrefix);
        }
    }

    public Context getContext() {
        return context;
    }

    public KnowledgeApp putGuideTitle(String guideTitle) {
        this.guideTitle = guideTitle;
        return this;
    }

    public boolean isActAsLibrary() {
        return this.actAsLibrary;
    }

    public String getGuideEndpoint() {
        return this.guideEndpoint;
    }

    public int getGuideId() {
        return guideId;
    }

    public String getGuideControlCode() {
        return guideControlCode;
    }

    /**
     * Passing empty remote values makes later no-argument lookups take the local branch of
     * getLibId and the account getters.
     */
    public KnowledgeApp setGuide(int guideId, String guideTitle, String cc) {
        return setGuide(guideId, guideTitle, cc, "", "");
    }

    public KnowledgeApp setGuide(int guideId, String guideTitle, String cc, String remoteLibUrlPrefix, String remoteUsername) {
        this.guideId = guideId;
        // Only currentGuideTitle changes; guideTitle keeps its resource or putGuideTitle value.
        this.currentGuideTitle = guideTitle;
        this.guideControlCode = cc;
        this.remoteLibUrlPrefix = remoteLibUrlPrefix;
        this.remoteUsername = remoteUsername;

        if (0 != guideId) {
            putLastGuideViewed(guideId, remoteUsername, remoteLibUrlPrefix);
        }

        return this;
    }

    public String getCurrentGuideTitle() {
        return currentGuideTitle;
    }

    public int getLibId() {
        return getLibId(getRemoteLibUrlPrefix());
    }

    public int getLibId(String prefix) {
        int id;
        if (prefix == null || prefix.length() == 0) {
            id = libId;
        } else {
            // The key uses the current remote username with the given prefix, so the entry found
            // depends on the last setGuide call.
            String key = getTempAuthKey(prefix, getRemoteUsername());
            // An absent or placeholder entry triggers a blocking fetch before the read below.
            if (!tempAuths.containsKey(key) || tempAuths.get(key) == TempAuth.EMPTY) {
                fetchRemoteAuth(key, prefix);
            }
            try {
                // If no entry exists after the fetch, get returns null and the resulting exception
                // lands in the catch, giving 0 plus an error dialog.
                id = tempAuths.get(key).getLibId();
            } catch (Exception ex) {
                id = 0;
                ErrorDialogHelper dialogHelper = new ErrorDialogHelper((Activity) context);
                dialogHelper.show("Failed to find remote account", "Unable to fetch authorization for remote library.", ex);
            }
        }
        return id;
    }

    public String getAccountEmail() {
        return getAccountEmail(getRemoteLibUrlPrefix());
    }

    public String getAccountAuth() {
        return getAccountAuth(getRemoteLibUrlPrefix());
    }

    /**
     * Same lookup scheme as getLibId(String), but it reads the email and returns an empty string
     * on failure.
     */
    public String getAccountEmail(String prefix) {
        String value;
        if (prefix == null || prefix.length() == 0) {
            value = PreferencesManagerFactory
                    .getSharedInstance()
                    .getString(RetrievePref.ACCOUNT_EMAIL, context);
        } else {
            String key = getTempAuthKey(prefix, getRemoteUsername());
            if (!tempAuths.containsKey(key) || tempAuths.get(key) == TempAuth.EMPTY) {
                fetchRemoteAuth(key, prefix);
            }
            try {
                value = tempAuths.get(key).getEmail();
            } catch (Exception ex) {
                value = "";
                ErrorDialogHelper dialogHelper = new ErrorDialogHelper((Activity) context);
                dialogHelper.show("Failed to find remote account", "Unable to fetch authorization for remote library.", ex);
            }
        }

        return value;
    }

    /**
     * Same lookup scheme as getLibId(String), but it reads the auth key and returns an empty
     * string on failure.
     */
    public String getAccountAuth(String prefix) {
        String value;
        if (prefix == null || prefix.length() == 0) {
            value = PreferencesManagerFactory
                    .getSharedInstance()
                    .getString(RetrievePref.ACCOUNT_AUTH, context);
        } else {
            String key = getTempAuthKey(prefix, getRemoteUsername());
            if (!tempAuths.containsKey(key) || tempAuths.get(key) == TempAuth.EMPTY) {
                fetchRemoteAuth(key, prefix);
            }
            try {
                value = tempAuths.get(key).getAuth();
            } catch (Exception ex) {
                value = "";
                ErrorDialogHelper dialogHelper = new ErrorDialogHelper((Activity) context);
                dialogHelper.show("Failed to find remote account", "Unable to fetch authorization for remote library.", ex);
            }
        }

        return value;
    }

    private String getTempAuthKey(String prefix, String username) {
        // For example, "p" and "u" give "p_u"; a null part is formatted as the text null.
        return String.format("%s_%s", prefix, username);
    }

    /**
     * Blocks the caller for up to 10 seconds while the task runs. It is synchronized, so
     * concurrent lookups run one at a time. The task uses the given prefix and the current remote
     * username, the same values the key was built from.
     */
    private synchronized void fetchRemoteAuth(String key, String prefix) {
        // If the wait times out, the task keeps running and may still store its result later; the
        // caller then reads whatever the map holds at that moment.
        try {
            (new KnowledgeApp.FetchRemoteAuthorization())
                    .execute(key, remoteUsername, prefix)
                    .get(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            ErrorDialogHelper dialogHelper = new ErrorDialogHelper((Activity) context);
            dialogHelper.show("Failed to find remote account", "Unable to fetch authorization for remote library.", ex);
        }
    }

    public int getAccountUserId() {
        return PreferencesManagerFactory.getSharedInstance()
                .getInt(RetrievePref.ACCOUNT_USER_ID, context);
    }

    public String getLastLibraryUrl() {
        return PreferencesManagerFactory.getSharedInstance()
                .getString(RetrievePref.LAST_LIBRARY_URL, context);
    }

    public String getLastLibraryJson() {
        return PreferencesManagerFactory.getSharedInstance()
                .getString(RetrievePref.LAST_LIBRARY_JSON, context);
    }

    public int getLastGuideViewedId() {
        return PreferencesManagerFactory.getSharedInstance()
                .getInt(RetrievePref.LAST_GUIDE_VIEWED, context);
    }

    public String getLastGuideViewedRemoteUsername() {
        return PreferencesManagerFactory.getSharedInstance()
                .getString(RetrievePref.LAST_GUIDE_VIEWED_REMOTE_USERNAME, context);
    }

    public String getLastGuideViewedRemoteLibPrefix() {
        return PreferencesManagerFactory.getSharedInstance()
                .getString(RetrievePref.LAST_GUIDE_VIEWED_REMOTE_LIB_PREFIX, context);
    }

    public KnowledgeApp putAccountEmail(String email) {
        PreferencesManagerFactory.getSharedInstance()
                .put(RetrievePref.ACCOUNT_EMAIL, email, context);
        return this;
    }

    public KnowledgeApp putAccountAuth(String auth) {
        PreferencesManagerFactory.getSharedInstance()
                .put(RetrievePref.ACCOUNT_AUTH, auth, context);
        return this;
    }

    public KnowledgeApp putAccountUserId(int id) {
        PreferencesManagerFactory.getSharedInstance()
                .put(RetrievePref.ACCOUNT_USER_ID, id, context);
        return this;
    }

    public KnowledgeApp putLastLibraryUrl(String url) {
        PreferencesManagerFactory.getSharedInstance()
                .put(RetrievePref.LAST_LIBRARY_URL, url, context);
        return this;
    }

    public KnowledgeApp putLastLibraryJson(String json) {
        PreferencesManagerFactory.getSharedInstance()
                .put(RetrievePref.LAST_LIBRARY_JSON, json, context);
        return this;
    }

    /**
     * Stores the guide id with the remote username and prefix it was opened under, so the three
     * getLastGuideViewed getters read them back as one set.
     */
    public KnowledgeApp putLastGuideViewed(int guideId, String remoteUsername, String remoteLibPrefix) {
        PreferencesManagerFactory.getSharedInstance()
                .put(RetrievePref.LAST_GUIDE_VIEWED, guideId, context)
                .put(RetrievePref.LAST_GUIDE_VIEWED_REMOTE_USERNAME, remoteUsername, context)
                .put(RetrievePref.LAST_GUIDE_VIEWED_REMOTE_LIB_PREFIX, remoteLibPrefix, context);
        return this;
    }

    public KnowledgeApp putLastPageViewedForCurrentGuide(final int pageId) {
        // Captured now, so a guide switch within the 50 ms delay still stores the page against
        // this guide.
        final int currentGuideId = getGuideId();

        if (currentGuideId > 0) {
            // Constructing this Handler binds it to the calling thread's Looper. Posting a null
            // Runnable below lets the message fall through to handleMessage, which then runs about
            // 50 ms later on that thread.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        final PreferencesManager<RetrievePref> prefs = PreferencesManagerFactory.getSharedInstance();
                        final String json = prefs.getString(RetrievePref.LAST_PAGE_VIEWED_JSON, context);
                        // If the stored text does not parse as a JSON object, the exception is
                        // swallowed and nothing is saved.
                        final JSONObject stash = new JSONObject(json);
                        // Values are stored as strings keyed by guide id; guide 12 at page 5 gives
                        // {"12":"5"}, and getLastPageViewed reads it back with getInt, which
                        // parses "5" to 5.
                        stash.put(String.valueOf(currentGuideId), String.valueOf(pageId));
                        prefs.put(RetrievePref.LAST_PAGE_VIEWED_JSON, stash.toString(), context);
                    } catch (Exception e) {
                    }
                }
            }.postDelayed(null, 50);
        }
        return this;
    }

    /**
     * Same scheme as putLastPageViewedForCurrentGuide, with the playback position stored in the
     * time-viewed JSON instead.
     */
    public KnowledgeApp putLastTimeViewedForCurrentGuide(final int seek) {
        final int currentGuideId = getGuideId();

        if (currentGuideId > 0) {
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        final PreferencesManager<RetrievePref> prefs = PreferencesManagerFactory.getSharedInstance();
                        final String json = prefs.getString(RetrievePref.LAST_TIME_VIEWED_JSON, context);
                        final JSONObject stash = new JSONObject(json);
                        stash.put(String.valueOf(currentGuideId), String.valueOf(seek));
                        prefs.put(RetrievePref.LAST_TIME_VIEWED_JSON, stash.toString(), context);
                    } catch (Exception e) {
                    }
                }
            }.postDelayed(null, 50);
        }

        return this;
    }

    public int getLastPageViewedForCurrentGuide() {
        final int currentGuideId = getGuideId();
        return getLastPageViewed(currentGuideId);
    }

    /**
     * Returns 0 when guideId is not positive, when the guide has no entry, or when the stored text
     * or value cannot be parsed.
     */
    public int getLastPageViewed(int guideId) {
        int pageId = 0;
        if (guideId > 0) {
            final String json = PreferencesManagerFactory
                    .getSharedInstance()
                    .getString(RetrievePref.LAST_PAGE_VIEWED_JSON, context);
            try {
                JSONObject stash = new JSONObject(json);
                if (stash.has(String.valueOf(guideId))) {
                    pageId = stash.getInt(String.valueOf(guideId));
                }
            } catch (Exception e) {
            }
        }
        return pageId;
    }

    public int getLastTimeViewedForCurrentGuide() {
        final int currentGuideId = getGuideId();
        return getLastTimeViewed(currentGuideId);
    }

    /**
     * Mirrors getLastPageViewed for the time-viewed JSON, with the same 0 fallbacks.
     */
    public int getLastTimeViewed(int guideId) {
        int seek = 0;
        if (guideId > 0) {
            final String json = PreferencesManagerFactory
                    .getSharedInstance()
                    .getString(RetrievePref.LAST_TIME_VIEWED_JSON, context);
            try {
                JSONObject stash = new JSONObject(json);
                if (stash.has(String.valueOf(guideId))) {
                    seek = stash.getInt(String.valueOf(guideId));
                }
            } catch (Exception e) {
            }
        }
        return seek;
    }

    /**
     * Stores the query and shelf together; the two getters below read them back unchanged.
     */
    public KnowledgeApp withLibrarySearch(String query, String shelf) {
        this.libraryQuery = query;
        this.libraryQueryShelf = shelf;
        return this;
    }

    public String getLibraryQuery() {
        return libraryQuery;
    }

    public String getLibraryQueryShelf() {
        return libraryQueryShelf;
    }

    public static final String ALL_KNOWLEDGE = "All Knowledge";


    public Library getLibrary() {
        return library;
    }

    public KnowledgeApp withLibrary(Library library) {
        // Replaces the in-memory library object outright.
        this.library = library;
        return this;
    }

    public UserAssessment getCurrentUserAssessment() {
        return currentUserAssessment;
    }

    public void setCurrentUserAssessment(UserAssessment currentUserAssessment) {
        this.currentUserAssessment = currentUserAssessment;
    }

    public String getRemoteLibUrlPrefix() {
        return this.remoteLibUrlPrefix;
    }

    public String getRemoteUsername() {
        return remoteUsername;
    }

    public void prefetchRemoteAuth(Guide guide) {
        // Starts the fetch without waiting for it.
        prefetchRemoteAuth(guide, false);
    }

    /**
     * Inserts TempAuth.EMPTY first, so repeated calls for the same key start only one fetch. Until
     * the task has stored the account, lookups that find the placeholder fetch it themselves. When
     * wait is true, the caller blocks for up to 2 seconds. A timeout is only logged.
     */
    public void prefetchRemoteAuth(Guide guide, boolean wait) {
        // Takes the prefix and username from the guide, not from the current fields, so the cache
        // can be filled before setGuide switches to this guide.
        final String remoteLibUrlPrefix = guide.getRemoteLibUrlPrefix();
        final String remoteUsername = guide.getRemoteUsername();
        String key = getTempAuthKey(remoteLibUrlPrefix, remoteUsername);
        // Any existing entry, placeholder or filled, prevents a second fetch here; only the
        // lookups in getLibId and the account getters fetch again for a placeholder.
        if (!tempAuths.containsKey(key)) {
            tempAuths.put(key, TempAuth.EMPTY);
            AsyncTask<String, Void, Boolean> task = (new FetchRemoteAuthorization())
                    .execute(key, remoteUsername, remoteLibUrlPrefix);
            if (wait) {
                try {
                    // A timeout leaves the task running, so it can still store the account after
                    // this returns.
                    task.get(2, TimeUnit.SECONDS);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes three params: the cache key, the remote username, and the remote URL prefix. It always
     * returns true. Failures are reported only through the error dialog, shown on the main thread.
     */
    class FetchRemoteAuthorization extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = true;

            String key            = params[0];
            String remoteUsername = params[1];
            String remoteLibUrlPrefix = params[2];

            try {
                // contact content server and look up the auth key attached to the account
                ContentServerLibraryAccountClient client =
                        new ContentServerLibraryAccountClient((MainGuideActivity) context);
                ContentServerLibraryAccountResponse accounts =
                        client.findOrCreateAccounts(new ContentServerLibraryAccountRequest()
                                .withEndpoint(getGuideEndpoint())
                                .withControlCode("")
                                .withEmail(remoteUsername)
                                .withRemoteLibUrlPrefix(remoteLibUrlPrefix)
                                .withPreventCreate(true));
                // Storing under the same key replaces the placeholder, so later lookups find this
                // entry and skip fetching.
                TempAuth tempAuth = new TempAuth(0, accounts.getUserId(), remoteUsername, accounts.getAuthKey(), accounts.getLibId());
                tempAuths.put(key, tempAuth);

            } catch (final Exception ex) {
                // A dialog can only be built on the main thread, not on this task's.
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorDialogHelper dialogHelper = new ErrorDialogHelper((Activity) context);
                        dialogHelper.show("Failed to find remote account", "Unable to fetch authorization for remote library.", ex);
                    }
                });
            }

            return result;
        }
    }

    public boolean isActAsThirdPartyLauncher() {
        return actAsThirdPartyLauncher;
    }

    /**
     * initializeState resets guide ids read from resources above this value to 0.
     */
    public static final int MAX_GUIDE_ID = 99000000;

    /**
     * Keys QRCodeIntentActivity uses to pass the QR values to MainGuideActivity, all as strings.
     */
    public static final String EXTRA_QR_BOOK_ID = "android.intent.extra.QR_BOOK_ID";
    public static final String EXTRA_QR_LIB_ID = "android.intent.extra.QR_LIB_ID";
    public static final String EXTRA_QR_PAGE = "android.intent.extra.QR_PAGE";
    public static final String EXTRA_QR_SEEK = "android.intent.extra.QR_SEEK";

    public static final String EXTRA_SHORTCUT_GUIDE_ID = "android.intent.extra.SHORTCUT_GUIDE_ID";
    public static final String EXTRA_SHORTCUT_REMOTE_LIB_PREFIX = "android.intent.extra.SHORTCUT_REMOTE_LIB_PREFIX";
    public static final String EXTRA_SHORTCUT_REMOTE_LIB_USERNAME = "android.intent.extra.SHORTCUT_REMOTE_LIB_USERNAME";
}
