package com.solvoto.paid_retrieve_prod_2743.adapter;

import android.view.View;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResultBookmark;

import java.util.List;

/**
 * Store-search variant of the result list. Store guides are not in the library yet, so a click on
 * a result or one of its bookmarks opens the guide's related content, where it can be bought.
 */
public class StoreSearchResultListAdapter extends SearchResultListAdapter {

    public StoreSearchResultListAdapter(MainGuideActivity context, List<SearchResult> results, String search) {
        super(context, results, search);
    }

    @Override
    protected View.OnClickListener getBookmarkOnClickListener(SearchResult item, SearchResultBookmark bookmark) {
        return new StoreItemOnClickListener(item);
    }

    @Override
    protected View.OnClickListener getSearchResultOnClickListener(SearchResult item) {
        return new StoreItemOnClickListener(item);
    }

    class StoreItemOnClickListener implements View.OnClickListener {

        final SearchResult searchResult;

        public StoreItemOnClickListener(SearchResult searchResult) {
            this.searchResult = searchResult;
        }

        @Override
        public void onClick(View v) {
            guideActivity.working(true);
            guideActivity.loadRelatedContentFragment(searchResult.getBookId());
        }
    }

}
