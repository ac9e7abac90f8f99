/*
 * Robolectric tests drive the main activity through guide, library, store and related-content
 * searches by acting on its views (search box, result rows, buttons, drawer items and dialogs),
 * then wait with settleUntil and settle for replies before asserting on the active fragment, list
 * contents and the app's current guide, page and time. Every test starts through
 * launchWithoutHomeTutorial, either directly or via openGuide, which also picks a guide from the
 * library grid. The private helpers read the screen: titles and row take SearchResult items from
 * android.R.id.list, position finds NavDrawerItem titles, and find walks a view tree for visible
 * text. submit waits only when the guide search screen is active, so library and store callers
 * follow it with awaitResults.
 */
package com.solvoto.paid_retrieve_prod_2743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.fragments.guide.HomeFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.SearchGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.guide.VideoPlayerFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.library.LibraryFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.library.SearchLibraryFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.store.RelatedContentFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.store.SearchRelatedContentFragment;
import com.solvoto.paid_retrieve_prod_2743.fragments.store.SearchStoreFragment;
import com.solvoto.paid_retrieve_prod_2743.model.Guide;
import com.solvoto.paid_retrieve_prod_2743.model.NavDrawerItem;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import com.solvoto.paid_retrieve_prod_2743.adapter.SearchLibraryResultListAdapter;
import com.solvoto.paid_retrieve_prod_2743.adapter.SearchRelatedContentResultListAdapter;
import com.solvoto.paid_retrieve_prod_2743.adapter.SearchResultListAdapter;

/**
 * Search in a guide (with bookmarks, transcripts and suggestions), library and store search with
 * their pages, and related content (list, detail, drawer items, its screen and its search), each
 * run from the start against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends AppTestSupport {

    @Test
    public void guideSearchShowsBookmarksAndABookmarkOpensItsPageAtItsSecond() {
        // Guide 101 is opened first so the search runs inside that guide and lands on the guide
        // search screen.
        final MainGuideActivity activity = openGuide(101);
        // Submitting from an open guide makes SearchGuideFragment active, so submit itself waits
        // for the results here.
        submit(activity, "gloves");
        assertEquals(SearchGuideFragment.class, activity.getActiveFragment().getClass());
        assertEquals("Search Results for: gloves", text(activity, R.id.search_results_query));
        assertEquals(Arrays.asList("Protective equipment"), titles(activity));
        // row builds a new view from the adapter rather than returning the one on screen, so the
        // click below reaches the adapter's listeners.
        View result = row(activity, "Protective equipment");
        // The bookmark time (00:30) is the same second that assertOpened checks below as 30.
        assertEquals("(00:30)", ((TextView) result.findViewById(R.id.search_result_bookmark_time)).getText().toString());
        assertTrue(activity.findViewById(R.id.search_entire_library).isShown());
        // The related-knowledge button appears only after a later reply, so its visibility is
        // awaited instead of asserted at once.
        assertTrue(settleUntil(() -> activity.findViewById(R.id.search_related_knowledge).isShown()));

        ((View) find(result, "Gloves").getParent()).performClick();
        // The bookmark must open guide 101 at page 1012, second 30, under the page title
        // "Protective equipment".
        assertOpened(activity, 101, 1012, 30, "Protective equipment");
    }

    @Test
    public void suggestionsOfferIndexWordsAndOneStartsASingleSearch() {
        final MainGuideActivity activity = openGuide(101);
        SearchView searchView = (SearchView) activity.findViewById(R.id.action_search);
        // The suggestions adapter is taken before typing so the wait below can poll the same
        // adapter.
        final CursorAdapter suggestions = searchView.getSuggestionsAdapter();
        searchView.setIconified(false);
        // Passing false only fills the query without submitting it, so suggestions load but no
        // search starts yet.
        searchView.setQuery("ext", false);
        // Exactly one index word starts with "ext" in this guide.
        assertTrue(settleUntil(() -> suggestions.getCount() == 1));
        // A null convertView makes the adapter inflate a fresh row; frame_container only serves as
        // its parent.
        View suggestion = suggestions.getView(0, null, (ViewGroup) activity.findViewById(R.id.frame_container));
        assertEquals("extinguishers", ((TextView) suggestion).getText().toString());
        // The back stack depth is recorded before the click so the assertion below can check that
        // exactly one entry was added.
        int stack = activity.getSupportFragmentManager().getBackStackEntryCount();

        suggestion.performClick();
        awaitResults(activity, SearchGuideFragment.class);
        assertEquals("Search Results for: extinguishers", text(activity, R.id.search_results_query));
        assertEquals(Arrays.asList("Fire safety"), titles(activity));
        // one search screen, so back leaves the results
        assertEquals(stack + 1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Another guide opened from the library has its own index and suggestions
        activity.loadLibrary();
        // Both conditions are needed: the library must be active and its grid must have listed all
        // three guides.
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof LibraryFragment
                && ((ListView) activity.findViewById(R.id.library_guides_grid)).getCount() == 3));
        final ListView grid = (ListView) activity.findViewById(R.id.library_guides_grid);
        // The first grid entry is the other guide; the waits below identify it by an index that
        // has "chuck" and lacks "extinguishers".
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        final ListView index = (ListView) activity.findViewById(R.id.list_drawer_index_listview);
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof HomeFragment && position(index, "chuck") >= 0));
        assertEquals(-1, position(index, "extinguishers"));
        // The search view and its suggestions adapter are looked up again after the guide change,
        // so the waits below read the adapter attached now.
        SearchView lathe = (SearchView) activity.findViewById(R.id.action_search);
        final CursorAdapter latheSuggestions = lathe.getSuggestionsAdapter();
        lathe.setIconified(false);
        lathe.setQuery("chu", false);
        // Only "chuck" starts with "chu" in this guide's index.
        assertTrue(settleUntil(() -> latheSuggestions.getCount() == 1));
        View chuck = latheSuggestions.getView(0, null, (ViewGroup) activity.findViewById(R.id.frame_container));
        assertEquals("chuck", ((TextView) chuck).getText().toString());
        chuck.performClick();
        awaitResults(activity, SearchGuideFragment.class);
        assertEquals(Arrays.asList("Setting up the workpiece"), titles(activity));
    }

    @Test
    public void transcriptSearchListsMatchingLinesAndOpensThePageAtALine() {
        final MainGuideActivity activity = openGuide(101);
        submit(activity, "extinguishers");
        // The transcript button inside the result row opens a dialog that dialogWith finds by its
        // loading view id.
        row(activity, "Fire safety").findViewById(R.id.search_transcript_button).performClick();
        // The dialog is looked up anew on every poll and counts as ready once its list holds both
        // matching lines.
        assertTrue(settleUntil(() -> ((ListView) dialogWith(R.id.search_transcript_loading).findViewById(android.R.id.list)).getCount() == 2));
        Dialog dialog = dialogWith(R.id.search_transcript_loading);
        ListView lines = (ListView) dialog.findViewById(android.R.id.list);
        // Each transcript line is shown as "(mm:ss) text"; the first one matches the title line at
        // 00:00.
        assertEquals("(00:00) Extinguishers", ((TextView) lines.getAdapter().getView(0, null, lines)).getText().toString());
        View line = lines.getAdapter().getView(1, null, lines);
        assertEquals("(00:03) Every workshop has at least two fire extinguishers.", ((TextView) line).getText().toString());

        // Clicking the 00:03 line must close the dialog and open page 1013 at second 3.
        line.performClick();
        assertFalse(dialog.isShowing());
        assertOpened(activity, 101, 1013, 3, "Fire safety");
    }

    @Test
    public void anEmptySearchSaysSoAndWidensToTheLibraryAndThenTheStore() {
        final MainGuideActivity activity = openGuide(101);
        // "zebra" matches nothing, so only the empty view and no titles are expected.
        submit(activity, "zebra");
        assertTrue(activity.findViewById(R.id.search_results_empty).isShown());
        assertEquals(0, titles(activity).size());

        // Widening keeps the same query and switches to the library search screen.
        activity.findViewById(R.id.search_entire_library).performClick();
        awaitResults(activity, SearchLibraryFragment.class);
        assertTrue(activity.findViewById(R.id.search_results_empty).isShown());
        // With no results the paging controls stay hidden.
        assertFalse(activity.findViewById(R.id.search_paging_container).isShown());
        // find searches only inside the empty view's extra area, so the match is the "Search the
        // Store" offer.
        View widen = find(activity.findViewById(R.id.search_results_empty_more), "Search the Store");

        widen.performClick();
        awaitResults(activity, SearchStoreFragment.class);
        // The store search keeps the query "zebra" from the guide search.
        assertEquals("Search Results for: zebra", text(activity, R.id.search_results_query));
        assertTrue(activity.findViewById(R.id.search_results_empty).isShown());
        assertFalse(activity.findViewById(R.id.search_paging_container).isShown());
        assertEquals(0, titles(activity).size());
    }

    @Test
    public void librarySearchPagesToItsLastPageFiltersByShelfAndOpensAResult() {
        // No guide is opened, so the search starts from the library screen and submit does not
        // wait; awaitResults does.
        final MainGuideActivity activity = launchWithoutHomeTutorial();
        assertTrue(settleUntil(() -> ((ListView) activity.findViewById(R.id.library_guides_grid)).getCount() > 0));
        submit(activity, "workshop");
        awaitResults(activity, SearchLibraryFragment.class);
        // Eleven matches at ten per page give a first page of 1-10.
        assertEquals("Viewing results\n1-10 of 11", text(activity, R.id.search_library_pages_text));
        // Ten titles show because the store row has no title and titles skips it.
        assertEquals(10, titles(activity).size());

        activity.findViewById(R.id.search_library_next_page).performClick();
        // The second page holds only the eleventh result, 11-11 of 11.
        assertTrue(settleUntil(() -> "Viewing results\n11-11 of 11".equals(text(activity, R.id.search_library_pages_text))));
        assertEquals(Arrays.asList("Lathe maintenance"), titles(activity));
        // On the last page only the previous-page button stays visible.
        assertFalse(activity.findViewById(R.id.search_library_next_page).isShown());
        assertTrue(activity.findViewById(R.id.search_library_previous_page).isShown());

        ((Spinner) activity.findViewById(R.id.library_shelves_spinner)).setSelection(2);
        // Shelf 2 narrows the results to five, which fit on one page, so the paging container is
        // hidden.
        assertTrue(settleUntil(() -> titles(activity).size() == 5 && !activity.findViewById(R.id.search_paging_container).isShown()));
        // The selected shelf name is kept on the app, where the library query reads it.
        assertEquals("Machines", KnowledgeApp.getInstance(activity).getLibraryQueryShelf());

        row(activity, "Meet the lathe").performClick();
        // A library result opens guide 102 at page 1021 from its start, second 0.
        assertOpened(activity, 102, 1021, 0, "Meet the lathe");
    }

    @Test
    public void storeSearchPagesToItsLastPageAndAResultShowsItsRelatedContent() {
        // from a search of the library screen, which has no current guide
        final MainGuideActivity activity = launchWithoutHomeTutorial();
        assertTrue(settleUntil(() -> ((ListView) activity.findViewById(R.id.library_guides_grid)).getCount() > 0));
        submit(activity, "workshop");
        awaitResults(activity, SearchLibraryFragment.class);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Scanning back from the last position skips trailing items that are not SearchResult,
        // such as footer rows; the first SearchResult found is the store row.
        int store = list.getCount() - 1;
        while (!(list.getItemAtPosition(store) instanceof SearchResult)) {
            store--;
        }
        // The store row's view is built and clicked to open the store search for the same query.
        list.getAdapter().getView(store, null, list).performClick();
        awaitResults(activity, SearchStoreFragment.class);
        // The store search has twelve results, so its first page shows 1-10.
        assertEquals("Viewing results\n1-10 of 12", text(activity, R.id.search_library_pages_text));

        activity.findViewById(R.id.search_library_next_page).performClick();
        assertTrue(settleUntil(() -> "Viewing results\n11-12 of 12".equals(text(activity, R.id.search_library_pages_text))));
        // The last page lists the remaining two results in order.
        assertEquals(Arrays.asList("Lathe maintenance", "Forklift checks"), titles(activity));
        assertFalse(activity.findViewById(R.id.search_library_next_page).isShown());

        // a store guide's transcript
        row(activity, "Forklift checks").findViewById(R.id.search_transcript_button).performClick();
        // The store guide's transcript has one line matching "workshop".
        assertTrue(settleUntil(() -> ((ListView) dialogWith(R.id.search_transcript_loading).findViewById(android.R.id.list)).getCount() == 1));
        Dialog dialog = dialogWith(R.id.search_transcript_loading);
        ListView lines = (ListView) dialog.findViewById(android.R.id.list);
        assertEquals("(00:02) Walk around the forklift before every shift in the workshop.", ((TextView) lines.getAdapter().getView(0, null, lines)).getText().toString());
        // The dialog is dismissed before the result row is clicked below.
        dialog.dismiss();

        row(activity, "Forklift checks").performClick();
        // A store result opens the related-content screen for its guide; the extra settle lets its
        // details fill in.
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof RelatedContentFragment));
        settle(500);
        assertEquals("Forklift Operation", text(activity, R.id.related_content_title));
        assertEquals("Checks and safe driving for forklift drivers.", text(activity, R.id.related_content_description));
        // The table-of-contents preview lists the page that was matched.
        assertTrue(text(activity, R.id.related_content_toc_preview).contains("Forklift checks"));
        activity.findViewById(R.id.related_content_buy_button).performClick();
        // The buy button starts an activity whose data is the market link of the guide; the shadow
        // records that started intent.
        assertEquals("market://details?id=com.example.forklift", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void relatedContentListLeadsToTheDetailDialogWithPreviewAndBuyLink() {
        final MainGuideActivity activity = openGuide(101);
        // The related-content button shows up only after its list arrives, so it is awaited.
        assertTrue(settleUntil(() -> activity.findViewById(R.id.button_related_content).isShown()));
        activity.findViewById(R.id.button_related_content).performClick();
        // The list dialog is found by its loading view and is ready once both related guides are
        // listed.
        assertTrue(settleUntil(() -> ((ListView) dialogWith(R.id.loading).findViewById(android.R.id.list)).getCount() == 2));
        Dialog listDialog = dialogWith(R.id.loading);
        ListView list = (ListView) listDialog.findViewById(android.R.id.list);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Forklift Operation", text(first, R.id.title));
        assertEquals("Lathe Basics", text(list.getAdapter().getView(1, null, list), R.id.title));

        // Choosing a guide closes the list dialog and opens a detail dialog for it.
        first.performClick();
        assertFalse(listDialog.isShowing());
        // The detail dialog is ready once its own loading view is hidden.
        assertTrue(settleUntil(() -> !dialogWith(R.id.related_content_loading).findViewById(R.id.related_content_loading).isShown()));
        Dialog detail = dialogWith(R.id.related_content_loading);
        // Text is read under the dialog's content view because the activity helper would search
        // the activity, not the dialog.
        assertEquals("Forklift Operation", text(detail.findViewById(android.R.id.content), R.id.related_content_title));
        assertEquals("Checks and safe driving for forklift drivers.", text(detail.findViewById(android.R.id.content), R.id.related_content_description));
        assertTrue(text(detail.findViewById(android.R.id.content), R.id.related_content_toc_preview).contains("Tyres"));
        detail.findViewById(R.id.related_content_buy_button).performClick();
        assertEquals("market://details?id=com.example.forklift", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theDrawersRelatedItemsShowTheirDetailOrOpenAnOwnedGuide() {
        final MainGuideActivity activity = openGuide(101);
        // The drawer shows the guide's pages list, to which the related items are appended.
        final ListView drawer = activity.getPagesListView();
        activity.showNavDrawer(drawer);
        settle(500);
        // The related guides follow the "Related Knowledge" header in order: Lathe Basics, then
        // Forklift Operation.
        int header = position(drawer, "Related Knowledge");
        assertEquals(header + 1, position(drawer, "Lathe Basics"));
        assertEquals(header + 2, position(drawer, "Forklift Operation"));

        // Forklift Operation is not in the library, so choosing it shows its detail dialog.
        drawer.performItemClick(drawer.getAdapter().getView(header + 2, null, drawer), header + 2, header + 2);
        assertTrue(settleUntil(() -> dialogWith(R.id.related_content_buy_button) != null));
        assertEquals("Forklift Operation", text(dialogWith(R.id.related_content_buy_button).findViewById(android.R.id.content), R.id.related_content_title));
        dialogWith(R.id.related_content_buy_button).dismiss();
        // Lathe Basics is guide 102 from the library, so choosing it opens that guide instead of a
        // dialog.
        drawer.performItemClick(drawer.getAdapter().getView(header + 1, null, drawer), header + 1, header + 1);
        // The switch is done once the app holds guide 102, its home is shown and the drawer lists
        // "Workshop Safety" after position 0.
        assertTrue(settleUntil(() -> KnowledgeApp.getInstance(activity).getGuideId() == 102
                && activity.getActiveFragment() instanceof HomeFragment && position(drawer, "Workshop Safety") > 0));
        assertEquals("Lathe Basics", KnowledgeApp.getInstance(activity).getCurrentGuideTitle());
    }

    @Test
    public void relatedContentSearchListsMatchesOfRelatedGuidesAndOpensOne() {
        final MainGuideActivity activity = openGuide(101);
        submit(activity, "workshop");
        // The related-knowledge button appears only after the guide search's later reply.
        assertTrue(settleUntil(() -> activity.findViewById(R.id.search_related_knowledge).isShown()));
        activity.findViewById(R.id.search_related_knowledge).performClick();
        awaitResults(activity, SearchRelatedContentFragment.class);
        assertEquals("Related Knowledge for: workshop", text(activity, R.id.search_results_query));
        // Six matches from related guides fit on one page, so the paging controls stay hidden.
        assertEquals(6, titles(activity).size());
        assertFalse(activity.findViewById(R.id.search_paging_container).isShown());
        View forklift = row(activity, "Forklift checks");
        assertEquals("Forklift Operation", text(forklift, R.id.search_result_guide_title));
        // Related-content rows show their description, unlike the guide search's rows.
        assertTrue(forklift.findViewById(R.id.search_result_description).getVisibility() == View.VISIBLE);

        forklift.performClick();
        // A match in a store guide opens its related-content screen; the extra settle lets its
        // details fill in.
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof RelatedContentFragment));
        settle(500);
        assertEquals("Forklift Operation", text(activity, R.id.related_content_title));

        // A match in a guide of the library opens its page
        activity.onBackPressed();
        // Back returns to the related search, whose list is awaited again before a row is read.
        awaitResults(activity, SearchRelatedContentFragment.class);
        row(activity, "Meet the lathe").performClick();
        // A match in a guide from the library opens the video player with the page's title in the
        // action bar.
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof VideoPlayerFragment
                && "Meet the lathe".equals(String.valueOf(activity.getActionBar().getTitle()))));
    }

    private MainGuideActivity launchWithoutHomeTutorial() {
        // The flag is stored before launch so the activity starts without its home tutorial.
        PreferencesManagerFactory.getSharedInstance().put(RetrievePref.HAS_SEEN_HOME_TUTORIAL, true, RuntimeEnvironment.getApplication());
        return launch(null);
    }

    /** Opens the guide from the library grid and waits for its home, drawer and index. */
    private MainGuideActivity openGuide(int guideId) {
        // openGuide starts from the library screen and clicks the grid entry whose Guide id
        // matches.
        final MainGuideActivity activity = launchWithoutHomeTutorial();
        final ListView grid = (ListView) activity.findViewById(R.id.library_guides_grid);
        assertTrue(settleUntil(() -> grid.getCount() > 0));
        // Every entry with the id is clicked; when none matches no click happens and the wait
        // below fails.
        for (int i = 0; i < grid.getCount(); i++) {
            if (((Guide) grid.getItemAtPosition(i)).getId() == guideId) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        final ListView index = (ListView) activity.findViewById(R.id.list_drawer_index_listview);
        // The guide is ready once its home is active and the drawer index has at least one word.
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof HomeFragment && index.getCount() > 0));
        return activity;
    }

    private static void submit(MainGuideActivity activity, String query) {
        ((SearchView) activity.findViewById(R.id.action_search)).setQuery(query, true);
        // Only the guide search screen is awaited here; callers of the library and store searches
        // call awaitResults themselves.
        if (activity.getActiveFragment() instanceof SearchGuideFragment) {
            awaitResults(activity, SearchGuideFragment.class);
        }
    }

    private static void awaitResults(final MainGuideActivity activity, final Class<?> screen) {
        // A screen is ready when it is the expected class, its list has an adapter and the empty
        // view is hidden; all three are checked at each poll.
        assertTrue(settleUntil(() -> screen.isInstance(activity.getActiveFragment())
                && ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null
                && !activity.findViewById(android.R.id.empty).isShown()));
        // A short further settle lets rows and late buttons finish before the assertions.
        settle(300);
    }

    private static void assertOpened(final MainGuideActivity activity, final int guideId, final int pageId, int second, String title) {
        final KnowledgeApp app = KnowledgeApp.getInstance(activity);
        // The page counts as opened once the video player is active and the app holds the expected
        // guide and page ids.
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof VideoPlayerFragment
                && app.getGuideId() == guideId && app.getLastPageViewedForCurrentGuide() == pageId));
        // The longer settle gives the player time to reach the stored position before the time is
        // compared.
        settle(1000);
        // The stored time is in whole seconds: a bookmark at (00:30) must give 30.
        assertEquals(second, app.getLastTimeViewedForCurrentGuide());
        assertEquals(title, activity.getActionBar().getTitle());
    }

    /** The titles of the results listed on the screen (the store item has none). */
    private static List<String> titles(MainGuideActivity activity) {
        Adapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        // A missing adapter gives an empty list instead of an exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Header, footer and store items are skipped: only SearchResult items with a title are
            // collected.
            if (adapter.getItem(i) instanceof SearchResult && ((SearchResult) adapter.getItem(i)).getTitle() != null) {
                titles.add(((SearchResult) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    /** The row of the listed result with the given title, as the list's adapter makes it. */
    private static View row(MainGuideActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Positions come from the ListView, so header rows count; the row view is built by the
            // ListView's own adapter at that position.
            if (list.getItemAtPosition(i) instanceof SearchResult && title.equals(((SearchResult) list.getItemAtPosition(i)).getTitle())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // A missing title fails the test with the title in the message.
        throw new AssertionError("No result " + title);
    }

    private static int position(ListView drawer, String title) {
        for (int i = 0; i < drawer.getCount(); i++) {
            // Every item is cast to NavDrawerItem, so the list must hold only such items; -1 means
            // the title is absent.
            if (title.equals(((NavDrawerItem) drawer.getItemAtPosition(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private static String text(MainGuideActivity activity, int id) {
        // The view must be a TextView; its text is returned as a plain string.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first shown text view under root that holds the given text. */
    private static View find(View root, String text) {
        // Depth-first search: the root is tested before its children and the first visible text
        // view containing the text wins; the visibility of its ancestors is not checked.
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        // Non-groups have no children, so the loop ends at once for them and null is returned.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // a recycled row, the store row among them, shows only its own result
    @Test
    public void aRecycledResultRowShowsOnlyItsOwnResult() {
        final MainGuideActivity activity = launchWithoutHomeTutorial();
        assertTrue(settleUntil(() -> ((ListView) activity.findViewById(R.id.library_guides_grid)).getCount() > 0));
        submit(activity, "workshop");
        awaitResults(activity, SearchLibraryFragment.class);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The wrapped adapter is taken so that positions count results only, without the list's
        // header and footer.
        SearchResultListAdapter results = (SearchResultListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // the store row, scrolled out, comes back as the row of a result
        View store = results.getView(results.getCount() - 1, null, list);
        assertEquals(null, ((SearchResult) results.getItem(results.getCount() - 1)).getTitle());
        // Reusing the store row as convertView for result 0 must still show result 0's title.
        View row = results.getView(0, store, list);
        assertEquals(((SearchResult) results.getItem(0)).getTitle(), text(row, R.id.search_result_title));

        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.frame_container);
        // This result carries a guide title and image, so its row shows the guide area; the image
        // is served by the local server on PORT.
        SearchResult owned = new SearchResult().withId(1011).withBookId(101).withTitle("Welcome to the workshop")
                .withFragment("<b>workshop</b>").withGuideTitle("Workshop Safety")
                .withGuideImageUrl("http://127.0.0.1:" + PORT + "/guide/images/3366CC.png");
        // This result has neither a guide title nor a fragment, so recycling an owned row into it
        // must hide the guide area and clear the description.
        SearchResult plain = new SearchResult().withId(1021).withBookId(102).withTitle("Meet the lathe").withFragment("");
        SearchResultListAdapter library = new SearchLibraryResultListAdapter(activity, Arrays.asList(owned, plain), "workshop");
        // The library adapter shows the guide area for the first result and hides it again when
        // that view is reused for the second.
        View libraryRow = library.getView(0, null, parent);
        assertEquals(View.VISIBLE, libraryRow.findViewById(R.id.search_result_guide_container).getVisibility());
        libraryRow = library.getView(1, libraryRow, parent);
        assertEquals(View.GONE, libraryRow.findViewById(R.id.search_result_guide_container).getVisibility());

        SearchRelatedContentResultListAdapter related = new SearchRelatedContentResultListAdapter(activity, Arrays.asList(owned, plain));
        View relatedRow = related.getView(0, null, parent);
        // The related adapter shows the fragment as description without the bold markup appearing
        // in the text.
        assertEquals("workshop", text(relatedRow, R.id.search_result_description));
        relatedRow = related.getView(1, relatedRow, parent);
        assertEquals(View.GONE, relatedRow.findViewById(R.id.search_result_guide_container).getVisibility());
        // The reused row must not keep the description of the previous result.
        assertEquals("", text(relatedRow, R.id.search_result_description));
    }

    // a resumed or rebuilt guide search
    @Test
    public void aGuideSearchResumedKeepsOneListAndTheScreenCanBeRebuilt() {
        final MainGuideActivity activity = openGuide(101);
        submit(activity, "gloves");
        // Pausing and resuming must not add the list's header or footer a second time.
        controller.pause().resume();
        settle(1000);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(Arrays.asList("Protective equipment"), titles(activity));
        // the framework rebuilds a fragment through its no-argument constructor
        assertTrue(Fragment.instantiate(activity, SearchGuideFragment.class.getName(), null) instanceof SearchGuideFragment);
    }

    // each search screen is left before its reply arrives
    @Test
    public void aSearchScreenLeftBeforeItsReplyLeavesTheNextScreenWorking() {
        final MainGuideActivity activity = openGuide(101);
        // Each search screen is loaded and left before its reply arrives; leaveAtOnce then checks
        // that the library still works after the reply.
        activity.loadSearchGuideFragmentForQuery("gloves");
        leaveAtOnce(activity);
        activity.loadSearchLibraryFragmentForQuery("workshop");
        leaveAtOnce(activity);
        activity.loadSearchStoreFragmentForQuery("workshop");
        leaveAtOnce(activity);
    }

    /** Starts the loaded screen (so its request goes out), replaces it with the library at once, then lets the replies arrive. */
    private static void leaveAtOnce(final MainGuideActivity activity) {
        // Running pending transactions starts the loaded screen so its request goes out before it
        // is replaced.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.loadLibrary(false);
        // The library replaces it at once, and the two-second settle lets the old screen's reply
        // arrive afterwards.
        activity.getSupportFragmentManager().executePendingTransactions();
        settle(2000);
        assertTrue(activity.getActiveFragment() instanceof LibraryFragment);
        // The library is still active and listing guides after the late reply.
        assertTrue(((ListView) activity.findViewById(R.id.library_guides_grid)).getCount() > 0);
    }

    @Test
    public void theIndexArrivingUnderAScreenWithoutSearchFillsTheDrawer() {
        final MainGuideActivity activity = openGuide(101);
        // A screen without search is put on top of the guide before the reload.
        activity.loadRelatedContentFragment(104);
        assertTrue(settleUntil(() -> activity.getActiveFragment() instanceof RelatedContentFragment));
        settle(300);
        // the guide is reloaded without its home screen: its index comes again two seconds later
        activity.loadGuide(false);
        final ListView index = (ListView) activity.findViewById(R.id.list_drawer_index_listview);
        // The index must fill the drawer with this guide's words even though no search screen is
        // active.
        assertTrue(settleUntil(() -> index.getCount() > 0 && position(index, "extinguishers") >= 0));
        assertTrue(activity.getActiveFragment() instanceof RelatedContentFragment);
    }
}
