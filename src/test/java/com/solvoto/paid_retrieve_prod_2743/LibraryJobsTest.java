/*
 * Drives MainGuideActivity under Robolectric through the library screen and the menus and dialogs
 * reached from it. The tests assert on views, started intents, broadcasts, toasts and whether the
 * process was killed. Most tests begin with launchLibrary, which launches with no intent and waits
 * for the three-guide grid. They then act through the options menu or the dialog that ShadowDialog
 * recorded last. The helpers openLibraryMenu, click and find press buttons by their visible text,
 * while text and submitLink read and fill dialog fields. State is shared through the inherited
 * controller and server and through KnowledgeApp, which some tests reset with clearSingletons
 * between launches.
 */
package com.solvoto.paid_retrieve_prod_2743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.fragments.guide.HomeFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.library.LibraryFragment;
import com.solvoto.paid_retrieve_prod_2743.model.Guide;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePreferencesManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import android.app.ProgressDialog;
import com.solvoto.paid_retrieve_prod_2743.fragments.library.SearchLibraryFragment;
import com.solvoto.paid_retrieve_prod_2743.helper.AccessFailedDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.model.Library;
import com.solvoto.paid_retrieve_prod_2743.model.Shelf;
import contentserver.ContentServer;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The library's jobs from the start: shelves and guides, resume, the empty library, the grid
 * item popup, the library menu (share, find, QR, exit, reset, view on desktop, linked remote
 * libraries), the about, access-failed and error dialogs, the crash handler and the third-party
 * launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest extends AppTestSupport {

    /**
     * Registered before every test so each source a media player prepares gets a MediaInfo with a
     * 1000 ms duration and a 0 ms preparation delay.
     */
    @Before
    public void mediaLastsOneSecond() {
        // any source plays one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Looks the view up again on every call, so a condition polled by settleUntil sees whatever
     * view currently holds that id, even after the library is reloaded.
     */
    private static ListView grid(MainGuideActivity activity) {
        return (ListView) activity.findViewById(R.id.library_guides_grid);
    }

    /**
     * Fails the test unless the grid reaches three guides, the count the default account's library
     * shows; later tests compare against the same three after returning to the library.
     */
    private MainGuideActivity launchLibrary() {
        final MainGuideActivity activity = launch(null);
        assertTrue(settleUntil(() -> grid(activity).getCount() == 3));
        return activity;
    }

    @Test
    public void libraryShowsShelvesAndOpensAGuide() {
        final MainGuideActivity activity = launchLibrary();
        Spinner shelves = (Spinner) activity.findViewById(R.id.library_shelves_spinner);
        // The first entry is the combined shelf, which lists guides from every shelf; the other
        // two are the account's own shelves.
        assertEquals(3, shelves.getCount());
        assertEquals("All Knowledge", shelves.getItemAtPosition(0));
        assertEquals("Safety", shelves.getItemAtPosition(1));
        assertEquals("Machines", shelves.getItemAtPosition(2));

        assertEquals("Lathe Basics", ((Guide) grid(activity).getItemAtPosition(0)).getTitle());
        assertEquals("Welding Preview", ((Guide) grid(activity).getItemAtPosition(1)).getTitle());

        // Selecting position 2, Machines, narrows the grid from three guides to the one on that
        // shelf, Lathe Basics.
        shelves.setSelection(2);
        settle(300);
        assertEquals(1, grid(activity).getCount());
        ListView list = grid(activity);
        // getView with a null convertView builds a fresh row, so its text and image can be checked
        // without the list being laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lathe Basics", ((TextView) row.findViewById(R.id.library_item_text)).getText().toString());
        // the cover comes from the server (16 pixels wide; the placeholder has one)
        final ImageView cover = (ImageView) row.findViewById(R.id.library_item_image);
        assertTrue(settleUntil(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 16));

        // Clicking the row opens guide 102 in HomeFragment, and KnowledgeApp records 102 as the
        // current guide id.
        list.performItemClick(row, 0, 0);
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof HomeFragment));
        assertEquals(102, KnowledgeApp.getInstance(activity).getGuideId());
    }

    @Test
    public void resumePanelOpensTheLastGuideAndTheMenuReturnsToTheLibrary() throws Exception {
        // a library app has no configured guide: nothing to resume until a page is watched
        final MainGuideActivity first = launchLibrary();
        assertEquals(View.INVISIBLE, first.findViewById(R.id.library_resume_last_guide_container).getVisibility());
        grid(first).performItemClick(grid(first).getAdapter().getView(0, null, grid(first)), 0, 0);
        final ListView pages = first.getPagesListView();
        // Waits until the page list holds more than one entry, so position 1 exists before it is
        // clicked.
        assertTrue(settleUntil(() -> first.getActiveFragment() instanceof HomeFragment && pages.getCount() > 1));
        pages.performItemClick(pages.getAdapter().getView(1, null, pages), 1, 1);
        // Clicking position 1 of guide 102 must store page 1021 as the last page viewed, which is
        // what the next launch offers to resume.
        assertTrue(settleUntil(() -> KnowledgeApp.getInstance(first).getLastPageViewedForCurrentGuide() == 1021));
        settle(1000);

        // the next start offers that guide
        controller.pause().stop().destroy();
        // The singletons are reset before the second launch, so the resume panel can only come
        // from what the first run stored rather than from the instance in memory.
        clearSingletons();
        final MainGuideActivity activity = launchLibrary();
        final View resume = activity.findViewById(R.id.library_resume_last_guide_container);
        assertTrue(settleUntil(() -> resume.getVisibility() == View.VISIBLE));
        resume.performClick();
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof HomeFragment));
        assertEquals(102, KnowledgeApp.getInstance(activity).getGuideId());
        settle(700);

        // performIdentifierAction returns false when no item has that id, so the assertTrue also
        // checks that the guide's menu has been built; the settle(700) above gives it time.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_return_to_library, 0));
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof LibraryFragment && grid(activity).getCount() == 3));
        // Returning to the library resets the current guide id to 0.
        assertEquals(0, KnowledgeApp.getInstance(activity).getGuideId());
    }

    @Test
    public void anEmptyLibraryLeadsToFindKnowledge() throws Exception {
        // Switches to an account whose library is empty before the activity starts.
        useAccount("empty@empty.test", "key-empty-4", 41);
        final MainGuideActivity activity = launch(null);
        final View empty = activity.findViewById(R.id.library_empty);
        assertTrue(settleUntil(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, grid(activity).getVisibility());
        // Only one shelf entry remains when the library has no guides.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.library_shelves_spinner)).getCount());

        // Tapping the empty-state view starts a VIEW intent for a market search, which is read
        // back as the next started activity.
        empty.performClick();
        Intent find = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, find.getAction());
        assertTrue(find.getDataString().startsWith("market://search"));
    }

    @Test
    public void gridItemPopupAddsThatGuideToTheHomeScreen() {
        final MainGuideActivity activity = launchLibrary();
        ListView list = grid(activity);
        // getChildAt returns the row the list actually laid out, unlike getView, so its menu
        // button carries the listeners the adapter attached; position 2 is Workshop Safety, guide
        // 101.
        View row = list.getChildAt(2);
        assertEquals("Workshop Safety", ((TextView) row.findViewById(R.id.library_item_text)).getText().toString());
        row.findViewById(R.id.library_item_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        // The shadow exposes the listener the app set on the popup, so the item click is
        // dispatched to it directly without showing the popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_guide_to_home_screen));
        // Adding to the home screen sends the launcher's INSTALL_SHORTCUT broadcast; its shortcut
        // intent carries the guide id that a later launch opens.
        assertTrue(settleUntil(() -> !shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty()));
        Intent install = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Workshop Safety", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(101, shortcut.getIntExtra(KnowledgeApp.EXTRA_SHORTCUT_GUIDE_ID, 0));

        // the open guide's own add to home screen
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof HomeFragment));
        settle(700);
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_add_guide_to_home_screen, 0));
        // The open guide's own menu action sends a second broadcast, so its intent sits at index
        // 1, after the popup's broadcast for guide 101.
        assertTrue(settleUntil(() -> shadowOf(activity.getApplication()).getBroadcastIntents().size() == 2));
        assertEquals("Added Lathe Basics to your Home Screen", ShadowToast.getTextOfLatestToast());
        install = shadowOf(activity.getApplication()).getBroadcastIntents().get(1);
        assertEquals("Lathe Basics", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(102, ((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getIntExtra(KnowledgeApp.EXTRA_SHORTCUT_GUIDE_ID, 0));
    }

    @Test
    public void libraryMenuSharesFindsScansAndExits() {
        final MainGuideActivity activity = launchLibrary();
        settle(600);
        Dialog menu = openLibraryMenu(activity);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_composite_library_container).getVisibility());

        // Choosing an entry dismisses the menu, so each later action reopens it through
        // openLibraryMenu.
        click(menu.getWindow().getDecorView(), "Share Knowledge");
        assertFalse(menu.isShowing());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is this app's store page, named by its package.
        assertEquals("https://play.google.com/store/apps/details?id=com.solvoto.paid_retrieve_prod_2743", share.getStringExtra(Intent.EXTRA_TEXT));

        click(openLibraryMenu(activity).getWindow().getDecorView(), "Find Knowledge");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search"));

        // The process is first checked as not killed, so the later true can only come from
        // pressing Exit.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        click(openLibraryMenu(activity).getWindow().getDecorView(), "Exit");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void resetConfigurationDeletesThePreferencesThenQuits() {
        final MainGuideActivity activity = launchLibrary();
        settle(600);
        // The File is taken from the shared manager before the reset, so the same path can be
        // checked once the reset has deleted it.
        File preferences = ((RetrievePreferencesManager) PreferencesManagerFactory.getSharedInstance()).getRetrievePreferencesFile();
        assertTrue(preferences.exists());

        click(openLibraryMenu(activity).getWindow().getDecorView(), "Reset Configuration");
        // The file is deleted as soon as the entry is clicked, but the process is killed only
        // after the confirmation's positive button; the kill check on each side of that click
        // shows the order.
        assertFalse(preferences.exists());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void viewOnDesktopShowsTheShortLinkUntilItRunsOut() throws Exception {
        final MainGuideActivity activity = launchLibrary();
        settle(600);
        click(openLibraryMenu(activity).getWindow().getDecorView(), "View on Desktop");
        // The short link arrives only after a request to the server, so the test waits for a
        // dialog that contains short_url.
        assertTrue(settleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.short_url) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String link = text(dialog, R.id.short_url);
        // The link must be a single path segment of word characters on the test server's host and
        // port; the link itself is the assertion's message if it fails.
        assertTrue(link, link.matches("http://127\\.0\\.0\\.1:8089/\\w+"));
        ProgressBar countdown = (ProgressBar) dialog.findViewById(R.id.short_url_progress);
        assertEquals(600, countdown.getMax());

        // idleFor advances the main looper's clock, so the countdown's posted steps run at once.
        // The dialog must still show after 30 seconds with progress above 250 of 600, and must be
        // gone 31 seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(dialog.isShowing());
        assertTrue(countdown.getProgress() > 250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linkingARemoteLibraryListsItsGuidesWhichOpenWithItsAccount() {
        final MainGuideActivity activity = launchLibrary();
        settle(600);
        click(openLibraryMenu(activity).getWindow().getDecorView(), "Link Additional Libraries");
        final AutoCompleteTextView site = (AutoCompleteTextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.composite_library_site);
        // The site field gets its adapter once the list of sites has arrived.
        assertTrue(settleUntil(() -> site.getAdapter() != null));
        // the suggestions follow what is typed
        site.setText("zoo");
        // Filtering runs asynchronously, so each count is polled: "zoo" matches no site, and
        // "part" matches only partner.
        assertTrue(settleUntil(() -> site.getAdapter().getCount() == 0));
        site.setText("part");
        assertTrue(settleUntil(() -> site.getAdapter().getCount() == 1));
        assertEquals("partner", site.getAdapter().getItem(0));

        // A wrong password keeps the form open, shows the error row and keeps the typed e-mail, so
        // the same dialog is the latest alert and can be submitted again.
        submitLink("partner", "learner@partner.test", "wrong-pass");
        assertTrue(settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.composite_library_error_container).getVisibility() == View.VISIBLE));
        assertEquals("The site, e-mail or password is not correct.", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.composite_library_error_text));
        assertEquals("learner@partner.test", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.composite_library_email));

        submitLink("partner", "learner@partner.test", "partner-pass");
        // On success the latest alert is a confirmation naming the site; pressing its positive
        // button reloads the grid with two more guides, five in all.
        assertTrue(settleUntil(() -> "partner has been linked with this library.".equals(
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settleUntil(() -> grid(activity).getCount() == 5));

        ListView list = grid(activity);
        int remote = -1;
        // Finds guide 301 by id rather than by position; if it is absent, remote stays -1 and the
        // getView call below fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (((Guide) list.getItemAtPosition(i)).getId() == 301) {
                remote = i;
            }
        }
        View row = list.getAdapter().getView(remote, null, list);
        assertEquals("Partner Onboarding", ((TextView) row.findViewById(R.id.library_item_text)).getText().toString());
        // Guides from a linked library are drawn in blue, which sets them apart from the account's
        // own guides.
        assertEquals(Color.BLUE, ((TextView) row.findViewById(R.id.library_item_text)).getCurrentTextColor());

        settle(500); // the list fetches the remote account of its remote guides
        list.performItemClick(row, remote, remote);
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof HomeFragment
                && "Partner Onboarding".equals(((TextView) activity.findViewById(R.id.cover_header_title)).getText().toString())));
        // Opening a remote guide switches the app's current account to the linked library's e-mail
        // and to library id 3.
        assertEquals("learner@partner.test", KnowledgeApp.getInstance(activity).getAccountEmail());
        assertEquals(3, KnowledgeApp.getInstance(activity).getLibId());
    }

    @Test
    public void aboutDialogShowsTheCoverTitleAndTwoColumns() throws Exception {
        // guide 101 was the last one viewed
        KnowledgeApp.getInstance(RuntimeEnvironment.getApplication()).setGuide(101, "Workshop Safety", "");
        // Clearing the singletons after setGuide makes the launch start from the stored guide, so
        // the resume panel opens 101.
        clearSingletons();
        final MainGuideActivity activity = launchLibrary();
        settle(500);
        activity.findViewById(R.id.library_resume_last_guide_container).performClick();
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof HomeFragment));
        // Called directly with a null View instead of through a menu item.
        activity.showAboutThisApp(null);
        // The columns fill in after the dialog opens; they are complete once the
        // cover_cols_loading indicator is GONE, and the dialog is then looked up again by that id.
        assertTrue(settleUntil(() -> dialogWith(R.id.cover_cols_loading).findViewById(R.id.cover_cols_loading).getVisibility() == View.GONE));
        Dialog about = dialogWith(R.id.cover_cols_loading);
        assertEquals("Workshop Safety", text(about, R.id.cover_header_title));
        assertEquals(View.VISIBLE, about.findViewById(R.id.cover_col1).getVisibility());
        assertEquals("About this guide", text(about, R.id.cover_col1_title));
        // trim allows for whitespace around the rendered paragraph.
        assertEquals("Six short lessons on staying safe in the workshop.", text(about, R.id.cover_col1_content).trim());
        assertEquals(View.VISIBLE, about.findViewById(R.id.cover_col2).getVisibility());
        assertEquals("About the author", text(about, R.id.cover_col2_title));
        final TextView author = (TextView) about.findViewById(R.id.cover_col2_content);
        assertTrue(author.getText().toString().contains("Dana Reyes has run training workshops for twenty years."));
        // the html's image is loaded from the server and takes its size in the text
        assertTrue(settleUntil(() -> ((Spanned) author.getText()).getSpans(0, author.length(), ImageSpan.class)[0].getDrawable().getBounds().width() > 0));
    }

    @Test
    public void aGuideOutsideTheLibraryShowsTheAccessFailedDialog() {
        // The QR extra names guide 104 as a string; the default account cannot open it, so the
        // launch shows the access-failed dialog instead of the guide.
        Intent qr = new Intent(RuntimeEnvironment.getApplication(), MainGuideActivity.class)
                .putExtra(KnowledgeApp.EXTRA_QR_BOOK_ID, "104");
        final MainGuideActivity activity = launch(qr);
        // The null check keeps findViewById from being called before any dialog has been shown.
        assertTrue(settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.access_dialog_content_title) != null));
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your account does not have access to this content.", text(denied, R.id.access_dialog_error_message));
        assertEquals("Forklift Operation", text(denied, R.id.access_dialog_content_title));
        // For this guide the store section and the ask-the-administrator section are shown
        // together.
        assertEquals(View.VISIBLE, denied.findViewById(R.id.access_dialog_play_store_container).getVisibility());
        assertEquals("Find Forklift Operation on Google Play", text(denied, R.id.access_dialog_play_store_title));
        assertEquals(View.VISIBLE, denied.findViewById(R.id.access_dialog_enterprise_container).getVisibility());
        assertEquals("Ask the administrator of Demo Library for access.", text(denied, R.id.access_dialog_enterprise_text));
        assertEquals(View.VISIBLE, denied.findViewById(R.id.access_dialog_content_image).getVisibility());

        // The neutral button leaves the dialog for the library, which loads its three guides
        // again.
        denied.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof LibraryFragment && grid(activity).getCount() == 3));
    }

    @Test
    public void theCrashHandlerShowsTheErrorDialogWithItsStackTrace() {
        final MainGuideActivity activity = launchLibrary();
        // Calls the installed default handler directly on the test thread, as an uncaught
        // exception would, so its toast and dialog are checked without settling.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals("rGuide has crashed.", ShadowToast.getTextOfLatestToast());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("rGuide has crashed.", text(error, R.id.error_title));
        assertEquals("boom", text(error, R.id.short_error_message));
        assertEquals(View.VISIBLE, error.findViewById(R.id.error_stacktrace_container).getVisibility());
        assertTrue(text(error, R.id.error_stacktrace).startsWith("java.lang.IllegalStateException: boom"));
        // The handler finishes the activity right away, but the process is killed only when the
        // error dialog's neutral button is pressed.
        assertTrue(activity.isFinishing());

        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void thirdPartyLauncherOpensItsUrlTheLibraryAndTheScanner() {
        final MainGuideActivity activity = launchLibrary();
        // Replaces the library with the launcher screen, whose buttons are then found by their
        // text under frame_container.
        activity.loadThirdPartyLauncher();
        settle(600);
        assertEquals("Knowledge Launcher", activity.getActionBar().getTitle());

        click(activity.findViewById(R.id.frame_container), "Open Website");
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The website comes from the third_party_launcher_url string resource.
        assertEquals(activity.getString(R.string.third_party_launcher_url), site.getDataString());

        click(activity.findViewById(R.id.frame_container), "Scan QR Code");
        // Scan QR Code starts the bundled reader through an explicit component.
        assertEquals(BundledQRCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(activity.findViewById(R.id.frame_container), "Library");
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof LibraryFragment && grid(activity).getCount() == 3));
    }

    /** Opens the library menu through the action bar item, as a person does. */
    private static Dialog openLibraryMenu(MainGuideActivity activity) {
        // Fails if the menu item is missing; the buttons-container check confirms the latest
        // dialog is the library menu and not an earlier dialog.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_library_menu, 0));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu.findViewById(R.id.custom_library_menu_dialog_buttons_container));
        return menu;
    }

    /** Clicks the view under root that shows the given text. */
    private static void click(View root, String text) {
        // Fails with the searched text as its message when no view shows it. It also fails when
        // the view has no click listener, because performClick then returns false.
        View view = find(root, text);
        assertNotNull(text, view);
        assertTrue(view.performClick());
    }

    /**
     * Searches depth first in child order and returns the first TextView whose text equals the
     * string exactly, or null if none does. Buttons are TextViews, so they match too, and
     * contentEquals compares spanned text without converting it to a String.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // Expects the id to exist in the dialog as a TextView; otherwise the cast or the call
        // throws and the test fails.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Fills the link dialog and presses its Link Libraries button. */
    private static void submitLink(String site, String email, String password) {
        // Works on the latest alert dialog, so it must be called while the link form is the newest
        // alert; after a failed submit the same form still is, which the error checks show.
        AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) link.findViewById(R.id.composite_library_site)).setText(site);
        ((TextView) link.findViewById(R.id.composite_library_email)).setText(email);
        ((TextView) link.findViewById(R.id.composite_library_password)).setText(password);
        link.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aScreenOpenedOverTheLibraryReturnsToItAndOnlyLeavingEndsTheApp() {
        final MainGuideActivity activity = launchLibrary();
        settle(600);
        // the QR reader, a share chooser or a call covers the library
        controller.pause().stop();
        // Pausing and stopping for a covering screen does not end the process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Restarting brings back the same activity, with the library and its three guides still
        // shown.
        controller.restart().start().resume();
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof LibraryFragment && grid(activity).getCount() == 3));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // leaving the app for good still ends it
        activity.finish();
        controller.pause();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theCrashHandlerReportsACrashOnAnotherThread() throws Exception {
        final MainGuideActivity activity = launchLibrary();
        // The thread has no handler of its own, so the default uncaught handler runs on the
        // worker. join waits for the worker to end, and settle then runs the main-looper work
        // before the toast and dialog are checked.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        worker.join();
        settle(100);
        assertEquals("rGuide has crashed.", ShadowToast.getTextOfLatestToast());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("rGuide has crashed.", text(error, R.id.error_title));
        assertEquals("boom", text(error, R.id.short_error_message));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRemoteAccountIsFetchedForThePrefixAskedForAndAgainAfterAFailedPrefetch() throws Exception {
        final MainGuideActivity activity = launch(null);
        KnowledgeApp app = KnowledgeApp.getInstance(activity);
        // the current guide is of another remote library
        app.setGuide(0, "", "", "elsewhere", "learner@partner.test");
        // Although the current guide is from "elsewhere", asking for "partner" returns partner's
        // e-mail, key and library id 3, so the lookup follows the prefix passed in.
        assertEquals("learner@partner.test", app.getAccountEmail("partner"));
        assertEquals("key-partner-3", app.getAccountAuth("partner"));
        assertEquals(3, app.getLibId("partner"));

        // the server cannot be reached while the library prefetches a guide's account
        clearSingletons();
        app = KnowledgeApp.getInstance(activity);
        Guide remote = new Guide().withId(301).withTitle("Partner Onboarding")
                .withRemoteLibUrlPrefix("partner").withRemoteUsername("learner@partner.test");
        // The server is down during prefetchRemoteAuth, so the prefetch fails. Once the server is
        // back on the same port, setGuide for 301 must still resolve the partner account, so the
        // failed prefetch does not stand in the way of a later fetch.
        server.stop();
        app.prefetchRemoteAuth(remote, true);
        settle(300);
        server = ContentServer.start(PORT);
        app.setGuide(301, "Partner Onboarding", "", "partner", "learner@partner.test");
        assertEquals("learner@partner.test", app.getAccountEmail());
        assertEquals("key-partner-3", app.getAccountAuth());
        assertEquals(3, app.getLibId());
    }

    @Test
    public void aLibraryLeftBeforeItsReplyOrItsResumePanelLeavesTheNextScreenWorking() throws Exception {
        final MainGuideActivity activity = launchLibrary();
        // left before the server's reply (no cache)
        activity.loadLibrary(false);
        // executePendingTransactions makes the fragment swap happen now rather than on a later
        // looper pass, so the replacement is in place before any reply is handled.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.loadSearchLibraryFragmentForQuery("workshop");
        activity.getSupportFragmentManager().executePendingTransactions();
        settle(2000);
        assertTrue(activity.getActiveFragment() instanceof SearchLibraryFragment);

        // left after the cached library showed, before the resume panel's delayed check
        activity.loadLibrary();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Idles the main looper in a wall-clock loop of at most five seconds until the grid fills,
        // instead of using settle. This leaves the resume panel's delayed check still pending when
        // search replaces the library.
        long end = System.currentTimeMillis() + 5000;
        while (grid(activity).getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(3, grid(activity).getCount());
        activity.loadSearchLibraryFragmentForQuery("workshop");
        activity.getSupportFragmentManager().executePendingTransactions();
        settle(2000);
        assertTrue(activity.getActiveFragment() instanceof SearchLibraryFragment);
    }

    @Test
    public void guidesSharingATitleOnTwoShelvesAreBothListedAndFound() {
        // Two shelves each hold a guide titled Basics with different ids: lookup by id must return
        // 102, and the combined shelf must list both even though their titles match.
        Library library = new Library()
                .addShelf(new Shelf().withName("Safety").addGuide(new Guide().withId(101).withTitle("Basics")))
                .addShelf(new Shelf().withName("Machines").addGuide(new Guide().withId(102).withTitle("Basics")));
        assertEquals(102, library.findGuideById(102).getId());
        assertEquals(2, library.getGuidesByShelfName("All Knowledge").size());
    }

    @Test
    public void linkingARemoteLibraryWithNoSitesToSuggestStillOpensTheForm() throws Exception {
        // Restarts the server with its bundled data changed so that no entry carries the
        // sitePrefix key. The stream is read whole, decoded as UTF-8 and closed by
        // try-with-resources, and the form must still open with no suggestions.
        server.stop();
        String data;
        try (InputStream in = ContentServer.class.getResourceAsStream("/contentserver/content-server.json")) {
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"sitePrefix\"", "\"noSitePrefix\"");
        }
        server = ContentServer.start(PORT, data);
        final MainGuideActivity activity = launchLibrary();
        settle(600);
        click(openLibraryMenu(activity).getWindow().getDecorView(), "Link Additional Libraries");
        final AutoCompleteTextView site = (AutoCompleteTextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.composite_library_site);
        assertTrue(settleUntil(() -> site.getAdapter() != null));
        assertEquals(0, site.getAdapter().getCount());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void viewOnDesktopOrTheAccessCheckWithTheServerUnreachableEndTheWait() {
        final MainGuideActivity activity = launchLibrary();
        settle(600);
        Dialog menu = openLibraryMenu(activity);
        // The server is stopped after the menu opens, so the short-link request fails; the
        // progress dialog shown while waiting must then hide, and no short_url dialog may appear.
        server.stop();
        click(menu.getWindow().getDecorView(), "View on Desktop");
        ProgressDialog found = null;
        // Keeps the last ProgressDialog among all shown dialogs, since the library menu is among
        // them too.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                found = (ProgressDialog) d;
            }
        }
        final ProgressDialog wait = found;
        assertNotNull(wait);
        assertEquals(View.VISIBLE, wait.getWindow().getDecorView().getVisibility());
        // Whether the wait has ended is judged by the decor view's visibility.
        assertTrue(settleUntil(() -> wait.getWindow().getDecorView().getVisibility() != View.VISIBLE));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.short_url) == null);

        // the access check of a guide that failed to load fails too, and says so
        new AccessFailedDialogHelper(activity).show(102);
        assertTrue(settleUntil(() -> dialogWith(R.id.error_title) != null));
        assertEquals("Failed to process error", text(dialogWith(R.id.error_title), R.id.error_title));
    }
}
