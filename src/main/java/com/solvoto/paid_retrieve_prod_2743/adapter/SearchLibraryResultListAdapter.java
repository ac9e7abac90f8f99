/*
 * Supplies the click listeners that the base search result adapter attaches to library results and
 * their bookmarks. Both listeners call working(true) on the activity, then post a task that runs
 * 300 ms later and calls loadGuideFromQrOrIntent with the result's book id and id. A plain result
 * passes 0 as the last argument. A bookmark passes its own time instead, and first calls setGuide
 * on the app with the book id and two empty strings.
 */
package com.solvoto.paid_retrieve_prod_2743.adapter;

import android.os.Handler;
import android.view.View;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResultBookmark;

import java.util.List;

public class SearchLibraryResultListAdapter extends SearchResultListAdapter {

    public SearchLibraryResultListAdapter(MainGuideActivity context, List<SearchResult> results, String search) {
        super(context, results, search);
    }

    @Override
    protected View.OnClickListener getBookmarkOnClickListener(SearchResult item, SearchResultBookmark bookmark) {
        return new BookmarkOnClickListener(item, bookmark, guideActivity);
    }

    @Override
    protected View.OnClickListener getSearchResultOnClickListener(SearchResult item) {
        return new SearchResultOnClickListener(item, guideActivity);
    }

    class SearchResultOnClickListener implements View.OnClickListener{

        /**
         * The result is captured at construction, so the delayed task loads the row that was
         * clicked even if the list changes before it runs.
         */
        final SearchResult searchResult;
        final MainGuideActivity mainGuideActivity;

        public SearchResultOnClickListener(SearchResult searchResult, MainGuideActivity context) {
            this.searchResult = searchResult;
            this.mainGuideActivity = context;
        }

        @Override
        public void onClick(View v) {
            mainGuideActivity.working(true);
            // The Handler is created inside onClick, so it belongs to the thread that dispatches
            // the click, and the load runs there 300 ms after the working(true) call.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainGuideActivity.loadGuideFromQrOrIntent(KnowledgeApp.getInstance(mainGuideActivity),
                            searchResult.getBookId(), searchResult.getId(), 0);
                }
            }, 300);
        }
    }

    class BookmarkOnClickListener implements View.OnClickListener {

        final SearchResult searchResult;
        final SearchResultBookmark bookmark;
        final MainGuideActivity mainGuideActivity;

        public BookmarkOnClickListener(SearchResult searchResult, SearchResultBookmark bookmark, MainGuideActivity context) {
            this.searchResult = searchResult;
            this.bookmark = bookmark;
            this.mainGuideActivity = context;
        }

        @Override
        public void onClick(View v) {
            // setGuide runs at once, before the delay, while the load itself waits for the posted
            // task.
            KnowledgeApp.getInstance(guideActivity).setGuide(searchResult.getBookId(), "", "");
            // The page id is read into a final local at click time, so the delayed task uses that
            // value.
            final int pageId = searchResult.getId();
            mainGuideActivity.working(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Unlike a plain result, the bookmark's time goes in as the last argument in
                    // place of 0.
                    mainGuideActivity.loadGuideFromQrOrIntent(KnowledgeApp.getInstance(mainGuideActivity),
                            searchResult.getBookId(), pageId, bookmark.getTime());
                }
            }, 300);

        }
    }

}
