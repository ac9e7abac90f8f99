/*
 * Runs a paged search of the current guide's related content and fills the activity's list view
 * with the results. Each performSearch, whether from onResume or a paging button, turns on the
 * working indicator, rebuilds the list header that holds the paging controls and sends an
 * asynchronous request. The success handler parses the reply, sets a fresh adapter and updates the
 * range text and the buttons. Parse errors and request failures both end in the failed handler,
 * which shows the empty note and the error dialog. The page field is the state carried from one
 * search to the next.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.store;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.adapter.SearchRelatedContentResultListAdapter;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetSearchRelatedContentRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.helper.MessageBuilder;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.views.ExceptionHandlingFragmentActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the related content of the current guide for a query, one page at a time, with the
 * paging controls in a list header that is rebuilt on every search.
 */
public class SearchRelatedContentFragment extends AbstractGuideFragment {

    /**
     * The search text, fixed for the fragment's life; every page is fetched for it.
     */
    private final String query;
    /**
     * One-based page number sent with the next request. The previous-page button clamps it at 1.
     */
    private int page = 1;
    /**
     * The header added to the list by the previous search, removed before its replacement so
     * headers do not pile up.
     */
    LinearLayout header;

    public SearchRelatedContentFragment(String query) {
        this.query = query;
    }

    /**
     * Each resume repeats the search at the current page, so coming back to this screen refreshes
     * the results.
     */
    @Override
    public void onResume() {
        super.onResume();
        performSearch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_related_content_search, container, false);
    }

    /**
     * Reads android.R.id.list, search_results_query and android.R.id.empty through getActivity(),
     * so these views must exist in the activity's hierarchy when this runs.
     */
    private void performSearch() {
        final MainGuideActivity mainActivity = getMainActivity();
        mainActivity.working(true);

        // Ten results per page, with audio, content and screen matches all searched.
        final GetSearchRelatedContentRequest getSearchRequest =
            new GetSearchRelatedContentRequest(getActivity())
                .withQuery(query)
                .withForGuideId(KnowledgeApp.getInstance(mainActivity).getGuideId())
                .withPageSize(10)
                .withPage(page)
                .withSearchAudio(true)
                .withSearchContent(true)
                .withSearchScreen(true);
        final ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
        // The adapter is cleared before the header is swapped, so the header is always added to a
        // list with no adapter.
        listView.setAdapter(null);
        if (header != null) {
            listView.removeHeaderView(header);
        }
        header = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.search_related_content_result_header, null);
        // The empty note starts hidden; only a failure or an empty result list shows it again.
        header.findViewById(R.id.search_results_empty).setVisibility(View.GONE);
        listView.addHeaderView(header);
        final Button previousPageButton = (Button) header.findViewById(R.id.search_library_previous_page)
            , nextPageButton = (Button) header.findViewById(R.id.search_library_next_page);
        final TextView pagesText = (TextView) header.findViewById(R.id.search_library_pages_text);
        // Going back from page 1 stays at 1 and still runs the search again.
        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().working(true);
                page--;
                if (page <= 1) {
                    page = 1;
                }
                performSearch();
            }
        });
        // Nothing bounds the page here; the success handler hides this button once the last result
        // is on screen.
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().working(true);
                page++;
                performSearch();
            }
        });

        TextView queryText = (TextView) getActivity().findViewById(R.id.search_results_query);
        // The query is HTML-escaped before it goes into the markup, so characters such as < or &
        // show as typed.
        queryText.setText(Html.fromHtml(String.format("Related Knowledge for: <strong>%s</strong>", TextUtils.htmlEncode(query))));

        // The exception is read only when the message carries one under "exception"; otherwise
        // null reaches onException.
        getSearchRequest.withFailedCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
                Throwable e = null;
                if (msg.getData().containsKey("exception")) {
                    e = (Throwable) msg.getData().getSerializable("exception");
                }
                mainActivity.working(false);
                ((ExceptionHandlingFragmentActivity) getActivity()).onException("Unable to get Search Results", e);
            }
        });
        getSearchRequest.withSuccessCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // This local page is the page number the server reports; it hides the field.
                int totalResults, page, pageSize;
                JSONArray resultsJsonArray;
                String json = msg.getData().getSerializable("json").toString();
                try {
                    final JSONObject jsonObject = new JSONObject(json);
                    totalResults = jsonObject.getInt("totalResults");
                    page = jsonObject.getInt("page");
                    pageSize = jsonObject.getInt("pageSize");
                    // "results" holds a JSON string that is parsed a second time to reach "list".
                    resultsJsonArray = new JSONObject(jsonObject.getString("results")).getJSONArray("list");
                } catch (Exception e) {
                    // A malformed reply goes to the failed handler with the parse exception, so
                    // both failure paths end the same way.
                    getSearchRequest.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
                    return;
                }
                // Result parsing is shared with SearchStoreFragment.
                List<SearchResult> list = SearchStoreFragment.extractSearchResultsFromJson(resultsJsonArray);

                listView.setAdapter(new SearchRelatedContentResultListAdapter(getMainActivity(), list));

                if (list.isEmpty()) {
                    header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
                }
                // The activity's empty view is hidden even for an empty list; the header's note
                // marks that case instead.
                getActivity().findViewById(android.R.id.empty).setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                // For page 2, pageSize 10, 10 items and totalResults 25 this reads 11-20 of 25.
                int start = ((page - 1) * pageSize) + 1;
                // Capping at totalResults keeps the range within the total the server reports.
                int end = Math.min((start + resultsJsonArray.length() - 1), totalResults);
                // paging is only needed when the results span more than one page
                header.findViewById(R.id.search_paging_container).setVisibility(
                    totalResults > getSearchRequest.getPageSize() ? View.VISIBLE : View.GONE);
                pagesText.setText("Viewing results\n" + start + "-" + end + " of " + totalResults);
                // Previous shows from page 2 on and next while results remain past end; INVISIBLE
                // keeps each button's space in the header.
                previousPageButton.setVisibility(page > 1 ? View.VISIBLE : View.INVISIBLE);
                nextPageButton.setVisibility(end < totalResults ? View.VISIBLE : View.INVISIBLE);

                mainActivity.working(false);
            }
        });
        // The request runs asynchronously, so afterLoadFragment runs before any results arrive.
        GuideService.getInstance(mainActivity).getRelatedContentSearch(getSearchRequest);
        getMainActivity().afterLoadFragment();
    }

    /**
     * This screen brings its own related_content menu in place of the default none.
     */
    @Override
    public int getMenuId() {
        return R.menu.related_content;
    }

    @Override
    public String getTitle() {
        return getMainActivity().getString(R.string.related_knowledge);
    }
}
