/*
 * Opens guides from the library, as a person taps a row, and checks what the guide screens show
 * and do: the home's cover and buttons, the drawer's page, bookmark and index tabs, the video page
 * with bookmarks, captions, text, files and view posting, resuming, and the guide menu's settings
 * and tutorials. openGuide and awaitHome decide when a new guide home is ready by waiting for a
 * new HomeFragment whose cover shows, and assertPage waits for a VideoPlayerFragment with the
 * expected action-bar title. prepare() hands a prepared MediaPlayer to the page's VideoView, and
 * tests that need playback events depend on it. views() and serve() read and change the content
 * server's data so the tests can check what the app posted or how it reacts to given data.
 */
package com.solvoto.paid_retrieve_prod_2743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TutorialVideoPopup;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvoto.paid_retrieve_prod_2743.captions.Captions;
import com.solvoto.paid_retrieve_prod_2743.captions.CaptionsHelper;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.HomeFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.SearchGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.VideoPlayerFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.library.LibraryFragment;
import com.solvoto.paid_retrieve_prod_2743.helper.IOUtil;
import com.solvoto.paid_retrieve_prod_2743.model.Guide;
import com.solvoto.paid_retrieve_prod_2743.model.NavDrawerItem;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManager;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;

import contentserver.ContentServer;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractVideoPlayerFragment;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The guide jobs, each started from the library as a person opens a guide: the guide home, the
 * drawer, the video page and the guide menu, with their tutorials.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest extends AppTestSupport {

    /**
     * Media files on the content server are named by page or tutorial and width: the 640 files are
     * standard quality and the 800 files are HD, as the quality tests show.
     */
    private static final String MEDIA = "http://127.0.0.1:8089/guide/media/";

    /**
     * The same shared preferences manager the app reads, so the tests can seed and check the app's
     * stored settings.
     */
    private final PreferencesManager<RetrievePref> prefs = PreferencesManagerFactory.getSharedInstance();

    @Test
    public void homeShowsTheCoverTheStartBlockAndTheButtons() {
        MainGuideActivity activity = openGuide(101);

        assertEquals("Workshop Safety", text(activity, R.id.cover_header_title));
        assertEquals("Working safely every day", text(activity, R.id.cover_header_subtitle));
        assertEquals("with Dana Reyes", text(activity, R.id.cover_header_author));
        GradientDrawable header = (GradientDrawable) activity.findViewById(R.id.cover_header_layout).getBackground();
        // The header's solid fill comes from the guide data, given here as an opaque ARGB value.
        assertEquals(0xFF3366CC, header.getColor().getDefaultColor());
        // Guide 101 has a text header, so its cover graphic is hidden; guide 102 shows the
        // opposite case.
        assertEquals(View.GONE, activity.findViewById(R.id.cover_graphic).getVisibility());

        assertShown(activity, R.id.button_get_started);
        // The start block names the guide's first page after "with".
        assertEquals("with Welcome to the workshop", text(activity, R.id.get_started_text));
        assertEquals(View.GONE, activity.findViewById(R.id.button_resume).getVisibility());
        assertShown(activity, R.id.button_assessment);
        assertEquals("Certification", text(activity, R.id.assessment_type_title));
        assertEquals("Workshop Safety Certification", text(activity, R.id.assessment_title));
        assertShown(activity, R.id.button_related_content);

        activity.findViewById(R.id.button_get_started).performClick();
        assertPage(activity, "Welcome to the workshop");
    }

    @Test
    public void homeShowsTheLogoInsteadOfTheTextHeader() {
        MainGuideActivity activity = openGuide(102);

        assertShown(activity, R.id.cover_graphic);
        assertEquals(View.GONE, activity.findViewById(R.id.cover_header_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cover_header_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cover_header_logo_knowledge_app).getVisibility());
        // The cover graphic loads in the background, so only its eventual drawable is waited for.
        assertTrue(settleUntil(() -> ((ImageView) activity.findViewById(R.id.cover_graphic)).getDrawable() != null));
    }

    @Test
    public void firstRunTutorialPlaysOnceAndItsCloseButtonEndsIt() {
        MainGuideActivity activity = openGuide(101);

        TutorialVideoPopup tutorial = tutorial();
        assertTrue(tutorial.isShowing());
        assertEquals("How to use this guide", ((TextView) tutorial.findViewById(R.id.video_dialog_title)).getText().toString());
        assertTrue(tutorial.getMediaPlayer().isPlaying());
        // The tutorial plays the standard-quality tutorial file, since HD is off by default.
        assertEquals(DataSource.toDataSource(MEDIA + "tutorial-640.mp4"), shadowOf(tutorial.getMediaPlayer()).getDataSource());
        // The seen flag is stored as soon as the tutorial shows, before it is closed.
        assertTrue(prefs.getBoolean(RetrievePref.HAS_SEEN_HOME_TUTORIAL, activity));

        tutorial.findViewById(R.id.end_button).performClick();
        assertFalse(tutorial.isShowing());
        assertFalse(tutorial.getMediaPlayer().isPlaying());

        // Back on the guide home from the drawer's cover row: no second tutorial
        goHome(activity);
        // Counts every tutorial popup shown in the test, not only the open ones; one means going
        // home again did not show another.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TutorialVideoPopup).count());
    }

    @Test
    public void guideWithNoPagesOffersToStartButStaysHome() {
        MainGuideActivity activity = openGuide(103);

        assertEquals("Welding Preview", text(activity, R.id.cover_header_title));
        // The only row is the cover header, because guide 103 has no pages.
        assertEquals(1, activity.getPagesListView().getCount());
        assertShown(activity, R.id.button_get_started);
        // With no first page, the start block has no page title to show.
        assertEquals("", text(activity, R.id.get_started_text));
        assertEquals(View.GONE, activity.findViewById(R.id.button_related_content).getVisibility());

        // Its content index is the empty list, which leaves the index tab empty
        activity.findViewById(R.id.drawer_button_for_index).performClick();
        settle(2500);
        // An empty content index sets no adapter, so the index list stays without one even after a
        // long wait.
        assertNull(((ListView) activity.findViewById(R.id.list_drawer_index_listview)).getAdapter());
        // Switches back to the pages tab so the home's buttons are reachable again.
        activity.findViewById(R.id.drawer_button_for_pages).performClick();

        // With no first page, Get Started loads the guide again
        Object home = activity.getActiveFragment();
        activity.findViewById(R.id.button_get_started).performClick();
        awaitHome(activity, home);
        // Reloading the guide from the start leaves the last viewed page at 0.
        assertEquals(0, KnowledgeApp.getInstance(activity).getLastPageViewedForCurrentGuide());
    }

    @Test
    public void drawerListsPagesWithBookmarksOpensAndMarksThem() {
        MainGuideActivity activity = openGuide(101);

        ListView pages = activity.getPagesListView();
        // Row 0 is the cover header, row 4 a page, row 6 one of that page's bookmarks, and row 17
        // the related-knowledge entry.
        assertEquals(NavDrawerItem.ItemType.COVER_HEADER, item(pages, 0).getItemType());
        assertEquals("Protective equipment", item(pages, 4).getTitle());
        assertEquals(NavDrawerItem.ItemType.VIDEO_BOOKMARK, item(pages, 6).getItemType());
        assertEquals("Gloves", item(pages, 6).getTitle());
        assertEquals("Related Knowledge", item(pages, 17).getTitle());

        // The bookmark opens its page at its second and marks the page it belongs to
        clickDrawerRow(activity, 6);
        assertPage(activity, "Protective equipment");
        // The Gloves bookmark sits at 00:30, so the video starts 30000 ms in.
        assertEquals(30000, videoView(activity).getCurrentPosition());
        // Selection marks the bookmark's parent page row, not the bookmark row itself.
        assertTrue(item(pages, 4).isSelected());
        assertFalse(item(pages, 6).isSelected());
        // getView builds a fresh row for position 4, so the selected marker shows what the adapter
        // draws now.
        assertEquals(View.VISIBLE, pages.getAdapter().getView(4, null, pages).findViewById(R.id.list_item_selected).getVisibility());
    }

    @Test
    public void indexTabListsTheWordsButNotTheBlacklistAndSearchesAWord() {
        MainGuideActivity activity = openGuide(101);

        activity.findViewById(R.id.drawer_button_for_index).performClick();
        ListView index = (ListView) activity.findViewById(R.id.list_drawer_index_listview);
        // The index loads in the background, so the test waits for a non-empty adapter before
        // reading it.
        assertTrue(settleUntil(() -> index.getAdapter() != null && index.getAdapter().getCount() > 0));
        assertEquals(View.VISIBLE, index.getVisibility());
        assertEquals(View.GONE, activity.getPagesListView().getVisibility());
        boolean goggles = false;
        for (int i = 0; i < index.getAdapter().getCount(); i++) {
            String word = ((NavDrawerItem) index.getAdapter().getItem(i)).getTitle();
            // "the" and "your" are words that the index filters out; each word is printed if the
            // check fails.
            assertFalse(word, word.equals("the") || word.equals("your"));
            // Any row matching "goggles" counts; the loop keeps going so that every word is
            // checked against the filtered words.
            goggles |= word.equals("goggles");
        }
        assertTrue(goggles);

        int position = 0;
        while (!"goggles".equals(((NavDrawerItem) index.getAdapter().getItem(position)).getTitle())) {
            position++;
        }
        // The row view comes from the adapter, and both position and id are the position.
        index.performItemClick(index.getAdapter().getView(position, null, index), position, position);
        settle(500);
        assertTrue(activity.getActiveFragment() instanceof SearchGuideFragment);
        // Leaving the index for search switches the drawer back to its pages list.
        assertEquals(View.VISIBLE, activity.getPagesListView().getVisibility());

        // Its one result opens its page
        ListView results = (ListView) activity.findViewById(android.R.id.list);
        int first = 0;
        // Skips leading rows that are not results, such as headers, to reach the first
        // SearchResult.
        while (!(results.getItemAtPosition(first) instanceof SearchResult)) {
            first++;
        }
        assertEquals("Protective equipment", ((SearchResult) results.getItemAtPosition(first)).getTitle());
        // The result row reacts to its own click rather than to the list's item click, so the view
        // is clicked directly.
        results.getAdapter().getView(first, null, results).performClick();
        assertPage(activity, "Protective equipment");
    }

    @Test
    public void backFromAPageReturnsToTheGuideHomeAndFromThereToTheLibrary() {
        MainGuideActivity activity = openGuide(101);
        Object home = activity.getActiveFragment();
        clickDrawerRow(activity, 4);
        assertPage(activity, "Protective equipment");

        activity.onBackPressed();
        settle(300);
        // Back from a page returns to the same HomeFragment instance, not a rebuilt one.
        assertSame(home, activity.getActiveFragment());
        assertShown(activity, R.id.cover_layout);
        assertEquals("Workshop Safety", text(activity, R.id.cover_header_title));
        activity.onBackPressed();
        // A second Back leaves the guide for the library, which loads in the background.
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof LibraryFragment));
    }

    @Test
    public void videoPagePlaysSdWithItsBookmarksTextAndImage() {
        MainGuideActivity activity = openGuide(101);
        clickDrawerRow(activity, 4);
        assertPage(activity, "Protective equipment");

        VideoView video = videoView(activity);
        // Standard quality by default: the 640 file for page 1012.
        assertEquals(MEDIA + "p1012-640.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());

        // The bookmarks seek when tapped
        ListView bookmarks = (ListView) activity.findViewById(R.id.page_bookmarks);
        // Four bookmarks, with "Beginning" at row 0 and Gloves at row 2.
        assertEquals(4, bookmarks.getAdapter().getCount());
        assertEquals("Beginning", ((TextView) bookmarks.getAdapter().getView(0, null, bookmarks).findViewById(R.id.video_bookmark_label)).getText().toString());
        View gloves = bookmarks.getAdapter().getView(2, null, bookmarks);
        assertEquals("Gloves", ((TextView) gloves.findViewById(R.id.video_bookmark_label)).getText().toString());
        // Bookmark times are shown as minutes and seconds, so 30 seconds reads 00:30.
        assertEquals("00:30", ((TextView) gloves.findViewById(R.id.video_bookmark_time)).getText().toString());
        bookmarks.performItemClick(gloves, 2, 2);
        // A tap on the bookmark seeks the page's video to 30000 ms and marks that row as current.
        assertEquals(30000, video.getCurrentPosition());
        assertEquals(View.VISIBLE, gloves.findViewById(R.id.video_bookmark_current).getVisibility());

        // The page text starts expanded with its image loaded, and collapses to one line
        TextView expanded = (TextView) activity.findViewById(R.id.page_text_for_expanded);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        ImageSpan image = ((Spanned) expanded.getText()).getSpans(0, expanded.length(), ImageSpan.class)[0];
        // The page text's image is served from the content server, and its source URL is kept on
        // the span.
        assertEquals("http://127.0.0.1:8089/guide/images/3366CC.png", image.getSource());
        // The span's drawable takes the loaded image's size once the download finishes; a width of
        // 16 shows the image arrived.
        assertTrue(settleUntil(() -> image.getDrawable().getBounds().width() == 16));
        activity.findViewById(R.id.page_text_touch_tip).performClick();
        assertEquals(View.GONE, expanded.getVisibility());
        // This page has no files, so the download container stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.file_download_container).getVisibility());
        assertEquals("Wear goggles, gloves and ear protection whenever a machine runs in the workshop.",
                text(activity, R.id.page_text_for_collapsed));
        activity.findViewById(R.id.page_text_touch_tip).performClick();
        assertEquals(View.VISIBLE, expanded.getVisibility());
    }

    @Test
    public void pageWithoutMediaShowsTextAndDownloadsItsFiles() throws Exception {
        MainGuideActivity activity = openGuide(101);
        // Row 11 is the Daily checklist page, which has text and files but no video.
        clickDrawerRow(activity, 11);
        assertPage(activity, "Daily checklist");

        assertEquals(View.GONE, activity.findViewById(R.id.page_video_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.page_text_touch_tip).getVisibility());
        // A page without media never sets a URI on its VideoView.
        assertNull(shadowOf(videoView(activity)).getVideoURIString());
        assertTrue(text(activity, R.id.page_text_for_expanded).startsWith("Before work: check the floor"));
        LinearLayout downloads = (LinearLayout) activity.findViewById(R.id.file_download_container);
        assertEquals(View.VISIBLE, downloads.getVisibility());
        // The container's first child is not a file row, so the file is the second child.
        assertEquals(2, downloads.getChildCount());
        View row = downloads.getChildAt(1);
        // The size of the file is shown in kilobytes with one decimal.
        assertEquals("Emergency numbers (0.1 KB)", ((TextView) row.findViewById(R.id.download_file_text)).getText().toString());

        // The menu button offers to download or to view on the desktop
        row.findViewById(R.id.download_file_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Download File", popup.getMenu().getItem(0).getTitle());
        assertEquals("View in Desktop Browser", popup.getMenu().getItem(1).getTitle());

        // Tapping the name hands the file to the DownloadManager, then offers to open it
        row.findViewById(R.id.download_file_text).performClick();
        ShadowDownloadManager downloadManager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloadManager.getRequestCount());
        DownloadManager.Request request = null;
        // Request ids are searched from 0 rather than assumed, and the loop stops at the first
        // request found.
        for (long id = 0; request == null; id++) {
            request = downloadManager.getRequest(id);
        }
        assertEquals("http://127.0.0.1:8089/guide/files/1014/1/Emergency-numbers.txt", shadowOf(request).getUri().toString());
        assertEquals("Emergency numbers (0.1 KB)", shadowOf(request).getTitle().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The open prompt appears only after the app's polling sees the successful status, so the
        // test waits for it.
        assertTrue(settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Would you like to open the file?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file goes into the Download directory under its server name, and a .txt file is
        // opened as text/plain.
        assertTrue(view.getData().toString().endsWith("/Download/Emergency-numbers.txt"));
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void playbackShowsControllerAndCaptionsPostsViewsAndPlaysTheNextPage() throws Exception {
        MainGuideActivity activity = openGuide(101);
        // Setting the caption language before the page opens makes the page load Spanish captions.
        new CaptionsHelper(null, activity).setCaptionLanguage(Captions.SPANISH);
        clickDrawerRow(activity, 1);
        assertPage(activity, "Welcome to the workshop");
        // Captions, the controller time and view posting all need a prepared player, which
        // Robolectric's VideoView never produces by itself.
        MediaPlayer player = prepare(activity);

        // Captions in the chosen language follow the player
        assertTrue(settleUntil(() -> text(activity, R.id.page_caption_text).equals("Bienvenido a la guía de seguridad del taller.")));
        assertShown(activity, R.id.page_captions_container);

        // A touch on the video shows the controller over the captions; its pause button pauses
        videoView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle(100);
        assertShown(activity, R.id.next);
        // The controller shows the video's 60000 ms duration as 01:00.
        assertEquals("01:00", text(activity, R.id.time));
        // The captions are hidden while the controller is over them.
        assertEquals(View.GONE, activity.findViewById(R.id.page_captions_container).getVisibility());
        activity.findViewById(R.id.pause).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.pause).performClick();
        assertTrue(player.isPlaying());

        // Eleven seconds of moving playback post ten views for the guide
        int before = views(activity);
        for (int i = 0; i < 11; i++) {
            videoView(activity).seekTo(videoView(activity).getCurrentPosition() + 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // Eleven rounds post ten views, so the count is checked against exactly ten more than
        // before.
        assertTrue(settleUntil(() -> views(activity) == before + 10));

        // The end of the video plays the next page only when autoplay is on
        shadowOf(player).invokeCompletionListener();
        settle(300);
        assertEquals("Welcome to the workshop", String.valueOf(activity.getActionBar().getTitle()));
        prefs.put(RetrievePref.AUTOPLAY_NEXT_PAGE, true, activity);
        shadowOf(player).invokeCompletionListener();
        // With autoplay on, completion opens the next page, row 4's Protective equipment.
        assertPage(activity, "Protective equipment");
    }

    @Test
    public void viewsRunningOutOpenTheStorePageAndStopPosting() throws Exception {
        // Seeds account 0's views for guide 102 with 1195 in the data the content server restarts
        // with.
        serve(data -> data.getJSONArray("accounts").getJSONObject(0).getJSONObject("views").put("102", 1195));
        // Stored again so the app, launched next, uses the account that serve() changed.
        useAccount("reader@main.test", "key-reader-1", 11);
        MainGuideActivity activity = openGuide(102);
        clickDrawerRow(activity, 1);
        assertPage(activity, "Meet the lathe");
        prepare(activity);

        for (int i = 0; i < 22; i++) {
            videoView(activity).seekTo(videoView(activity).getCurrentPosition() + 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // The short settle after each second lets the background view posts and their replies
            // run.
            settle(20);
        }
        // Running out of views starts a view intent for guide 102's store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://127.0.0.1:8089/guide/store/102", store.getDataString());
        // 1195 plus ten gives 1205: posting stopped there although 22 seconds were played.
        assertEquals(1205, views(activity));
    }

    @Test
    public void pageAndSecondAreKeptAndTheHomeOffersToResume() {
        MainGuideActivity activity = openGuide(101);
        clickDrawerRow(activity, 6);
        assertPage(activity, "Protective equipment");
        // The page's video position is kept when leaving the page.
        videoView(activity).seekTo(45000);

        goHome(activity);
        assertShown(activity, R.id.button_resume);
        assertEquals(View.GONE, activity.findViewById(R.id.button_get_started).getVisibility());
        assertEquals("Protective equipment", text(activity, R.id.resume_page));
        // The resume text names the Gloves bookmark and the kept 45 seconds; it fills in after the
        // home loads, so it is waited for.
        assertTrue(settleUntil(() -> "Gloves (00:45)".equals(text(activity, R.id.resume_bookmark_time))));

        activity.findViewById(R.id.button_resume).performClick();
        assertPage(activity, "Protective equipment");
        // Resume reopens the kept page at the kept 45000 ms.
        assertEquals(45000, videoView(activity).getCurrentPosition());
    }

    @Test
    public void resumePageMissingFromTheGuideFallsBackToStart() throws Exception {
        Context context = application();
        // Both preferences are JSON objects keyed by guide id; page 9999 is not in guide 101.
        prefs.put(RetrievePref.LAST_PAGE_VIEWED_JSON, "{\"101\":\"9999\"}", context);
        prefs.put(RetrievePref.LAST_TIME_VIEWED_JSON, "{\"101\":\"12\"}", context);
        MainGuideActivity activity = openGuide(101);

        assertShown(activity, R.id.button_get_started);
        assertEquals(View.GONE, activity.findViewById(R.id.button_resume).getVisibility());
        // A resume page missing from the guide resets both stored values for guide 101 to "0", and
        // the home offers Get Started.
        assertEquals("0", new JSONObject(prefs.getString(RetrievePref.LAST_PAGE_VIEWED_JSON, activity)).getString("101"));
        assertEquals("0", new JSONObject(prefs.getString(RetrievePref.LAST_TIME_VIEWED_JSON, activity)).getString("101"));
    }

    @Test
    public void guideMenuSetsCaptionsQualityAndAutoplayAndResetsTutorials() {
        MainGuideActivity activity = openGuide(101);
        clickDrawerRow(activity, 1);
        assertPage(activity, "Welcome to the workshop");
        assertEquals(MEDIA + "p1011-640.mp4", shadowOf(videoView(activity)).getVideoURIString());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // The settings item opens the guide menu dialog.
        menu.performIdentifierAction(R.id.action_settings, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spinner captions = (Spinner) dialog.findViewById(R.id.captions_spinner);
        assertEquals("Off", captions.getSelectedItem());
        // Position 4 of the captions spinner is German, as the stored language shows.
        captions.setSelection(4);
        settle(200);
        assertEquals(Captions.GERMAN, new CaptionsHelper(null, activity).getCurrentLanguage());

        // HD switches the playing video at once and is kept for the next page
        Switch quality = (Switch) dialog.findViewById(R.id.quality_switch);
        assertFalse(quality.isChecked());
        quality.performClick();
        assertTrue(prefs.getBoolean(RetrievePref.QUALITY_HD, activity));
        // Turning HD on swaps the playing page to its 800 file at once.
        assertEquals(MEDIA + "p1011-800.mp4", shadowOf(videoView(activity)).getVideoURIString());

        Switch autoplay = (Switch) dialog.findViewById(R.id.autoplay_switch);
        autoplay.performClick();
        assertTrue(prefs.getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, activity));
        autoplay.performClick();
        assertFalse(prefs.getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, activity));
        // The menu's buttons have no ids, so Close is found by its text.
        button(dialog, "Close").performClick();
        assertFalse(dialog.isShowing());

        // The video menu's checkable item shows the stored choice, and each click turns it over
        MenuItem checkable = menu.findItem(R.id.action_autoplay_next_page);
        // Autoplay is off here, so the clicks turn it on, off and on; before each click
        // onPrepareOptionsMenu sets the item's check from the stored value, which is the opposite
        // of the value the click will store.
        for (boolean on : new boolean[] {true, false, true}) {
            activity.onPrepareOptionsMenu(menu);
            assertEquals(!on, checkable.isChecked());
            menu.performIdentifierAction(R.id.action_autoplay_next_page, 0);
            assertEquals(on, prefs.getBoolean(RetrievePref.AUTOPLAY_NEXT_PAGE, activity));
        }

        clickDrawerRow(activity, 4);
        assertPage(activity, "Protective equipment");
        // The next page opens in HD because the stored choice holds.
        assertEquals(MEDIA + "p1012-800.mp4", shadowOf(videoView(activity)).getVideoURIString());

        // Reset tutorials closes the menu and plays the tutorial video again
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.action_settings, 0);
        Dialog again = ShadowDialog.getLatestDialog();
        // Kept so the tutorial after the reset can be told apart from the first one by identity.
        TutorialVideoPopup first = tutorial();
        button(again, "Reset Tutorials").performClick();
        assertFalse(again.isShowing());
        settle(500);
        TutorialVideoPopup tutorial = tutorial();
        // Reset Tutorials shows a new popup instance and plays it, rather than reopening the
        // first.
        assertTrue(tutorial != first && tutorial.isShowing());
        assertTrue(tutorial.getMediaPlayer().isPlaying());

        // Dismissing the video tutorial stores it as seen and plays the page
        videoView(activity).pause();
        activity.dismissVideoTutorial(activity.findViewById(R.id.video_tutorial_cover));
        assertEquals(View.GONE, activity.findViewById(R.id.video_tutorial_cover).getVisibility());
        assertTrue(prefs.getBoolean(RetrievePref.HAS_SEEN_VIDEO_TUTORIAL, activity));
        assertTrue(videoView(activity).isPlaying());
    }

    // Helpers

    /** Opens the guide from the library as a person does: a tap on its row. */
    private MainGuideActivity openGuide(int guideId) {
        MainGuideActivity activity = launch(null);
        ListView grid = (ListView) activity.findViewById(R.id.library_guides_grid);
        // The library list loads from the server, so the test waits for rows before searching
        // them.
        assertTrue(settleUntil(() -> grid.getCount() > 0));
        int position = 0;
        // Walks the rows until the id matches; an id missing from the library would run past the
        // last row.
        while (((Guide) grid.getItemAtPosition(position)).getId() != guideId) {
            position++;
        }
        // Passes a row built by the adapter, with the position as both position and id, as a real
        // tap does.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // No previous screen is given, so any guide home with its cover showing is accepted.
        awaitHome(activity, null);
        return activity;
    }

    /** Back to the guide home through the drawer's cover row. */
    private static void goHome(MainGuideActivity activity) {
        Object previous = activity.getActiveFragment();
        // Row 0 of the drawer is the cover header, which loads the guide home.
        clickDrawerRow(activity, 0);
        awaitHome(activity, previous);
    }

    /** Waits for a guide home other than the given screen to show its cover. */
    private static void awaitHome(MainGuideActivity activity, Object previous) {
        assertTrue(settleUntil(() -> {
            Object active = activity.getActiveFragment();
            // Only a HomeFragment with a view counts; other fragments give no root and keep the
            // wait going.
            View root = active instanceof HomeFragment ? ((HomeFragment) active).getView() : null;
            // Requiring a different fragment from the previous one ensures the home was rebuilt,
            // not merely left in place.
            return active != previous && root != null && root.findViewById(R.id.cover_layout).getVisibility() == View.VISIBLE;
        }));
        // The extra settle lets the home's background loads, such as resume details and tutorials,
        // finish before the test goes on.
        settle(300);
    }

    private static void clickDrawerRow(MainGuideActivity activity, int position) {
        ListView pages = activity.getPagesListView();
        pages.performItemClick(pages.getAdapter().getView(position, null, pages), position, position);
    }

    private static void assertPage(MainGuideActivity activity, String title) {
        // Both checks are needed: the fragment type shows a page is open, and the action-bar title
        // shows which one.
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof VideoPlayerFragment
                && title.equals(String.valueOf(activity.getActionBar().getTitle()))));
        settle(200);
    }

    /** Robolectric's VideoView never prepares its media: the test prepares a player and hands it over. */
    private static MediaPlayer prepare(MainGuideActivity activity) throws Exception {
        VideoView video = videoView(activity);
        // The shadow VideoView reports this duration, which the controller shows as 01:00.
        shadowOf(video).setDuration(60000);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(shadowOf(video).getVideoURIString());
        // A shadow MediaPlayer prepares only media it knows about, which the media info provider
        // set in startServer supplies: every source lasts a minute.
        player.prepare();
        // Calls the VideoView's own prepared listener with this player, which is what a real
        // prepare would do; the page then drives captions and posting from it.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        player.start();
        return player;
    }

    private static VideoView videoView(MainGuideActivity activity) {
        return (VideoView) activity.findViewById(R.id.page_videoview);
    }

    private static NavDrawerItem item(ListView list, int position) {
        return (NavDrawerItem) list.getItemAtPosition(position);
    }

    private static String text(MainGuideActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertShown(MainGuideActivity activity, int id) {
        // The view's resource entry name is the failure message, so a failed check names the view.
        assertEquals(activity.getResources().getResourceEntryName(id), View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    /** The tutorial popup shown last. */
    private static TutorialVideoPopup tutorial() {
        TutorialVideoPopup tutorial = null;
        // Shown dialogs are kept in the order they were shown, so the last match is the newest
        // popup; null if none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof TutorialVideoPopup) {
                tutorial = (TutorialVideoPopup) dialog;
            }
        }
        return tutorial;
    }

    /** The guide menu's buttons have no ids: they are found by their word. */
    private static View button(Dialog dialog, String word) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // Throws if no view carries the word, so a missing button fails the test at once.
        return found.get(0);
    }

    /** The views the stand-in holds for the current account and guide, asked without adding any. */
    private static int views(MainGuideActivity activity) throws Exception {
        KnowledgeApp app = KnowledgeApp.getInstance(activity);
        // views=0 returns the account's count for the current guide without adding to it; the
        // credentials come from the app's own state.
        URL url = new URL(String.format("http://127.0.0.1:%d/guide/EvmJson.spr?bookId=%d&views=0&email=%s&authKey=%s",
                PORT, app.getGuideId(), app.getAccountEmail(), app.getAccountAuth()));
        return new JSONObject(IOUtil.slurp(url.openStream())).getInt("views");
    }

    /** Restarts the stand-in on its port with its data changed as given. */
    private void serve(JsonChange change) throws Exception {
        JSONObject data;
        // Starts from the server's bundled data, so a change applies only to a copy of the usual
        // content.
        try (InputStream in = ContentServer.class.getResourceAsStream("/contentserver/content-server.json")) {
            data = new JSONObject(IOUtil.slurp(in));
        }
        change.apply(data);
        // The running server is stopped first so the new one can bind the same port the app uses.
        server.stop();
        server = ContentServer.start(PORT, data.toString());
    }

    private interface JsonChange {
        void apply(JSONObject data) throws Exception;
    }

    private static Context application() {
        return RuntimeEnvironment.getApplication();
    }

    // a file download that fails, or that the user removes, ends its polling thread
    @Test
    public void aFailedOrRemovedFileDownloadEndsItsPolling() {
        MainGuideActivity activity = openGuide(101);
        clickDrawerRow(activity, 11);
        assertPage(activity, "Daily checklist");
        View row = ((LinearLayout) activity.findViewById(R.id.file_download_container)).getChildAt(1);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // A failed download: the thread ends
        row.findViewById(R.id.download_file_text).performClick();
        // Finds the id of the first request, since request ids are not assumed.
        long failed = 0;
        while (shadowOf(manager).getRequest(failed) == null) {
            failed++;
        }
        shadowOf(shadowOf(manager).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        // The app's polling runs on a thread of its own, so its end is found from the live
        // threads' stacks.
        assertTrue(settleUntil(() -> !pollingDownload()));

        // A download removed from its notification: the thread ends without a crash
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Catches any uncaught exception on any thread, so a crash in the polling thread would be
        // recorded here.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        row.findViewById(R.id.download_file_text).performClick();
        // The next request's id is searched for from just after the failed one.
        long removed = failed + 1;
        while (shadowOf(manager).getRequest(removed) == null) {
            removed++;
        }
        // Removing the request leaves the polling nothing to query, and the thread still has to
        // end.
        manager.remove(removed);
        assertTrue(settleUntil(() -> !pollingDownload()));
        assertNull(crash.get());
    }

    /** Whether a thread other than the main one is running the file download's polling loop. */
    private static boolean pollingDownload() {
        // Every live thread except the main looper's thread is checked.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Looper.getMainLooper().getThread()) {
                continue;
            }
            for (StackTraceElement frame : entry.getValue()) {
                // Matches the run method of any nested or anonymous class of
                // AbstractVideoPlayerFragment, whose names begin with the outer name plus "$".
                if (frame.getClassName().startsWith(AbstractVideoPlayerFragment.class.getName() + "$")
                        && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    // The system rebuilds the page's fragment through its no-argument constructor and its
    // arguments, and the page loads again
    @Test
    public void aPageRebuiltByTheSystemLoadsAgain() {
        MainGuideActivity activity = openGuide(101);
        clickDrawerRow(activity, 6);
        assertPage(activity, "Protective equipment");

        Fragment page = (Fragment) activity.getActiveFragment();
        // Fragment.instantiate uses the no-argument constructor and the arguments of the page
        // showing now, as the system does when it rebuilds a fragment.
        activity.loadFragment(Fragment.instantiate(activity, VideoPlayerFragment.class.getName(), page.getArguments()));
        assertPage(activity, "Protective equipment");
        assertEquals(MEDIA + "p1012-640.mp4", shadowOf(videoView(activity)).getVideoURIString());
        KnowledgeApp app = KnowledgeApp.getInstance(activity);
        // The rebuilt page keeps page 1012 and the Gloves bookmark's 30 seconds as the last viewed
        // page and time.
        assertEquals(1012, app.getLastPageViewedForCurrentGuide());
        assertEquals(30, app.getLastTimeViewedForCurrentGuide());
    }

    // back on the tutorial popup stops and releases its player
    @Test
    public void backOnTheTutorialReleasesItsPlayer() {
        openGuide(101);
        TutorialVideoPopup tutorial = tutorial();
        MediaPlayer player = tutorial.getMediaPlayer();
        assertTrue(player.isPlaying());

        tutorial.onBackPressed();
        assertFalse(tutorial.isShowing());
        // Back on the popup releases its player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    // a closed tutorial stops relaying the screen out every 500 ms
    @Test
    public void aClosedTutorialStopsItsLayoutPoll() {
        MainGuideActivity activity = openGuide(101);
        TutorialVideoPopup tutorial = tutorial();
        // A full second of settling lets the layout poll run before the tutorial is closed.
        settle(1000);
        tutorial.findViewById(R.id.end_button).performClick();
        assertFalse(tutorial.isShowing());

        activity.getActionBar().hide();
        // 1500 ms covers three poll intervals after the action bar is hidden, and it is still
        // hidden at the end.
        settle(1500);
        assertFalse(activity.getActionBar().isShowing());
    }
}
