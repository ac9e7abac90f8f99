/*
 * Runs a paged store search for the query held by the app object and shows the results in the
 * activity's list, topped by a header with page controls. onCreateView sets up a wait dialog, and
 * each onResume starts a search. The previous and next buttons change the page field and search
 * again. Each search builds a request, attaches success and failure handlers and hands it to the
 * library service. Both handlers hide the wait dialog and clear the activity's busy state, and the
 * success path turns the JSON array into SearchResult objects through
 * extractSearchResultsFromJson.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.store;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.adapter.StoreSearchResultListAdapter;
import com.solvoto.paid_retrieve_prod_2743.communication.library.GetSearchStoreRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.library.LibraryService;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.helper.MessageBuilder;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.views.ExceptionHandlingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchStoreFragment extends AbstractGuideFragment {

    /**
     * Wait dialog, created once per fragment instance in onCreateView and later hidden by the
     * search handlers or by a failure in onResume.
     */
    private Dialog progress;
    /**
     * One-based page number sent with each request; the page buttons change it before searching
     * again.
     */
    private int page = 1;
    /**
     * The header now attached to the list, kept so the next search can remove it before adding a
     * fresh one; without that, each page change would stack another header.
     */
    LinearLayout header;

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Hides the shelves so only the search list shows; an exception here or while starting
            // the search only hides the wait dialog, so it is not reported further.
            getActivity().findViewById(R.id.library_shelves_container).setVisibility(View.GONE);
            performSearch();
        } catch (Exception e) {
            if (progress != null && progress.isShowing()) {
                progress.hide();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // The null check means the dialog is built and shown only the first time this instance
        // creates its view; it sits at the top center, pushed down by a vertical margin of 0.2 of
        // the screen height.
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setCancelable(true);
            progress.show();
            // setContentView comes after show() because ProgressDialog installs its own layout
            // when it is first shown, which would replace a custom layout set earlier.
            progress.setContentView(R.layout.knowledge_app_wait);
            progress.setCanceledOnTouchOutside(false);
            WindowManager.LayoutParams wmlp = progress.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            wmlp.verticalMargin = 0.2f;
            progress.getWindow().setAttributes(wmlp);
        }

        return inflater.inflate(R.layout.fragment_library_search, container, false);
    }

    private void performSearch() {
        final MainGuideActivity mainActivity = getMainActivity();
        // Marks the activity busy; both handlers below clear it again with working(false).
        mainActivity.working(true);
        final KnowledgeApp app = KnowledgeApp.getInstance(mainActivity);

        String query = app.getLibraryQuery();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setTitle("Search: " + query);
            }
        }

        // Page size is fixed at 10, and the page field is read when the request is built, so
        // changing page afterwards does not alter a request already sent.
        final GetSearchStoreRequest getSearchRequest =
            new GetSearchStoreRequest(getActivity())
                .withQuery(query)
                .withPageSize(10)
                .withPage(page)
                .withPlatform("android");
        final ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
        // The old adapter is dropped and the header replaced so a new search starts with an empty
        // list and header controls bound to this request.
        listView.setAdapter(null);
        if (header != null) {
            listView.removeHeaderView(header);
        }
        header = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.search_result_header,null);
        header.findViewById(R.id.search_results_empty).setVisibility(View.GONE);
        listView.addHeaderView(header);
        final Button previousPageButton = (Button) header.findViewById(R.id.search_library_previous_page)
            , nextPageButton = (Button) header.findViewById(R.id.search_library_next_page);
        final TextView pagesText = (TextView) header.findViewById(R.id.search_library_pages_text);
        // Previous clamps the page at 1 so it never drops below the first page; next has no upper
        // bound here and relies on the success handler hiding it on the last page.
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
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().working(true);
                page++;
                performSearch();
            }
        });

        TextView queryText = (TextView) getActivity().findViewById(R.id.search_results_query);
        queryText.setText(Html.fromHtml(String.format("Search Results for: <strong>%s</strong>", query)));

        getSearchRequest.withFailedCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The reply can arrive after the fragment is detached; isAdded() keeps the handler
                // from touching views or the activity then.
                if (!isAdded()) return;
                header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
                Throwable e = null;
                // The exception is optional in the message, so e stays null when none was sent and
                // is passed to onException as is.
                if (msg.getData().containsKey("exception")) {
                    e = (Throwable) msg.getData().getSerializable("exception");
                }
                if (progress != null && progress.isShowing()) {
                    progress.hide();
                }
                mainActivity.working(false);
                ((ExceptionHandlingFragmentActivity) getActivity()).onException("Unable to get Search Results", e);
            }
        });
        getSearchRequest.withSuccessCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) return;

                List<SearchResult> list = new ArrayList<SearchResult>();
                // These locals shadow the page field: page here is the page number the server
                // reports, used only for the range text and button state.
                int totalResults, page, pageSize;
                JSONArray resultsJsonArray;
                try {
                    // A missing key or malformed JSON is routed into the failed callback with its
                    // exception, so parse errors end the same way as a failed request: the empty
                    // note is shown and the activity reports the error.
                    String json = msg.getData().getSerializable("json").toString();
                    final JSONObject jsonObject = new JSONObject(json);
                    totalResults = jsonObject.getInt("totalResults");
                    page = jsonObject.getInt("page");
                    pageSize = jsonObject.getInt("pageSize");
                    // "results" holds a JSON string rather than an object, so it is parsed a
                    // second time before its "list" array is read.
                    JSONObject results = new JSONObject(jsonObject.getString("results"));
                    resultsJsonArray = results.getJSONArray("list");
                } catch (Exception e) {
                    mainActivity.working(false);
                    getSearchRequest.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
                    return;
                }
                list.addAll(extractSearchResultsFromJson(resultsJsonArray));

                StoreSearchResultListAdapter adapter = new StoreSearchResultListAdapter(getMainActivity(), list, query);

                listView.setAdapter(adapter);

                // An empty result list still leaves the list visible; the empty-results note
                // inside the header is what tells the user.
                if (list.isEmpty()) {
                    header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
                }
                getActivity().findViewById(android.R.id.empty).setVisibility(View.GONE);
                getActivity().findViewById(android.R.id.list).setVisibility(View.VISIBLE);

                try {
                    // For page 3, pageSize 10, 4 entries and 24 total: start = 2*10+1 = 21, end =
                    // min(21+4-1, 24) = 24, so the text reads 21-24 of 24, previous shows since
                    // page > 1, and next hides since end is not below the total.
                    int start = ((page - 1) * pageSize) + 1;
                    int end = Math.min((start + resultsJsonArray.length() - 1), totalResults);
                    // paging is only needed when the results span more than one page
                    if(totalResults <= getSearchRequest.getPageSize())
                        header.findViewById(R.id.search_paging_container).setVisibility(View.GONE);

                    pagesText.setText("Viewing results\n" + start + "-" + end + " of " + totalResults);
                    pagesText.setVisibility(View.VISIBLE);
                    boolean endNotReached = end < totalResults;
                    previousPageButton.setVisibility(page > 1 ? View.VISIBLE : View.INVISIBLE);
                    nextPageButton.setVisibility(endNotReached ? View.VISIBLE : View.INVISIBLE);
                } catch (Exception e) {
                    pagesText.setVisibility(View.INVISIBLE);
                    previousPageButton.setVisibility(View.INVISIBLE);
                    nextPageButton.setVisibility(View.INVISIBLE);
                    header.findViewById(R.id.search_paging_container).setVisibility(View.GONE);
                }

                if (progress != null && progress.isShowing()) {
                    progress.hide();
                }
                mainActivity.working(false);
            }
        });
        // The request is sent only after both callbacks are attached; afterLoadFragment then runs
        // at once, before any reply arrives.
        LibraryService.getInstance(mainActivity).getSearchStore(getSearchRequest);
        getMainActivity().afterLoadFragment();
    }

    /**
     * Builds one SearchResult per array entry. The optional text fields default to the empty
     * string, but id, bookId, hasAudioSearchResults and matchedBookmarks are required; an entry
     * missing any of them, or holding a bad bookmark, is skipped silently while the rest are kept.
     */
    static List<SearchResult> extractSearchResultsFromJson(JSONArray jsonArray) {
        List<SearchResult> list = new ArrayList<SearchResult>();
        for (int x = 0; x < jsonArray.length(); x++) {
            try {
                JSONObject jsonResult = jsonArray.getJSONObject(x);
                SearchResult searchResult = new SearchResult()
                        .withId(jsonResult.getInt("id"))
                        .withBookId(jsonResult.getInt("bookId"))
                        .withTitle(jsonResult.has("title") ? jsonResult.getString("title") : "")
                        .withDescription(jsonResult.has("description") ? jsonResult.getString("description") : "")
                        .withFragment(jsonResult.has("fragment") ? jsonResult.getString("fragment") : "")
                        .withImageUrl(jsonResult.has("image") ? jsonResult.getString("image") : "")
                        .withGuideTitle(jsonResult.has("guideTitle") ? jsonResult.getString("guideTitle") : "")
                        .withGuideImageUrl(jsonResult.has("guideImageUrl") ? jsonResult.getString("guideImageUrl") : "")
                        .withHasAudioResults(jsonResult.getBoolean("hasAudioSearchResults"))
                        .withContentMatchFragment(jsonResult.has("contentMatchFragment") ? jsonResult.getString("contentMatchFragment") : "")
                ;
                JSONArray bookmarksArray = jsonResult.getJSONArray("matchedBookmarks");
                for (int y = 0; y < bookmarksArray.length(); y++) {
                    JSONObject bookmarkJson = bookmarksArray.getJSONObject(y);
                    // The bookmark's "string" value is a number held as text, parsed as a double
                    // and rounded to the nearest int, so "137.6" becomes 138; a non-numeric value
                    // throws and drops the whole entry.
                    searchResult.addBookmark(bookmarkJson.getString("name"), (int) Math.round(Double.parseDouble(bookmarkJson.getString("string"))));
                }
                list.add(searchResult);
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    @Override
    public int getMenuId() {
        return R.menu.library_search;
    }

    @Override
    public boolean shouldShowNavDrawer() {
        return false;
    }

    @Override
    public String getTitle() {
        return "Knowledge App Store Search";
    }
}
