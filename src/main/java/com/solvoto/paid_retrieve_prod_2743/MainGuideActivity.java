/*
 * Hosts the app's screens in one activity. It holds a content frame whose fragment is swapped by
 * loadFragment and the search loaders, and a side drawer with a pages tab and a word-index tab.
 * Setup runs through myOnCreate, which builds the wait dialog and the drawer and then starts
 * authentication; its callback opens the third-party launcher, the library, a guide named by a
 * shortcut or QR intent, or the configured guide. loadGuide fills navDestinationItems with the
 * cover, pages, bookmarks and related content, and initIndexData later fills navIndexItems, which
 * backs both the index tab and the search suggestions. activeFragment is the shared state that
 * menus, search routing, back handling, titles, drawer locking and the video settings read, so
 * every path that replaces the frame's fragment also reassigns it. Network results arrive on
 * Handler callbacks, and several steps are delayed with postDelayed so that they run after earlier
 * work.
 */
package com.solvoto.paid_retrieve_prod_2743;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.adapter.NavDrawerListAdapter;
import com.solvoto.paid_retrieve_prod_2743.auth.AuthenticationService;
import com.solvoto.paid_retrieve_prod_2743.captions.Captions;
import com.solvoto.paid_retrieve_prod_2743.captions.CaptionsHelper;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetAllRelatedContentRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetIndexRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetPagesRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetSpecificRelatedContentRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.communication.library.GetLibraryRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.library.LibraryService;
import com.solvoto.paid_retrieve_prod_2743.dialogs.AboutDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.dialogs.RelatedContentDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.dialogs.RelatedContentListDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.dialogs.TutorialDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractVideoPlayerFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.GuideFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.AssessmentFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.AssessmentHomeFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.AssessmentSummaryFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.HomeFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.SearchGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.VideoPlayerFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.library.LibraryFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.library.SearchLibraryFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.store.RelatedContentFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.store.SearchRelatedContentFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.store.SearchStoreFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.thirdpartylauncher.ThirdPartyLauncherFragment;
import com.solvoto.paid_retrieve_prod_2743.helper.AccessFailedDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.helper.ApplicationHelper;
import com.solvoto.paid_retrieve_prod_2743.helper.ErrorDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.helper.LinkToRemoteLibraryHelper;
import com.solvoto.paid_retrieve_prod_2743.helper.MessageBuilder;
import com.solvoto.paid_retrieve_prod_2743.helper.ShareHelper;
import com.solvoto.paid_retrieve_prod_2743.helper.ShortcutHelper;
import com.solvoto.paid_retrieve_prod_2743.helper.ViewOnDesktopHelper;
import com.solvoto.paid_retrieve_prod_2743.model.Guide;
import com.solvoto.paid_retrieve_prod_2743.model.ItemIndexModel;
import com.solvoto.paid_retrieve_prod_2743.model.Library;
import com.solvoto.paid_retrieve_prod_2743.model.NavDrawerItem;
import com.solvoto.paid_retrieve_prod_2743.model.RelatedContent;
import com.solvoto.paid_retrieve_prod_2743.model.Shelf;
import com.solvoto.paid_retrieve_prod_2743.model.UserAssessment;
import com.solvoto.paid_retrieve_prod_2743.model.UserQuestion;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManager;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePreferencesManager;
import com.solvoto.paid_retrieve_prod_2743.search.AutoCompleteSearchAdapter;
import com.solvoto.paid_retrieve_prod_2743.views.ExceptionHandlingFragmentActivity;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainGuideActivity extends ExceptionHandlingFragmentActivity {

    public static final int FOR_ACTIVITY_RECORD_ASSESSMENT_IMAGE = 1;
    /**
     * Request code used by captureVideoForAssessmentQuestion; onActivityResult matches the same
     * constant, so both must keep using it.
     */
    public static final int FOR_ACTIVITY_RECORD_ASSESSMENT_VIDEO = 2;

    /**
     * Name given to every back-stack entry this activity adds; onBackPressed pops entries one at a
     * time, not by this name.
     */
    public static final String FRAGMENT_HISTORY_TAG="fragBack";
    /**
     * Title of the current screen, written by setTitle and put back on the action bar when the
     * drawer closes.
     */
    private CharSequence title;
    /**
     * Action bar title while the drawer is open; read once from getTitle() during setup and not
     * changed afterwards.
     */
    private CharSequence drawerTitle;

    /**
     * Adapter over navDestinationItems; loadGuide builds a new one per guide, and the
     * related-content callback notifies it after appending rows.
     */
    private NavDrawerListAdapter navDestinationsAdapter;
    /**
     * Alphabetically sectioned adapter over navIndexItems, rebuilt each time the index arrives.
     */
    private NavDrawerListAdapter navIndexAdapter;

    /**
     * Drawer list of cover, pages, bookmarks and related content; its row positions are the
     * indexes into navDestinationItems.
     */
    private ListView pagesListView;

    private RelativeLayout drawerContainer;
    private DrawerLayout drawerLayout;
    private ListView indexListView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The single wait dialog: built on the first setup pass, then only shown and hidden through
     * working, and dismissed in onDestroy.
     */
    private Dialog progress;
    /**
     * Backing list of the pages drawer in display order. loadGuide swaps in a new list, and the
     * related-content callback appends to whichever list is current when it runs.
     */
    private List<NavDrawerItem> navDestinationItems = new ArrayList<>();
    /**
     * Cover header of the loaded guide, kept so that updateHomePageNavItem can rename it in place.
     */
    private NavDrawerItem homePageNavDrawerItem = null;
    /**
     * Fragment in the content frame as far as this activity knows. It is set by loadFragment, the
     * search loaders and onBackPressed, and read by menus, search routing, back handling and the
     * video settings.
     */
    private GuideFragment activeFragment;
    /**
     * Index words for the loaded guide. The index adapter and the search suggestion adapters are
     * all built over this list, which is cleared in place rather than replaced.
     */
    private List<NavDrawerItem> navIndexItems = new ArrayList<>();
    /**
     * Open library menu dialog, if any; kept so that menu actions and a new
     * showCustomLibraryMenuDialog can dismiss it.
     */
    private Dialog customLibraryMenuDialog = null;
    /**
     * Open guide settings dialog, if any; dismissed by the guide menu actions and replaced by each
     * showCustomMenuDialog.
     */
    private Dialog customGuideMenuDialog = null;

    /**
     * Chooses the crash path: true sends the trace to an e-mail app, false shows the error dialog.
     * It is read from a string resource on each setup pass.
     */
    private boolean useEmailErrorHandler;
    // The handler that was the default before any of this activity's, chained after its own.
    private static final Thread.UncaughtExceptionHandler previousErrorHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Forwards only one case to the active fragment; every other result is printed, shown as a
     * toast of the request code, and then dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Toast.makeText(this, String.valueOf(requestCode), Toast.LENGTH_LONG).show();
        System.out.println(requestCode);
        System.out.println(resultCode);
        System.out.println(String.valueOf(data));
        // A recorded answer was uploaded: the assessment screen goes on
        if (requestCode == FOR_ACTIVITY_RECORD_ASSESSMENT_VIDEO && resultCode == RESULT_OK && activeFragment instanceof AssessmentFragment) {
            ((AssessmentFragment) activeFragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The whole setup runs again on a restart before any screen was shown: content view, drawer,
     * authentication and the last-run record. Anything added to myOnCreate may therefore run more
     * than once per activity instance.
     */
    protected void onRestart() {
        super.onRestart();
        Log.i(MainGuideActivity.class.getSimpleName(), "ONRESTART");
        // A screen already shown keeps its views: setting up again would take them from it.
        if (getActiveFragment() == null) {
            myOnCreate();
        }
    }

    /**
     * isTaskRoot is false when another activity sits below this one in the task.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(MainGuideActivity.class.getSimpleName(), "ONCREATE");

        if (!this.isTaskRoot()) {
            // Started from the launcher while the task already exists: do not create a second instance.
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null
                    && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                finish();
            } else {
                // Not a launcher relaunch, for example a shortcut or QR intent, so this instance
                // sets up normally.
                myOnCreate();
            }
        } else {
            // First activity of its task, so it gets the full setup.
            myOnCreate();
        }

    }

    /**
     * Sets up in a fixed order: crash handler, action bar, wait dialog, content view, drawer lists
     * and toggle, authentication, then a delayed last-run record. Authentication starts only after
     * the drawer views are found, because the loaders its callback reaches close the drawer and
     * bind adapters to those views.
     */
    private void myOnCreate() {
        // Boolean.parseBoolean yields true only for the text "true" in any letter case; any other
        // value selects the dialog path.
        useEmailErrorHandler = Boolean.parseBoolean(getString(R.string.guide_use_email_error_handler));
        // Installed before the rest of setup, so a crash later in this method already reaches the
        // new handler.
        setupErrorHandler();

        // Best effort: getActionBar() can return null, and the resulting exception is swallowed so
        // setup continues.
        try {
            setTitle("");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                //noinspection ConstantConditions
                getActionBar().setIcon(R.drawable.blank);
            }
        } catch (Exception e) {
        }
        // Guarded so a second setup pass from onRestart reuses the existing dialog instead of
        // stacking another one.
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setCancelable(true);
            // Shown before its content is set; the window is then placed at the top centre with a
            // vertical margin of 0.2 of the available height.
            progress.show();
            progress.setContentView(R.layout.knowledge_app_wait);
            progress.setCanceledOnTouchOutside(false);
            WindowManager.LayoutParams wmlp = progress.getWindow().getAttributes();
            wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            wmlp.verticalMargin = .2f;
            progress.getWindow().setAttributes(wmlp);
        }


        // Inflating the layout replaces any earlier content, so every view field below is looked
        // up again on each pass.
        setContentView(R.layout.activity_main);

        // Keeps the wait dialog up while the first screen loads.
        working(true);

        // Both titles start from the activity's current title; drawerTitle keeps this value from
        // then on.
        title = drawerTitle = getTitle();

        drawerContainer = (RelativeLayout) findViewById(R.id.list_slidermenu_container);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        pagesListView = (ListView) findViewById(R.id.list_drawer_pages_listview);
        // Rows carry their NavDrawerItem as a view tag, and the listener reads the tag instead of
        // asking the adapter by position.
        pagesListView.setOnItemClickListener(new SlideMenuClickListener());
        pagesListView.setFastScrollAlwaysVisible(true);
        pagesListView.setFastScrollEnabled(true);
        indexListView = (ListView) findViewById(R.id.list_drawer_index_listview);
        // Index rows are matched by their visible text, which becomes a guide search.
        indexListView.setOnItemClickListener(new OnIndexItemClickListener());
        indexListView.setFastScrollEnabled(true);
        indexListView.setFastScrollAlwaysVisible(true);

        // Adding nav drawer items to array
        navDestinationItems.add(NavDrawerItem.header(getString(R.string.app_name), R.drawable.knowledge_book_icon));



        // enabling action bar app icon and behaving it as toggle button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //noinspection ConstantConditions
            getActionBar().setDisplayHomeAsUpEnabled(true);
            //noinspection ConstantConditions
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setIcon(R.drawable.blank);
        }

        // Toggle that ties the action bar icon to the drawer; onPostCreate and
        // onConfigurationChanged keep its state in step.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer, //nav menu toggle icon
                R.string.app_name, // nav drawer open - description for accessibility
                R.string.app_name // nav drawer close - description for accessibility
        ) {
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            // Restores the current screen's title and rebuilds the menu; onPrepareOptionsMenu then
            // hands the fragment the drawer layout along with the menu.
            public void onDrawerClosed(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    MainGuideActivity.this.setTitle(title);
                    // calling onPrepareOptionsMenu()
                    invalidateOptionsMenu();
                }
            }

            public void onDrawerOpened(View drawerView) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    MainGuideActivity.this.setTitle(drawerTitle);
                    // calling onPrepareOptionsMenu()
                    invalidateOptionsMenu();
                }
            }
        };
        // setDrawerListener keeps a single listener, so each setup pass leaves only the new toggle
        // attached.
        drawerLayout.setDrawerListener(drawerToggle);

        // handleMessage is invoked directly here, so authentication starts synchronously on this
        // thread rather than through the message queue.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // AfterAuthenticatedCallable picks the first screen once authentication completes.
                new AuthenticationService(MainGuideActivity.this, new AfterAuthenticatedCallable()).init();
            }
        }.handleMessage(null);

        // One second after setup, records when this guide was last run in a JSON object that maps
        // guide id text to a time in milliseconds.
        new Handler() {
            public void handleMessage(Message msg) {
                try {
                    PreferencesManager<RetrievePref> ppm = PreferencesManagerFactory.getSharedInstance();
                    String lastRunJson = ppm.getString(RetrievePref.LAST_RUN_JSON, MainGuideActivity.this);

                    // Record the time this guide was last run
                    KnowledgeApp ka = KnowledgeApp.getInstance(MainGuideActivity.this);
                    int guideId = ka.getGuideId();
                    // The stored text must parse as a JSON object; if it doesn't, the constructor
                    // throws and no time is recorded.
                    JSONObject json = new JSONObject(lastRunJson);
                    // An existing entry for the same guide is overwritten; for guide 42 the key is
                    // "42".
                    json.put(String.valueOf(guideId), new Date().getTime());

                    // Saved before the lookups below, so a failure after this point does not lose
                    // the record.
                    ppm.put(RetrievePref.LAST_RUN_JSON, json.toString(), MainGuideActivity.this);

                    int index0LastRunTime = json.get("0") != null ? 1 : 0;
                    json.length();

                } catch (JSONException e) {
                    // Parse failures only log a warning.
                    Log.w(MainGuideActivity.this.getClass().getSimpleName(), e.getMessage());
                }
            }
        }.postDelayed(null, 1000);

    }

    /**
     * Chooses the first screen. In library mode an intent may name a guide through shortcut or QR
     * extras; otherwise the app's mode picks the third-party launcher, the library or the
     * configured guide.
     */
    private class AfterAuthenticatedCallable implements Callable {

        @Override
        public Object call() throws Exception {
            KnowledgeApp app = KnowledgeApp.getInstance(MainGuideActivity.this);
            boolean actAsLibrary = app.isActAsLibrary();

            // If this was a shortcut created from the library, load up the correct guide.
            if (actAsLibrary && getIntent()!= null) {
                // A shortcut launch opens its guide at the start: page and seek stay 0.
                if (getIntent().hasExtra("android.intent.extra.SHORTCUT_GUIDE_ID")) {
                    // A missing or non-positive id skips to the normal screen choice below.
                    int targetGuideId = getIntent().getIntExtra("android.intent.extra.SHORTCUT_GUIDE_ID", 0);
                    int targetPage = 0;
                    int seek = 0;
                    if (getIntent().hasExtra("android.intent.extra.SHORTCUT_REMOTE_LIB_PREFIX"))
                        getIntent().getStringExtra("android.intent.extra.SHORTCUT_REMOTE_LIB_PREFIX");
                    if (getIntent().hasExtra("android.intent.extra.SHORTCUT_REMOTE_LIB_USERNAME"))
                        getIntent().getStringExtra("android.intent.extra.SHORTCUT_REMOTE_LIB_USERNAME");

                    if (targetGuideId > 0) {
                        return loadGuideFromQrOrIntent(app, targetGuideId, targetPage, seek);
                    }
                } else if (getIntent().hasExtra("android.intent.extra.QR_BOOK_ID")) {

                    int targetGuideId;
                    try {
                        // A missing extra gives null, whose toString() throws; that case and any
                        // unparseable value fall back to 0. For example, QR_BOOK_ID "17" with no
                        // QR_PAGE gives guide 17, page 0.
                        Serializable guideId = getIntent().getSerializableExtra("android.intent.extra.QR_BOOK_ID");
                        targetGuideId = Integer.parseInt(guideId.toString(), 10);

                    } catch (Throwable t) {
                        Log.w(MainGuideActivity.class.getSimpleName(), t);
                        targetGuideId = 0;
                    }

                    int targetPage;
                    try {
                        Serializable page = getIntent().getSerializableExtra("android.intent.extra.QR_PAGE");
                        targetPage = Integer.parseInt(page.toString(), 10);
                    } catch (Throwable t) {
                        Log.w(MainGuideActivity.class.getSimpleName(), t);
                        targetPage = 0;
                    }

                    int seek;
                    try {
                        Serializable time = getIntent().getSerializableExtra("android.intent.extra.QR_SEEK");
                        seek = Integer.parseInt(time.toString(), 10);
                    } catch (Throwable t) {
                        Log.w(MainGuideActivity.class.getSimpleName(), t);
                        seek = 0;
                    }

                    // Guide id 0 means the QR data gave no usable guide, so the normal screen
                    // choice below runs instead.
                    if (targetGuideId > 0) {
                        return loadGuideFromQrOrIntent(app, targetGuideId, targetPage, seek);
                    }
                }
            }

            // Third-party launcher mode wins over library mode when both are set.
            if (app.isActAsThirdPartyLauncher()) {
                loadThirdPartyLauncher();
            } else if (actAsLibrary) {
                loadLibrary();
            } else {
                loadGuide();
            }
            return null;
        }
    }

    /**
     * Installs a process-wide default handler for every thread, which then hands the crash to the
     * handler that was there before. It is reinstalled on each pass through myOnCreate.
     */
    private void setupErrorHandler() {
        // Setup the error handler
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // The uncaught exception may come from any thread, so the toast is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainGuideActivity.this, "rGuide has crashed.", Toast.LENGTH_LONG).show();
                    }
                });

                if (useEmailErrorHandler) {

                    try {
                        StringBuffer err = new StringBuffer();

                        // Build message
                        Throwable cause = ex;
                        // Builds one block for each throwable in the cause chain: its message,
                        // then its full stack trace.
                        while (cause != null) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            cause.printStackTrace(pw);
                            pw.flush();
                            pw.close();

                            // Each block starts on a new line with CR LF.
                            err.append("\r\n" + cause.getMessage() + " : " + sw.getBuffer().toString());
                            cause = cause.getCause();
                        }

                        // ACTION_SEND with recipient, subject and text extras, so the user's mail
                        // app can send the report.
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("plain/text");
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
                        email.putExtra(Intent.EXTRA_SUBJECT, "android slider error: ");
                        email.putExtra(Intent.EXTRA_TEXT, err.toString());

                        // Hand the report to an e-mail app
                        startActivity(email);
                    } catch (Exception e) {
                        // User might not have email
                    }
                } else {
                    // Without e-mail reporting, the error dialog is shown on the UI thread with
                    // the throwable.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new ErrorDialogHelper(MainGuideActivity.this).show("rGuide has crashed.", "", ex);
                        }
                    });
                }

                // The activity is finished whichever branch ran, so a crash never leaves this
                // screen open; the previous handler then ends the process.
                finish();
                if (previousErrorHandler != null) {
                    previousErrorHandler.uncaughtException(thread, ex);
                }
            }
        };

        // Replaces the process-wide default, which covers threads that have no handler of their
        // own.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Fetches the search index only while navIndexItems is empty, so a successful load is not
     * repeated until loadGuide empties it for the guide it loads. The same list backs both the
     * index drawer and the search autocomplete.
     */
    private void  initIndexData() {
        if (navIndexItems.isEmpty()) {
            // Initialize the whole list
            final GetIndexRequest req = new GetIndexRequest(this);
            req.withSuccessCallback(new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    JSONArray json = new JSONArray();
                    try {

                        // The response text arrives as the "json" entry of the message data.
                        String s = msg.getData().getSerializable("json").toString();

                        // The server's empty-list reply leaves navIndexItems empty, so the next
                        // index-tab click or guide load asks again.
                        if (s.equalsIgnoreCase(EMPTY_LIST_STRING)) {
                            // nothing to parse, use empty
                            return;
                        } else {
                            json = new JSONArray(s);
                        }
                    } catch (JSONException e) {
                        // Unparseable text is dropped without a message, leaving the index empty.
                        return;
                    } catch (Exception e) {
                        req.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
                    }

                    // Blacklisted words accumulate as entries are read, so a word listed by one
                    // entry is filtered from that entry and all entries after it, but not from
                    // earlier ones.
                    List<String> blacklist = new ArrayList<>();
                    for (int i=0; i < json.length(); i++) {
                        try {
                            JSONObject indexEntry = json.getJSONObject(i);
                            // Each entry needs a "words" array; an entry without one throws and is
                            // skipped whole.
                            JSONArray words = indexEntry.getJSONArray("words");
                            if (indexEntry.has("blacklist")) {
                                JSONArray blacklistWords = indexEntry.getJSONArray("blacklist");
                                for (int i1 = 0; i1 < blacklistWords.length(); i1++) {
                                    blacklist.add(blacklistWords.getString(i1));
                                }
                            }
                            for (int j=0; j < words.length(); j++) {
                                try {
                                    String word = words.getString(j);
                                    // Entry must be longer than two characters and not in the blacklist
                                    if (word.length() > 2 && !blacklist.contains(word)) {
                                        // So "ab" is dropped and "abc" is added, once per
                                        // occurrence; repeats across entries are not merged, and a
                                        // non-string word is skipped.
                                        navIndexItems.add(NavDrawerItem.index(word));
                                    }
                                } catch (JSONException e) {
                                    // Do nothing
                                }
                            }

                        } catch (JSONException e) {
                            continue;
                        }
                    }

                    // A new adapter is built over the same list each time the index arrives.
                    navIndexAdapter = new NavDrawerListAdapter(MainGuideActivity.this, navIndexItems, NavDrawerListAdapter.SectionIndexMethod.ALPHABETICAL);

                    indexListView.setOnItemClickListener(new OnIndexItemClickListener());
                    indexListView.setAdapter(navIndexAdapter);

                    // If the search view is already on screen, it is rewired now that suggestions
                    // exist; otherwise onCreateOptionsMenu does this when it builds the menu.
                    if (getActiveFragment() != null && findViewById(getActiveFragment().getSearchMenuItemId()) != null) {
                        SearchView searchView = (SearchView) findViewById(getActiveFragment().getSearchMenuItemId());
                        searchView.setOnQueryTextListener(new SearchQueryTextListener(searchView));
                        if (getActiveFragment().shouldShowSearchAutoComplete()) {
                            searchView.setSuggestionsAdapter(new AutoCompleteSearchAdapter(MainGuideActivity.this, navIndexItems));
                        }
                    }
                }
            });
            // Starts the index request; results arrive on the success handler above.
            GuideService.getInstance(this).geIndex(req);
        }
    }

    public ListView getPagesListView() {
        return pagesListView;
    }


    /**
     * Called when invalidateOptionsMenu() is triggered
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns false, so no options menu is shown, when there is no fragment or the fragment
        // has no menu resource.
        boolean result = false;
        // inflate current fragment's menu
        GuideFragment fragment = getActiveFragment();
        if (fragment != null && fragment.getMenuId() != 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(fragment.getMenuId(), menu);

            // Wires the search widget only on API 11 and later, and only when the fragment names a
            // search item that the inflated menu contains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && fragment.getSearchMenuItemId() > 0 && menu.findItem(fragment.getSearchMenuItemId()) != null) {
                final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                SearchView searchView = (SearchView) menu.findItem(fragment.getSearchMenuItemId()).getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                // A suggestions adapter is attached once per search view, built over the shared
                // navIndexItems list.
                if (getActiveFragment().shouldShowSearchAutoComplete() && searchView.getSuggestionsAdapter() == null) {
                    searchView.setSuggestionsAdapter(new AutoCompleteSearchAdapter(this, navIndexItems));
                }
                // The query listener routes submitted text by the active fragment; see
                // SearchQueryTextListener.
                searchView.setOnQueryTextListener(new SearchQueryTextListener(searchView));
            }

            // The fragment adjusts the inflated menu after the search wiring.
            fragment.onCreateOptionsMenu(menu);

            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    /**
     * On selecting action bar icons
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reports handled for the drawer toggle and home cases; for other items it returns the
        // base class's answer after the fragment has seen them.
        boolean result = true;
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {

        } else if (item.getItemId() == android.R.id.home) {
            // The home icon acts as back; afterLoadFragment shows it as an up arrow on screens
            // without the drawer.
            onBackPressed();
        } else {
            if (activeFragment != null) {
                activeFragment.onOptionsItemSelected(item);
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /***
     * Called when invalidateOptionsMenu() is triggered
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs after each invalidateOptionsMenu; the fragment receives the drawer layout along
        // with the menu.
        GuideFragment fragment = getActiveFragment();
        if (fragment != null) {
            fragment.onPrepareOptionsMenu(menu, drawerLayout);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Diplaying fragment view for selected nav drawer list item
     */
    public void displayView(NavDrawerItem item) {
        // Public entry point that always targets row 0 of the pages list.
        displayView(item, 0);
    }
    /**
     * Opens related content as a dialog and any other item as a fragment, then checks the given
     * row in the pages list.
     */
    private void displayView(NavDrawerItem item, int position) {

        // If we're supposed to display a Related Content, handle it here.
        if (item != null && item.getItemType() != null && item.getItemType() == NavDrawerItem.ItemType.RELATED_CONTENT) {
            final RelatedContentDialogHelper dialogHelper = new RelatedContentDialogHelper((RelatedContent) item.getModel(), this);
            dialogHelper.show();
        } else {

            // update the main content by replacing fragments
            Fragment fragment = getFragmentForItem(item);

            // HEADER items map to no fragment, so tapping a section header changes nothing.
            if (fragment != null) {
                loadFragment(fragment);

                // Mark item as selected and scroll to it
                pagesListView.setItemChecked(position, true);

                pagesListView.clearFocus();

                // Select it again once the list has been laid out.
                pagesListView.post(new Runnable() {
                    @Override
                    public void run() {
                        pagesListView.setSelection(position);
                        pagesListView.setItemChecked(position, true);
                    }
                });
            }
        }
    }

    /**
     * Brings the activity chrome in line with activeFragment: it closes the drawer, shows or locks
     * it, switches the icon and up arrow, sets the title and hides the keyboard. loadFragment
     * calls it last.
     */
    public void afterLoadFragment() {
        // close drawer
        drawerLayout.closeDrawer(drawerContainer);
        if (activeFragment != null) {

            // Hide/Show the nav drawer as needed
            findViewById(R.id.list_slidermenu_container).setVisibility(activeFragment.shouldShowNavDrawer() ? View.VISIBLE : View.GONE);
            // LOCK_MODE_LOCKED_CLOSED stops swipe gestures from opening the hidden drawer.
            drawerLayout.setDrawerLockMode(activeFragment.shouldShowNavDrawer() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getDrawerToggle().setDrawerIndicatorEnabled(activeFragment.shouldShowNavDrawer());
            // Set the actionbar icon
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar actionBar = getActionBar();
                // Drawer screens show the drawer icon; other screens get a blank icon and the up
                // arrow that onOptionsItemSelected treats as back.
                actionBar.setIcon(activeFragment.shouldShowNavDrawer() ? R.drawable.ic_drawer : R.drawable.blank);
                actionBar.setDisplayHomeAsUpEnabled(!activeFragment.shouldShowNavDrawer());
            }

            // Set the title of the fragment
            setTitle(activeFragment.getTitle());

            // Hide the keyboard
            try {
                // Only a focused view has a window token to hide the keyboard from.
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
            }
        }
        // The menu is rebuilt 500 ms later through the same null-Runnable message pattern used in
        // setup.
        new Handler() {
            public void handleMessage(Message msg) {
                //hide/show menu items as needed
                invalidateOptionsMenu();
            }
        }.postDelayed(null, 500);

        // The fragment's own hook runs last, after the chrome has been updated for it.
        activeFragment.afterLoadFragment();
    }

    /**
     * Swaps the content frame to the given fragment, which must be a GuideFragment, and updates
     * the chrome.
     */
    public void loadFragment(Fragment fragment) {

        // Assigned first, because shouldBeAddedToStack and afterLoadFragment both read
        // activeFragment.
        activeFragment = (GuideFragment) fragment;

        // Video screens raise the wait dialog while the player loads.
        if (fragment instanceof VideoPlayerFragment) {
            working(true);
        }

        // update the main content by replacing fragments
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(R.id.frame_container, fragment);

        // Fragments that opt out are swapped in without a back-stack entry, so back skips over
        // them.
        if (activeFragment.shouldBeAddedToStack()) {
            transaction.addToBackStack(FRAGMENT_HISTORY_TAG);
        }

        // commit only schedules the transaction, so afterLoadFragment runs before the new
        // fragment's views are attached.
        transaction.commit();

        afterLoadFragment();

    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Diplaying fragment view for selected nav drawer list item
     */
    private Fragment getFragmentForItem(NavDrawerItem item) {

        Fragment fragment = null;

        // A null item means the guide's home screen.
        if (item == null) {
            fragment = new HomeFragment();
        } else {
            switch (item.getItemType()) {
                case COVER_HEADER: // Homepage
                    fragment = new HomeFragment();
                    break;
                // Pages and bookmarks both open the video player; a bookmark item also carries its
                // seconds.
                case PAGE:
                    fragment = new VideoPlayerFragment(item);
                    break;
                case ASSESSMENT:
                    fragment = new AssessmentHomeFragment();
                    break;
                case VIDEO_BOOKMARK:
                    fragment = new VideoPlayerFragment(item);
                    break;
                case RELATED_CONTENT:
                    RelatedContent relatedContent = (RelatedContent) item.getModel();
                    fragment = new RelatedContentFragment(relatedContent);
                    break;
                // Section headers are not destinations.
                case HEADER:
                    fragment = null;
                    break;
                default:
                    fragment = new HomeFragment();
                    break;
            }
        }

        return fragment;
    }

    public GuideFragment getActiveFragment() {
        return activeFragment;
    }

    /**
     * Shows or hides the shared wait dialog. Hiding keeps the dialog for reuse; before setup
     * creates it, the call throws inside the try and is only logged.
     */
    public void working(boolean isWorking) {
        if (isWorking) {
            try {
                progress.show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        //noinspection ConstantConditions
        if (!isWorking) {
            try {
                progress.hide();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stores the title for the drawer-close callback and writes it to the action bar on API 11
        // and later; the base class is not called.
        this.title = title;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //noinspection ConstantConditions
            getActionBar().setTitle(this.title);
        }
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements AdapterView.OnItemClickListener {
        /**
         * Hides the home tutorial overlay if present, then opens the tapped item and highlights
         * its row.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // findViewById returns null when the overlay isn't in the current layout; the
                // resulting exception is ignored.
                findViewById(R.id.home_tutorial_cover).setVisibility(View.GONE);
            } catch (Exception e) {
                //
            }
            if (view.getTag() != null && view.getTag() instanceof NavDrawerItem) {
                // display view for selected nav drawer item
                NavDrawerItem page = (NavDrawerItem) view.getTag();
                // displayView opens the screen; setActiveNavDrawerPage then highlights the row, or
                // the parent page when the row is a bookmark.
                displayView(page, position);
                setActiveNavDrawerPage(page, position);
            } else {
                Log.w("MainActivity", "Unknown item was clicked.");
            }

        }
    }

    /**
     * Turns a tapped index word into a guide search.
     */
    private class OnIndexItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onViewClicked(view);
        }

        private void onViewClicked(View view) {
            try {
                // The word is read from the row's title view rather than from the adapter.
                CharSequence title = ((TextView) view.findViewById(R.id.title)).getText();
                String query = title.toString();

                // Switches the drawer back to its pages tab before closing it, so it opens on
                // pages next time.
                onClickLoadDrawerContents(R.id.drawer_button_for_pages);
                drawerLayout.closeDrawer(drawerContainer);

                loadSearchGuideFragmentForQuery(query);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Gives the active fragment the first chance to handle back; if it consumes the press, nothing
     * else happens. Otherwise one back-stack entry is popped, or the base class handles back when
     * the stack is empty.
     */
    public void onBackPressed() {
        if (!(activeFragment != null && activeFragment.onBackPressed())) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                try {
                    // activeFragment is reassigned from the manager's fragment list before the
                    // pop; any exception here clears it and quits the app through
                    // ApplicationHelper.
                    activeFragment = (GuideFragment) getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getBackStackEntryCount() - 2);
                    getSupportFragmentManager().popBackStack();
                } catch (Throwable e) {
                    activeFragment = null;
                    ApplicationHelper.quit();
                }
            } else {
                // With an empty back stack, default back handling finishes the activity.
                super.onBackPressed();
            }
        }

    }

    /**
     * Hides the home tutorial overlay, tells the active fragment, and stores that the tutorial was
     * seen.
     */
    public void dismissHomeTutorial(View v) {
        try {
            findViewById(R.id.home_tutorial_cover).setVisibility(View.GONE);
        } catch (Exception e) {
            // Do nothing
        }

        getActiveFragment().onTutorialDismissed();
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.HAS_SEEN_HOME_TUTORIAL, true, this);

    }

    public void dismissHomeTutorial() {
    }

    // Video player tutorial
    public void dismissVideoTutorial(View v) {
        // Same steps as dismissHomeTutorial, for the video overlay and its own preference flag.
        try {
            findViewById(R.id.video_tutorial_cover).setVisibility(View.GONE);
        } catch (Exception e) {
            // Do nothing
        }

        getActiveFragment().onTutorialDismissed();
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.HAS_SEEN_VIDEO_TUTORIAL, true, this);
    }

    /**
     * The View overload ignores its argument, so a throwaway View is passed.
     */
    public void onClickResetTutorials(MenuItem item) {
        onClickResetTutorials(new View(this));
    }

    public void onClickAddToHomeScreen(MenuItem item) {
        onClickAddToHomeScreen();
    }

    /**
     * Closes the library menu dialog first; the MenuItem overload goes straight to the action.
     */
    public void onClickAddToHomeScreen(View view) {
        tryDismissCustomLibraryMenuDialog();
        onClickAddToHomeScreen();
    }

    /**
     * In library mode, pins the guide currently set in KnowledgeApp, using its cover as the icon;
     * otherwise delegates to the one-argument ShortcutHelper call. In library mode nothing happens
     * when the library or the guide can't be found.
     */
    public void onClickAddToHomeScreen() {
        KnowledgeApp kapp = KnowledgeApp.getInstance(this);
        if (kapp.isActAsLibrary()) {
            // Get the guide data
            if (kapp.isActAsLibrary() && kapp.getLibrary() != null && kapp.getLibrary().findGuideById(kapp.getGuideId()) != null) {
                final Guide guide = kapp.getLibrary().findGuideById(kapp.getGuideId());
                final String url = guide.getCoverUrl();

                // Uses the cover the image helper already holds in its cache, if any.
                Bitmap bitmap = UrlImageViewHelper.getCachedBitmap(url);

                // The app's current remote library prefix and user name go into the shortcut along
                // with the guide id.
                final String remoteLibPrefix = kapp.getRemoteLibUrlPrefix();
                final String remoteLibUsername = kapp.getRemoteUsername();

                if (bitmap != null) {
                    try {
                        ShortcutHelper.addToHome(this, guide.getTitle(), bitmap, guide.getId(), remoteLibPrefix, remoteLibUsername);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    working(false);
                    Toast.makeText(this, String.format("Added %s to your Home Screen", guide.getTitle()), Toast.LENGTH_SHORT).show();
                } else {
                    // Without a cached bitmap, the cover is loaded first and the shortcut is added
                    // in the callback.
                    UrlImageViewHelper.loadUrlDrawable(this, url, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            ShortcutHelper.addToHome(MainGuideActivity.this, guide.getTitle(), loadedBitmap, guide.getId(), remoteLibPrefix, remoteLibUsername);
                            Toast.makeText(MainGuideActivity.this, String.format("Added %s to your Home Screen", guide.getTitle()), Toast.LENGTH_SHORT).show();
                            working(false);
                        }
                    });
                }
            }
        } else {
            ShortcutHelper.addToHome(this);
        }
    }

    public void onClickShareKnowledge(MenuItem item) {
        onClickShareKnowledge();
    }

    /**
     * Closes the library menu dialog before sharing.
     */
    public void onClickShareKnowledge(View view) {
        tryDismissCustomLibraryMenuDialog();
        onClickShareKnowledge();
    }

    public void onClickShareKnowledge() {
        ShareHelper.share(this);
    }

    public void onClickFindKnowledge(View view) {
        tryDismissCustomLibraryMenuDialog();
        onClickFindKnowledge();
    }

    public void onClickFindKnowledge(MenuItem item) {
        onClickFindKnowledge();
    }

    public void onClickFindKnowledge() {
        ShareHelper.find(this);
    }

    public void onClickExit(MenuItem item) {
        onClickExit();
    }

    public void onClickExit(View view) {
        onClickExit();
    }

    public void onClickExit() {
        ApplicationHelper.quit();
    }

    public void onClickViewOnDesktop(View view) {
        tryDismissCustomLibraryMenuDialog();
        onClickViewOnDesktop();
    }

    public void onClickViewOnDesktop(MenuItem item) {
        onClickViewOnDesktop();
    }

    /**
     * Closes both menu dialogs, then tells the helper whether the library screen is the active
     * one.
     */
    public void onClickViewOnDesktop() {


        boolean onLibraryPage = activeFragment != null && activeFragment instanceof LibraryFragment;
        tryDismissCustomLibraryMenuDialog();
        tryDismissCustomGuideMenuDialog();
        new ViewOnDesktopHelper(this).displayMessage(onLibraryPage);

    }

    public void onClickQRCodeReader(MenuItem item) {
        onClickQRCodeReader();
    }

    /**
     * loadQRCodeReader closes the library menu dialog itself.
     */
    public void onClickQRCodeReader(View view) {
        loadQRCodeReader();
    }

    public void onClickQRCodeReader() {
        loadQRCodeReader();
    }

    /* ListView Listeners */
    public void onClickLoadDrawerContents(View view) {
        onClickLoadDrawerContents(view.getId());
    }

    /**
     * Switches the drawer between its pages and index tabs by view id; any other id changes
     * nothing.
     */
    public void onClickLoadDrawerContents(int id) {

        View indexLayout = findViewById(R.id.drawer_button_for_index);
        View pagesLayout = findViewById(R.id.drawer_button_for_pages);

        Drawable selected = getResources().getDrawable(R.drawable.drawer_layout_button_selected);
        Drawable deselect = getResources().getDrawable(R.drawable.drawer_layout_button_deselected);

        switch (id) {

            case R.id.drawer_button_for_index:
                // Fetches the index on demand if it hasn't arrived yet; initIndexData checks for
                // an empty list again itself.
                if (navIndexItems.isEmpty()) {
                    initIndexData();
                }
                pagesLayout.setBackground(deselect);
                indexLayout.setBackground(selected);
                pagesListView.setVisibility(View.GONE);
                indexListView.setVisibility(View.VISIBLE);
                break;
            case R.id.drawer_button_for_pages:
                pagesLayout.setBackground(selected);
                indexLayout.setBackground(deselect);
                pagesListView.setVisibility(View.VISIBLE);
                indexListView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns the live field, so a caller holding it does not see the new list after loadGuide
     * replaces it.
     */
    public List<NavDrawerItem> getNavDestinationItems() {
        return navDestinationItems;
    }

    /**
     * Opens the guide's first page and highlights it. Any failure, including a guide without pages
     * where getFirstPage returns null, falls back to reloading the guide.
     */
    public void onGetStartedClick(View view) {
        try {
            ItemIndexModel<NavDrawerItem> navItem = getFirstPage();
            if (navItem != null) {
                displayView(navItem.getItem(), navItem.getIndex());
            }
            setActiveNavDrawerPage(navItem.getItem(), navItem.getIndex());
        } catch (Exception e) {
            loadGuide();
        }
    }

    /**
     * Resumes from the page and time stored for the current guide; a stored page of 0 means there
     * is nothing to resume.
     */
    public void onResumeClick(View view) {
        KnowledgeApp kapp = KnowledgeApp.getInstance(this);
        int lastPageViewed = kapp.getLastPageViewedForCurrentGuide();
        int lastTimeViewed = kapp.getLastTimeViewedForCurrentGuide();
        if (lastPageViewed == 0) {
            onGetStartedClick(view);
        } else if (lastPageViewed != 0) {
            // A stored page that is no longer in the drawer leaves the screen unchanged.
            ItemIndexModel<NavDrawerItem> page = getNavItemById(lastPageViewed, NavDrawerItem.ItemType.PAGE);
            if (page != null) {
                NavDrawerItem pg = page.getItem();
                // Wrapped as a bookmark that carries lastTimeViewed along with the page's title
                // and id.
                pg = NavDrawerItem.bookmark(pg.getTitle(), pg.getId(), lastTimeViewed);
                displayView(pg, page.getIndex());
                setActiveNavDrawerPage(pg, page.getIndex());
            }
        }
    }

    /**
     * Finds the first PAGE row in drawer order and returns it with its list index; the cover
     * header and other rows are skipped, and a guide without pages gives null.
     */
    public ItemIndexModel getFirstPage() {

        int i = 0;
        for(NavDrawerItem navItem : navDestinationItems) {
            if (navItem.getItemType() == NavDrawerItem.ItemType.PAGE) {
                return new ItemIndexModel<>(navItem, i);
            }
            i++;
        }

        return null;
    }

    /**
     * Matches both id and type because bookmarks reuse their page's id: asked for PAGE 7, it skips
     * page 7's bookmarks and returns the page row and its index, or null.
     */
    public ItemIndexModel getNavItemById(int pageId, NavDrawerItem.ItemType itemType) {
        int i = 0;
        for(NavDrawerItem navItem : navDestinationItems) {
            if (navItem.getId() == pageId && navItem.getItemType() == itemType) {
                return new ItemIndexModel<>(navItem, i);
            }
            i++;
        }

        return null;
    }

    /**
     * Chooses between the Resume and Get Started blocks on the home screen from the stored last
     * page and time.
     */
    public void displayStartOrResumeBlock() {

        KnowledgeApp kapp = KnowledgeApp.getInstance(this);

        int resumePage = kapp.getLastPageViewedForCurrentGuide();
        int resumeTime = kapp.getLastTimeViewedForCurrentGuide();

        if (resumePage > 0) {
            // Look it up by page # since we might have a bookmark reference complicating things
            ItemIndexModel<NavDrawerItem> targetResumeNavItemModel = getNavItemById(resumePage, NavDrawerItem.ItemType.PAGE);
            // The stored page is no longer in this guide's list, so the saved state is reset to 0
            // and the Get Started block below is shown instead.
            if (targetResumeNavItemModel == null) {
                // Resume Page is unknown now, reset the state
                findViewById(R.id.button_resume).setVisibility(View.GONE);
                kapp
                        .putLastPageViewedForCurrentGuide(0)
                        .putLastTimeViewedForCurrentGuide(0);
                resumePage = 0; // continue with worst case scenario
            } else {
                TextView viewHolderText = ((TextView) findViewById(R.id.resume_page));
                TextView viewBookmarkText = ((TextView) findViewById(R.id.resume_bookmark_time));

                String title = targetResumeNavItemModel.getItem().getTitle();

                viewHolderText.setText(title);
                viewHolderText.setVisibility(View.VISIBLE);
                // Fills the bookmark line after a short delay, and may hide it again.
                addBookmarkTextToResumeTime(viewBookmarkText, resumePage, resumeTime, title);
                viewBookmarkText.setVisibility(View.VISIBLE);
                findViewById(R.id.button_resume).setVisibility(View.VISIBLE);
                findViewById(R.id.button_get_started).setVisibility(View.GONE);
            }
        }

        // Also reached after the reset above.
        if (resumePage == 0) {
            // Nothing to resume, so show the "Get Started" block
            ItemIndexModel<NavDrawerItem> navItem = getFirstPage();
            if (navItem != null) {
                TextView viewText = (TextView) findViewById(R.id.get_started_text);
                // Shows the first page's title; when there are no pages the text keeps its layout
                // value.
                viewText.setText("with " + navItem.getItem().getTitle());
            }
            findViewById(R.id.button_get_started).setVisibility(View.VISIBLE);
            findViewById(R.id.button_resume).setVisibility(View.GONE);
        }
    }

    /**
     * After 100 ms, sets the line under the resume title to the label of the drawer item nearest
     * before the resume time, plus that time.
     */
    private void addBookmarkTextToResumeTime(TextView viewBookmarkText, int resumePage, int resumeTime, String title) {
        final int lastViewedPageId = resumePage;
        final int lastViewedSeconds = resumeTime;
        final String pageTitle = title;
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Converts seconds to milliseconds for getTime: 75 gives "01:15".
                String seek = getTime(lastViewedSeconds * 1000);

                // Now, set the seek text
                String seekText = "";

                // Collect all items belonging to the page
                List<NavDrawerItem> matchedPages = new ArrayList<>();
                // Collects the page row and its bookmarks, which share the page id.
                for(NavDrawerItem navItem : navDestinationItems) {
                    if (navItem.getId() == lastViewedPageId) {
                        matchedPages.add(navItem);
                    }
                }

                // Reversed so the loop meets the latest row first, and the first item whose
                // seconds are at or before the resume time wins. With bookmarks at 0, 30 and 90
                // seconds and a resume time of 60, the 30-second label is chosen.
                Collections.reverse(matchedPages);

                String lastViewedPageTitle = "";
                try {

                    for (NavDrawerItem matchedPage : matchedPages) {

                        if (matchedPage.getSeconds() <= lastViewedSeconds) {
                            lastViewedPageTitle = matchedPage.getTitle();
                            break;
                        }
                    }

                } catch (Exception e) {
                    // Swallow.
                }

                // The page title is already shown.
                if (lastViewedPageTitle.equalsIgnoreCase(pageTitle)) {
                    viewBookmarkText.setVisibility(View.GONE);
                    return;
                }

                // Titles over 28 characters are cut to 26 characters plus an ellipsis, 29 in all.
                if (lastViewedPageTitle.length() > 28) {
                    lastViewedPageTitle = lastViewedPageTitle.substring(0, 26) + "...";
                }
                // At time 0 only the label is shown; otherwise the time follows in brackets, as in
                // "Setup (01:15)".
                if (lastViewedSeconds == 0) {
                    seekText = lastViewedPageTitle;
                } else {
                    seekText = String.format("%s (%s)", lastViewedPageTitle, seek);
                }

                viewBookmarkText.setText(seekText);
                super.handleMessage(msg);
            }

        }.postDelayed(null, 100);
    }

    /**
     * Formats milliseconds as MM:SS, or as HH:MM:SS once an hour is reached; each part is padded
     * to two digits and hours wrap at 24. 125000 gives "02:05" and 3725000 gives "01:02:05".
     */
    public String getTime(int millis) {
        int seconds = (millis / 1000) % 60;
        int minutes = (millis / 60000) % 60;
        int hours = (millis / 3600000) % 24;

        StringBuilder fMinutes = new StringBuilder(String.valueOf(minutes));
        StringBuilder fSeconds = new StringBuilder(String.valueOf(seconds));
        StringBuilder fHours = new StringBuilder(String.valueOf(hours));

        if (fSeconds.length() == 1) {
            fSeconds.insert(0, "0");
        }
        if (fMinutes.length() == 1) {
            fMinutes.insert(0, "0");
        }
        if (fHours.length() == 1) {
            fHours.insert(0, "0");
        }
        // Has hours, return it with hours
        if (hours > 0) {
            return fHours + ":" + fMinutes + ":" + fSeconds;
        } else {
            return fMinutes + ":" + fSeconds;
        }
    }

    /**
     * Accepts the time as text, possibly fractional. Null, "0" and unparseable text all mean the
     * start of the page, and "12.7" becomes 12 seconds by truncation.
     */
    public void loadPage(int pageId, String time) {
        drawerLayout.getVisibility();
        if (getNavDestinationItems().size()==1 && getNavDestinationItems().get(0).getTitle() == "Library") {
            System.out.println("Load nav");
        }
        if (time == null) {
            time = "0";
        }
        double seconds;
        if (time.equalsIgnoreCase("0")) {
            seconds = 0;
        } else {
            try {
                seconds = Double.parseDouble(time);
            } catch (Exception e) {
                seconds = 0;
            }
        }
        loadPage(pageId, (int) seconds);
    }

    /**
     * Opens a page at a time offset. A page known to the drawer opens as a bookmark at the given
     * seconds with its row checked. An unknown id still opens, with an empty title, at row 0, as a
     * plain page when seconds is 0.
     */
    public void loadPage(int pageId, int seconds) {
        ItemIndexModel<NavDrawerItem> page = getNavItemById(pageId, NavDrawerItem.ItemType.PAGE);
        if (page != null) {
            NavDrawerItem pg = page.getItem();
            pg = NavDrawerItem.bookmark(pg.getTitle(), pg.getId(), seconds);
            displayView(pg, page.getIndex());
        } else {
            NavDrawerItem pg;
            if (seconds == 0) {
                pg = NavDrawerItem.page("", pageId);
            } else {
                pg = NavDrawerItem.bookmark("", pageId, seconds);
            }
            displayView(pg, 0);
        }
    }

    public void loadPage(int pageId) {
        loadPage(pageId, "0");
    }

    /**
     * Shows guide search results. Unlike loadFragment, it always adds a back-stack entry and skips
     * afterLoadFragment, so the title, drawer lock and menu stay as they were.
     */
    public void loadSearchGuideFragmentForQuery(String query) {
        // close drawer
        drawerLayout.closeDrawer(drawerContainer);

        SearchGuideFragment searchFragment = new SearchGuideFragment(query);
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(
                        R.id.frame_container, searchFragment
                )
                .addToBackStack(FRAGMENT_HISTORY_TAG)
                .commit();

        // Must update the reference of activeFragment
        activeFragment = searchFragment;

    }

    /**
     * Same flow as loadSearchGuideFragmentForQuery, for related-content results.
     */
    public void loadSearchRelatedContentFragmentForQuery(String query) {
        // close drawer
        drawerLayout.closeDrawer(drawerContainer);

        SearchRelatedContentFragment searchFragment = new SearchRelatedContentFragment(query);
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(
                        R.id.frame_container, searchFragment
                )
                .addToBackStack(FRAGMENT_HISTORY_TAG)
                .commit();

        // Must update the reference of activeFragment
        activeFragment = searchFragment;

    }

    public void loadSearchLibraryFragmentForQuery(String query) {
        // Searches across all shelves.
        loadSearchLibraryFragmentForQuery(query, KnowledgeApp.ALL_KNOWLEDGE);
    }

    public void loadSearchLibraryFragmentForQuery(String query, String shelf) {
        // The fragment below is created without arguments; the query and shelf are stored on
        // KnowledgeApp first.
        KnowledgeApp.getInstance(this).withLibrarySearch(query, shelf);

        // close drawer
        drawerLayout.closeDrawer(drawerContainer);

        SearchLibraryFragment searchFragment = new SearchLibraryFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(
                        R.id.frame_container, searchFragment
                )
                .addToBackStack(FRAGMENT_HISTORY_TAG)
                .commit();

        // Must update the reference of activeFragment
        activeFragment = searchFragment;
    }

    /**
     * Routes a submitted query by the active screen: library screens search the selected shelf, a
     * related-content search stays there, and any other screen searches the guide.
     */
    private class SearchQueryTextListener implements SearchView.OnQueryTextListener {
        final SearchView searchView;

        public SearchQueryTextListener(SearchView searchView) {
            this.searchView = searchView;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Collapses the search widget before any fragment is loaded.
            searchView.setIconified(true);

            if (getActiveFragment() instanceof LibraryFragment || getActiveFragment() instanceof SearchLibraryFragment) {
                // Choose the current selected shelf
                Spinner librarySpinner = (Spinner) findViewById(R.id.library_shelves_spinner);
                // The spinner's selected label is used as the shelf name.
                String shelf = librarySpinner.getSelectedItem().toString();

                loadSearchLibraryFragmentForQuery(s, shelf);
            } else if (getActiveFragment() instanceof SearchRelatedContentFragment) {
                loadSearchRelatedContentFragmentForQuery(s);
            } else {
                // Search within the guide
                loadSearchGuideFragmentForQuery(s);
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Returning false leaves text changes to the SearchView's default handling.
            return false;
        }
    }

    /**
     * Puts a suggested word into the search box without submitting it, collapses the box, and then
     * searches the guide whatever the current screen is.
     */
    public void onAutoSuggestedWordClick(View v) {
        CharSequence query = ((TextView) v).getText();
        SearchView searchView = (SearchView) findViewById(getActiveFragment().getSearchMenuItemId());
        searchView.setQuery(query, false);
        searchView.setIconified(true);
        loadSearchGuideFragmentForQuery(query.toString());

        System.out.println(v);
    }

    public void loadGuide() {
        loadGuide(true);
    }

    /**
     * Loads the current guide's page list into the drawer and, when loadHomeFragment is true,
     * opens its home screen. Related content and the word index are requested alongside it, so
     * their results may arrive in any order.
     */
    public void loadGuide(boolean loadHomeFragment) {

        final KnowledgeApp ka = KnowledgeApp.getInstance(this);

        // The index is the loaded guide's own: emptied here, initIndexData below fetches it anew.
        navIndexItems.clear();
        if (navIndexAdapter != null) {
            navIndexAdapter.notifyDataSetChanged();
        }

        final GetPagesRequest req = new GetPagesRequest(this);
        req.withSuccessCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String s = "";
                try {
                    s = msg.getData().getSerializable("json").toString();

                    JSONArray json;

                    // The empty-list reply becomes an empty array, so the drawer then holds only
                    // the cover header.
                    if (s.equalsIgnoreCase(EMPTY_LIST_STRING)) {
                        json = new JSONArray();
                        // nothing to parse, use empty
                    } else {
                        json = new JSONArray(s);
                    }

                    // A new list object; the old adapter keeps the old list until the new adapter
                    // is set below.
                    navDestinationItems = new ArrayList<>();

                    // Row 0 is the cover header titled with the guide name; it opens HomeFragment.
                    homePageNavDrawerItem = NavDrawerItem.coverHeader(ka.getCurrentGuideTitle(), R.drawable.knowledge_book_icon);
                    navDestinationItems.add( homePageNavDrawerItem );

                    // Expects an array of pages with "title" and "pageId", each optionally with
                    // "bookmarks" holding "label", "pageId" and "seconds". Bookmarks follow their
                    // page, as in [cover, page 7, bookmark of 7, page 8].
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject pageJson = json.getJSONObject(i);
                        NavDrawerItem pageItem = NavDrawerItem.page(pageJson.getString("title"), pageJson.getInt("pageId"));
                        navDestinationItems.add(pageItem);

                        if (pageJson.has("bookmarks")) {
                            JSONArray bookmarks = pageJson.getJSONArray("bookmarks");
                            for (int j = 0; j < bookmarks.length(); j++) {
                                JSONObject bm = bookmarks.getJSONObject(j);
                                // A missing field throws JSONException, which aborts the whole
                                // list and goes to the failed callback.
                                NavDrawerItem bookmarkItem = NavDrawerItem.bookmark(bm.getString("label"), bm.getInt("pageId"), bm.getDouble("seconds"));
                                navDestinationItems.add(bookmarkItem);
                            }
                        }
                    }

                    // The adapter is given the application context rather than the activity.
                    navDestinationsAdapter = new NavDrawerListAdapter(getApplicationContext(), navDestinationItems, NavDrawerListAdapter.SectionIndexMethod.NONE);

                    // setting the nav drawer list adapter
                    pagesListView.setAdapter(navDestinationsAdapter);

                    if (loadHomeFragment) {
                        // Opens HomeFragment, then highlights through setActiveNavDrawerPage at
                        // row 0.
                        displayView(null, 0);
                        setActiveNavDrawerPage(null, 0);
                    }

                } catch (JSONException e) {
                    // Parse errors reach the failed callback with the raw text, and that callback
                    // shows the access-failed dialog.
                    req.getFailedCallback().sendMessage(new MessageBuilder().withString("json", s).withException(e).getMessage());
                }
            }
        });
        // Both a server failure and a parse failure end here with the current guide id.
        req.withFailedCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Loading the guide failed
                new AccessFailedDialogHelper(MainGuideActivity.this).show(ka.getGuideId());
            }
        });
        GuideService.getInstance(this).getPages(req);


        // Related content is fetched only when the resource flag is "true".
        if (Boolean.parseBoolean(getString(R.string.guide_include_related_content))) {
            final GetAllRelatedContentRequest relReq = new GetAllRelatedContentRequest(this).withExtended(false).withSuccessCallback(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    JSONArray json;
                    try {
                        String s = msg.getData().getSerializable("json").toString();
                        json = new JSONArray(s);

                        // A header row comes before the related items only when there are any.
                        if (json.length() > 0) {
                            navDestinationItems.add(NavDrawerItem.header("Related Knowledge", R.drawable.knowledge_book_icon));
                        }

                        for (int i = 0; i < json.length(); i++) {
                            // Each array element is JSON text parsed by RelatedContent.fromJson;
                            // displayView opens these rows as a dialog, not a fragment.
                            RelatedContent rc = RelatedContent.fromJson(json.getString(i), MainGuideActivity.this);
                            NavDrawerItem ni = NavDrawerItem.relatedContent(rc.getTitle(), rc.getGuideId(), R.drawable.related_orange, rc);
                            navDestinationItems.add(ni);
                        }
                        navDestinationsAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // Ignore malformed related content
                    }
                }
            });
            GuideService.getInstance(this).getAllRelatedContent(relReq);
        }

        // The index is fetched two seconds after the guide load starts.
        new Handler() {
            public void handleMessage(Message msg) {
                initIndexData();
            }
        }.postDelayed(null, 2000);
    }

    public void setActiveNavDrawerPage(NavDrawerItem navItem) {
        setActiveNavDrawerPage(navItem, 0);
    }

    public void setActiveNavDrawerPage(final int position) {
        setActiveNavDrawerPage(null, position);
    }

    /**
     * Unselects every row, through the adapter and through navDestinationItems, then forces the
     * list to redraw.
     */
    public void clearActiveNavDrawerPage() {
        if (pagesListView != null && pagesListView.getAdapter() != null) {
            for (int i = 0; i < pagesListView.getAdapter().getCount(); i++) {
                ((NavDrawerItem) pagesListView.getAdapter().getItem(i)).withSelected(false);
            }
        }
        if (navDestinationItems != null) {
            for (NavDrawerItem item : navDestinationItems) {
                item.withSelected(false);
            }
        }
        if (pagesListView != null) {
            pagesListView.invalidate();
            pagesListView.invalidateViews();
            pagesListView.refreshDrawableState();
        }
    }
    /**
     * Highlights a row and scrolls to it on the UI thread. A position of 0 or less is looked up
     * from the item, and for a bookmark the page row above it is highlighted instead.
     */
    public void setActiveNavDrawerPage(final NavDrawerItem navDrawerItem, int position) {
        if (navDrawerItem == null) {
            NavDrawerItem item = navDestinationItems.get(position);
        }

        int i1;
        // With no usable position, the item's first match in the list supplies it; without a
        // match, the position stays as passed.
        if (position <= 0) {
            i1 = 0;
            for(NavDrawerItem item : navDestinationItems) {
                if (item.equals(navDrawerItem)) {
                    position = i1;
                    break;
                }
                i1++;
            }
        }

        final int actualPosition = position;

        int matchingParentPageIndex = -1;
        // If this nav drawer item is a bookmark, select the page it belongs to instead.
        if (navDrawerItem != null && navDrawerItem.getItemType() == NavDrawerItem.ItemType.VIDEO_BOOKMARK) {
            // Walks the rows before the bookmark and keeps the last PAGE seen: with [cover, page,
            // bookmark, bookmark], the bookmark at row 3 selects row 1.
            i1 = 0;
            for (NavDrawerItem item : navDestinationItems) {
                if (i1 < actualPosition) {
                    if (navDestinationItems.get(i1).getItemType() == NavDrawerItem.ItemType.PAGE) {
                        matchingParentPageIndex = i1;
                    }
                } else {
                    break;
                }
                i1++;
            }
        }

        // -1 means the item isn't a bookmark or no page row precedes it.
        final int actualPositionOfPage = matchingParentPageIndex;

        // runOnUiThread runs the block at once when already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearActiveNavDrawerPage();

                // Highlight the selected item
                if (actualPositionOfPage > -1) {
                    navDestinationItems.get(actualPositionOfPage).withSelected(true);
                    // Scroll to it, but scroll a little higher so it's leading, not trailing, the selected entry.
                    pagesListView.smoothScrollToPositionFromTop(actualPositionOfPage, 40, 10);
                } else {
                    navDestinationItems.get(actualPosition).withSelected(true);
                    // Scroll to it, but scroll a little higher so it's leading, not trailing, the selected entry.
                    pagesListView.smoothScrollToPositionFromTop(actualPosition, 40, 10);
                }

                pagesListView.invalidate();
                pagesListView.invalidateViews();
                pagesListView.refreshDrawableState();
            }
        });

    }

    /**
     * Makes the last guide viewed current, with empty strings for the two text fields, then raises
     * the wait dialog and reloads the drawer and the home screen.
     */
    public void onClickResumeLastGuide(View view) {
        KnowledgeApp ka = KnowledgeApp.getInstance(this);
        ka.setGuide(ka.getLastGuideViewedId(), "", "", ka.getLastGuideViewedRemoteLibPrefix(), ka.getLastGuideViewedRemoteUsername());
        working(true);
        loadGuide();
    }

    /**
     * Renames the cover header row in place and redraws the list.
     */
    public void updateHomePageNavItem(String titleString) {
        if (homePageNavDrawerItem != null) {
            homePageNavDrawerItem.setTitle(titleString);
        }
        if (pagesListView != null) {
            pagesListView.invalidate();
            pagesListView.invalidateViews();
            pagesListView.refreshDrawableState();
        }
    }

    /**
     * Does nothing outside library mode.
     */
    public void onClickReturnToLibrary(MenuItem item) {
        if (KnowledgeApp.getInstance(this).isActAsLibrary()) {
            loadLibrary();
        }
    }

    /**
     * Fetches one related item with extended details and shows it as a fragment, not as the dialog
     * that the drawer uses.
     */
    public void loadRelatedContentFragment(int guideId) {
        GuideService.getInstance(this).getSpecificRelatedContent(
                new GetSpecificRelatedContentRequest(this)
                        .withSpecificGuideId(guideId)
                        .withExtended(true)
                        .withSuccessCallback(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                String json = msg.getData().getSerializable("json").toString();
                                RelatedContent relatedContent = RelatedContent.fromJson(json, MainGuideActivity.this);

                                loadFragment(new RelatedContentFragment(relatedContent));
                            }
                        })
        );
    }

    public void loadRelatedContentFragment(RelatedContent relatedContent) {
        RelatedContentFragment relatedContentFragment = new RelatedContentFragment(relatedContent);
        loadFragment(relatedContentFragment);
    }

    /**
     * useCache is passed through to LibraryFragment; the no-argument overload leaves that choice
     * to the fragment.
     */
    public void loadLibrary(boolean useCache) {
        LibraryFragment libraryFragment = new LibraryFragment(this, useCache);
        loadFragment(libraryFragment);
    }

    public void loadLibrary() {
        loadFragment(new LibraryFragment(this));
    }

    public void loadThirdPartyLauncher() {
        loadFragment(new ThirdPartyLauncherFragment(this));
    }

    /**
     * Opens a guide named by a shortcut or QR code. The library is fetched without cache and with
     * composite entries, the guide is looked up in it, made current and loaded, and a target page
     * opens a second later. Returns null at once; the work happens in the callback.
     */
    public Object loadGuideFromQrOrIntent(final KnowledgeApp app, final int targetGuideId, final int targetPage, final int seek) {
        working(true);
        // First, retrieve the library data
        LibraryService service = LibraryService.getInstance(this);
        service.getLibrary(new GetLibraryRequest(this).withIncludeComposite(true).withUseCache(false).withSuccessCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String json = msg.getData().getSerializable("json").toString();
                // extractLibrary returns an empty library for bad JSON, so the lookup below fails
                // and shows the access-failed dialog.
                Library library = extractLibrary(json);

                // Now that you have the data, load it.
                final Guide targetGuide = library.findGuideById(targetGuideId);
                // A guide that isn't in the fetched library shows the access-failed dialog for its
                // id.
                if (targetGuide == null) {
                    new AccessFailedDialogHelper(MainGuideActivity.this).show(targetGuideId);
                } else {

                    // For remote guides, fetching authentication starts before the guide is made
                    // current.
                    if (targetGuide.isForRemoteLibrary()) {
                        KnowledgeApp.getInstance(MainGuideActivity.this).prefetchRemoteAuth(targetGuide, true);
                    }
                    KnowledgeApp.getInstance(MainGuideActivity.this).setGuide(targetGuide.getId(), targetGuide.getTitle(), "", targetGuide.getRemoteLibUrlPrefix(), targetGuide.getRemoteUsername());

                    // Stored as the last page viewed, which displayStartOrResumeBlock and
                    // onResumeClick read.
                    app.putLastPageViewedForCurrentGuide(targetPage);
                    // Refetches the pages and opens the home screen first.
                    loadGuide(true);
                    // After one second, loadPage looks the page up in the drawer; if the pages
                    // haven't arrived by then, it still opens the page by id with an empty title.
                    if (targetPage > 0) {
                        new Handler() {
                            public void handleMessage(Message msg) {
                                loadPage(targetPage, seek);
                            }
                        }.postDelayed(null, 1000);
                    }
                }
            }
        }));
        return null;
    }

    protected void onPause() {
        super.onPause();
        // Only leaving for good ends the app; a screen opened over this one comes back to it.
        if (isFinishing()) {
            ApplicationHelper.quit();
        }
    }

    protected void onDestroy() {
        // A launcher relaunch finished in onCreate never built the dialog.
        if (progress != null) {
            progress.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Opens the drawer from the left edge.
     */
    public void showNavDrawer(View v) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Shows the wait dialog at once and the about dialog 300 ms later.
     */
    public void showAboutThisApp(View v) {
        working(true);
        new Handler() {
            public void handleMessage(Message msg) {
                final AboutDialogHelper dialogHelper = new AboutDialogHelper(MainGuideActivity.this);
                dialogHelper.show();
            }
        }.postDelayed(null, 300);
    }

    /**
     * The guide is the tag on the button's parent layout. A tag that isn't a Guide gives null, and
     * a parent that isn't a LinearLayout ends the method.
     */
    public void onClickLibraryGridItemPopupMenu(View v) {
        // Get the guide data
        Guide guide = null;
        try {
            Object tag = ((LinearLayout)v.getParent()).getTag();
            guide = (tag instanceof Guide) ? (Guide) tag : null;
        } catch (Exception e) {
            return;
        }
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenuListener(guide));
        popup.inflate(R.menu.library_grid_item_popup);
        popup.show();
    }

    /**
     * Handles the library tile's popup; every item click is reported as consumed, but only
     * add-to-home-screen does anything.
     */
    private class PopupMenuListener implements PopupMenu.OnMenuItemClickListener {
        final Guide guide;

        PopupMenuListener(Guide guide) {
            this.guide = guide;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Same flow as onClickAddToHomeScreen, for the guide on the tapped tile, with the
            // remote library details taken from the app state.
            if (menuItem.getItemId() == R.id.action_add_guide_to_home_screen) {
                working(true);
                final String url = guide.getCoverUrl();
                Bitmap bitmap = UrlImageViewHelper.getCachedBitmap(url);

                KnowledgeApp kapp = KnowledgeApp.getInstance(MainGuideActivity.this);
                final String remoteLibPrefix = kapp.getRemoteLibUrlPrefix();
                final String remoteLibUsername = kapp.getRemoteUsername();

                if (bitmap != null) {
                    try {
                        ShortcutHelper.addToHome(MainGuideActivity.this, guide.getTitle(), bitmap, guide.getId(), remoteLibPrefix, remoteLibUsername);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    working(false);
                    Toast.makeText(MainGuideActivity.this, String.format("Added %s to your Home Screen", guide.getTitle()), Toast.LENGTH_SHORT).show();
                } else {
                    UrlImageViewHelper.loadUrlDrawable(MainGuideActivity.this, url, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            ShortcutHelper.addToHome(MainGuideActivity.this, guide.getTitle(), loadedBitmap, guide.getId(), remoteLibPrefix, remoteLibUsername);
                            Toast.makeText(MainGuideActivity.this, String.format("Added %s to your Home Screen", guide.getTitle()), Toast.LENGTH_SHORT).show();
                            working(false);
                        }
                    });
                }
            }
            return true;
        }
    }

    /** The server's reply for an empty list, newline included. */
    public static final String EMPTY_LIST_STRING = "{\"list\": [\n]}";

    /**
     * Same delayed pattern as showAboutThisApp, for the related content list.
     */
    public void showRelatedContentListDialog(View v) {
        working(true);
        new Handler() {
            public void handleMessage(Message msg) {
                final RelatedContentListDialogHelper dialogHelper = new RelatedContentListDialogHelper(MainGuideActivity.this);
                dialogHelper.show();
            }
        }.postDelayed(null, 300);
    }

    public void onClickEmptyLibrary(View v) {
        onClickFindKnowledge();
    }

    /**
     * Searches the store across all shelves; the query travels through KnowledgeApp, as in the
     * library search.
     */
    public void loadSearchStoreFragmentForQuery(String query) {
        KnowledgeApp.getInstance(this).withLibrarySearch(query, KnowledgeApp.ALL_KNOWLEDGE);

        // close drawer
        drawerLayout.closeDrawer(drawerContainer);

        SearchStoreFragment searchFragment = new SearchStoreFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(
                        R.id.frame_container, searchFragment
                )
                .addToBackStack(FRAGMENT_HISTORY_TAG)
                .commit();

        // Must update the reference of activeFragment
        activeFragment = searchFragment;
    }

    /**
     * Menu items don't flip their checked state on click, so the opposite of the current state is
     * stored.
     */
    public void onClickToggleAutoplay(MenuItem item) {
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.AUTOPLAY_NEXT_PAGE, !item.isChecked(), this);
    }

    /**
     * Repeats the last library query against the store.
     */
    public void onClickWidenLibrarySearchToStore(View v) {
        String query = KnowledgeApp.getInstance(this).getLibraryQuery();
        loadSearchStoreFragmentForQuery(query);
    }

    public void startAssessment(View v) {
        loadFragment(new AssessmentFragment());
    }

    public void onClickLoadAssessmentFragment(View v) {
        loadFragment(new AssessmentHomeFragment());
    }

    /**
     * Advances the assessment header by one without passing its maximum, and opens the summary on
     * reaching it. At 4 of 5, a call shows "Question 5 of 5" and loads AssessmentSummaryFragment.
     */
    public void incrementProgress(View v) {
        ProgressBar pb = (ProgressBar)findViewById(R.id.assessment_header_progress);
        int max = pb.getMax();
        int currentValue = Math.min(max, pb.getProgress() + 1);
        pb.setProgress(currentValue);

        TextView progressText = (TextView) findViewById(R.id.assessment_header_text);
        progressText.setText(String.format("Simple Assessment - Question %d of %d", currentValue, max));

        if (currentValue == max) {
            loadFragment(new AssessmentSummaryFragment());
        }
    }

    /**
     * Starts the recording screen with the assessment and question as serializable extras; its
     * result comes back through onActivityResult.
     */
    public void captureVideoForAssessmentQuestion(UserAssessment userAssessment, UserQuestion userQuestion) throws Exception {
        Bundle extras = new Bundle();
        extras.putSerializable("userAssessment", userAssessment);
        extras.putSerializable("userQuestion", userQuestion);
        startActivityForResult(new Intent(this, RecordAssessmentAnswerActivity.class).putExtras(extras), FOR_ACTIVITY_RECORD_ASSESSMENT_VIDEO);
    }

    public void onClickLinkAdditionalLibraries(View v) {
        tryDismissCustomLibraryMenuDialog();
        showCompositeLibraryDialog();
    }

    private void showCompositeLibraryDialog() {
        new LinkToRemoteLibraryHelper(this).show();
    }

    public void showCustomLibraryMenuDialog(MenuItem item) {
        showCustomLibraryMenuDialog();
    }

    /**
     * Does nothing when no library menu dialog exists or it isn't showing.
     */
    public void tryDismissCustomLibraryMenuDialog() {
        if (customLibraryMenuDialog != null && customLibraryMenuDialog.isShowing()) {
            customLibraryMenuDialog.dismiss();
        }
    }

    /**
     * Builds a fresh library menu dialog on every call, dismissing any previous one first. The
     * linked-libraries section shows only when its resource flag is "true".
     */
    public void showCustomLibraryMenuDialog() {
        // Show it
        View customLayout = getLayoutInflater().inflate(R.layout.custom_library_menu_dialog, null);

        customLayout.findViewById(R.id.menu_composite_library_container).setVisibility(Boolean.parseBoolean(getString(R.string.library_include_composite)) ? View.VISIBLE : View.GONE);

        if (customLibraryMenuDialog != null) {
            tryDismissCustomLibraryMenuDialog();
            customLibraryMenuDialog = null;
        }

        customLibraryMenuDialog = new AlertDialog.Builder(this)
                .setView(customLayout)
                .create();

        customLibraryMenuDialog.show();
    }

    /**
     * Builds the guide settings dialog for caption language, HD quality and autoplay, each saved
     * to preferences when changed.
     */
    public void showCustomMenuDialog(MenuItem item) {

        View customLayout = getLayoutInflater().inflate(R.layout.custom_guide_menu_dialog, null);

        if (customGuideMenuDialog != null) {
            tryDismissCustomGuideMenuDialog();
            customGuideMenuDialog = null;
        }

        customGuideMenuDialog = new AlertDialog.Builder(this)
                .setView(customLayout)
                .create();

        // Get the selected language for captions.
        final CaptionsHelper ch = new CaptionsHelper(null, this);
        // Without caption support, the language row is hidden and no listener is set.
        if (ch.areCaptionsSupported()) {

            Captions c = ch.getCurrentLanguage();

            Spinner captionsSpinner = (Spinner) customLayout.findViewById(R.id.captions_spinner);
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    R.layout.language_spinner_item,
                    Captions.getStringArray());
            captionsSpinner.setAdapter(adapter);
            int selectedIndex = 0;
            // Finds the current language's row, ignoring case. With no match row 0 stays selected,
            // and when several rows match the last one wins.
            for (int i = 0; i < Captions.getStringArray().length; i++) {
                String language = Captions.getStringArray()[i];
                if (language.equalsIgnoreCase(c.getLanguage())) {
                    selectedIndex = i;
                }
            }

            // Set before the listener is attached.
            captionsSpinner.setSelection(selectedIndex, false);
            captionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // Grab the selected value
                    Captions caption = Captions.findByLanguage(adapter.getItem(i));

                    // A video screen updates its own captions; otherwise a new helper is given the
                    // language and refreshed.
                    if (activeFragment != null && activeFragment instanceof AbstractVideoPlayerFragment) {
                        AbstractVideoPlayerFragment ap = (AbstractVideoPlayerFragment) activeFragment;
                        ap.getCaptionsHelper().setCaptionLanguage(caption).refresh();
                    } else {
                        new CaptionsHelper(null, MainGuideActivity.this).setCaptionLanguage(caption).refresh();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    //
                }
            });
        } else {
            // hide the captions options view
            customLayout.findViewById(R.id.captions_options_container).setVisibility(View.GONE);
        }

        // Quality options
        Switch video_quality_switch = (Switch) customLayout.findViewById(R.id.quality_switch);
        // The switches show the stored preferences when the dialog opens.
        boolean currentHDMode = PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.QUALITY_HD, this);
        video_quality_switch.setChecked(currentHDMode);

        // Autoplay
        Switch video_autoplay_switch = (Switch) customLayout.findViewById(R.id.autoplay_switch);
        boolean currentPlayOnNext = PreferencesManagerFactory.getSharedInstance().getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, this);
        video_autoplay_switch.setChecked(currentPlayOnNext);

        customGuideMenuDialog.show();

        final Activity activity = this;
        // Save it on click
        video_quality_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isNowHDMode = ((Switch) v).isChecked();
                PreferencesManagerFactory.getSharedInstance().put(RetrievePref.QUALITY_HD, isNowHDMode, activity);
                // The HD choice is saved and also applied at once to a video screen.
                if (activeFragment != null && activeFragment instanceof AbstractVideoPlayerFragment) {
                    ((AbstractVideoPlayerFragment) activeFragment).setVideoQuality(isNowHDMode ? AbstractVideoPlayerFragment.VideoQuality.HD : AbstractVideoPlayerFragment.VideoQuality.SD);
                }
            }
        });
        video_autoplay_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isNowAutoplayNext= ((Switch) v).isChecked();
                PreferencesManagerFactory.getSharedInstance().put(RetrievePref.AUTOPLAY_NEXT_PAGE, isNowAutoplayNext, activity);
            }
        });

    }

    private void tryDismissCustomGuideMenuDialog() {
        if (customGuideMenuDialog != null && customGuideMenuDialog.isShowing()) {
            customGuideMenuDialog.dismiss();
        }
    }

    /**
     * Closes the guide menu and opens the tutorial dialog.
     */
    public void onClickResetTutorials(View v) {
        tryDismissCustomGuideMenuDialog();
        final TutorialDialogHelper dialogHelper = new TutorialDialogHelper(MainGuideActivity.this);
        dialogHelper.show();
    }

    public void onClickCloseGuideMenu(View v) {
        tryDismissCustomGuideMenuDialog();
    }

    /**
     * Parses the library reply: {"shelves": [{"name", "guides": [{"bookId", "order", "title",
     * "coverUrl", optional "remoteLibUrlPrefix" and "remoteUsername"}]}]}. Null or zero-length
     * input gives a library with no shelves.
     */
    public Library extractLibrary(String json) {
        Library library = new Library();
        if (json != null && json.length() > 0) {
            try {
                final JSONArray shelvesJson = new JSONObject(json).getJSONArray("shelves");
                for (int shelfIdx = 0; shelfIdx < shelvesJson.length(); shelfIdx++) {
                    final JSONObject shelfJson = shelvesJson.getJSONObject(shelfIdx);
                    // Shelf order is the shelf's position in the reply, counting from 0.
                    final Shelf shelf = new Shelf()
                            .withName(shelfJson.getString("name"))
                            .withOrder(shelfIdx);

                    final JSONArray guidesJson = shelfJson.getJSONArray("guides");
                    for (int guideIdx = 0; guideIdx < guidesJson.length(); guideIdx++) {
                        final JSONObject guideJson = guidesJson.getJSONObject(guideIdx);
                        // Missing remote fields become empty strings; any other missing field
                        // throws.
                        shelf.addGuide(new Guide()
                                .withId(guideJson.getInt("bookId"))
                                .withOrder(guideJson.getInt("order"))
                                .withTitle(guideJson.getString("title"))
                                .withRemoteLibUrlPrefix(guideJson.has("remoteLibUrlPrefix") ? guideJson.getString("remoteLibUrlPrefix") : "")
                                .withRemoteUsername(guideJson.has("remoteUsername") ? guideJson.getString("remoteUsername") : "")
                                .withImageUrl(guideJson.getString("coverUrl")));
                    }

                    // A shelf is added only after all its guides parse, so a bad guide drops its
                    // whole shelf and stops parsing, while earlier shelves are kept.
                    library.addShelf(shelf);
                }
            } catch (JSONException e) {
                // Swallow it and never load anything
            }
        }
        return library;
    }

    public void onClickThirdPartyLauncherButton(View v) {

        String url = getString(R.string.third_party_launcher_url);
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("com.android.chrome.append_task", true);
        startActivity(intent);

    }

    public void onClickThirdPartyLauncherLibraryButton(View v) {
        loadLibrary(true);
    }

    public void onClickThirdPartyLauncherQrButton(View v) {
        loadQRCodeReader();
    }

    /**
     * Closes the library menu dialog and starts the bundled QR scanner.
     */
    public void loadQRCodeReader() {
        tryDismissCustomLibraryMenuDialog();
        Intent camera = new Intent(this, BundledQRCodeActivity.class);
        camera.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(camera);
    }

    /**
     * Deletes the preferences file and shows a dialog whose OK button quits the app; any failure
     * shows an error dialog instead.
     */
    public void onClickResetConfiguration(View v) {
        try {
            RetrievePreferencesManager ppm = (RetrievePreferencesManager) PreferencesManagerFactory.getSharedInstance();
            File f = ppm.getRetrievePreferencesFile();
            if (f.exists()) {
                f.delete();
            }

            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Configuration Rest")
                    .setMessage("Your configuration has been reset. The application will now exit and will use default configuration options the next time you launch it.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The app quits only when the user presses OK.
                            ApplicationHelper.quit();
                        }
                    })
                    .create();

            dialog.show();
        } catch (Exception e) {
            // Alert them that the reset failed
            new ErrorDialogHelper(this).show("Unable to Reset", "An error occurred while trying to reset your configuration.", e);
        }

    }
}
