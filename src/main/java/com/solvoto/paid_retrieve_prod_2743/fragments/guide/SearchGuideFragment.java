/*
 * Runs a guide search for the query given at construction and lists the results under a header and
 * above a footer. onCreateView puts up a progress dialog, and onResume starts performSearch only
 * while the list has no header yet. performSearch wires the header, the footer and the fixed
 * footer buttons, then sends the search and related-content requests. The search handlers either
 * fill the list through extractSearchResultsFromJson or show the empty marker and report the
 * error, and both hide the dialog. The footer buttons hand the same query to the main activity,
 * which loads a wider search.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.guide;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.adapter.SearchResultListAdapter;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetAllRelatedContentRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetSearchRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.helper.MessageBuilder;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.views.ExceptionHandlingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGuideFragment extends AbstractGuideFragment {
    private Dialog progress;
    private String query;

    /**
     * Leaves the query null. The null is passed on unchanged to the request, the title and the
     * footer actions.
     */
    public SearchGuideFragment() {
        this(null);
    }

    public SearchGuideFragment(String query) {
        this.query = query;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        try {
            // The list keeps its header, footer and results when the screen resumes again.
            if (((ListView) getActivity().findViewById(android.R.id.list)).getHeaderViewsCount() == 0)
                performSearch();
        } catch (Exception e) {
            // Any failure while checking or starting the search only hides the dialog, and nothing
            // is reported.
            if (progress != null && progress.isShowing()) {
                progress.hide();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog is created once per fragment instance and shown immediately. performSearch
        // relies on it existing. Back can cancel it, but a touch outside cannot.
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setCancelable(true);
            progress.show();
            progress.setContentView(R.layout.knowledge_app_wait);
            progress.setCanceledOnTouchOutside(false);
        }

        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    private void performSearch() {
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(getMainActivity());
        progress.show();
        final MainGuideActivity mainActivity = getMainActivity();
        getMainActivity().setTitle(String.format("Search: %s", query));

        final GetSearchRequest getSearchRequest = new GetSearchRequest(getActivity()).withQuery(query).withSearchAudio(true).withSearchContent(true).withSearchScreen(true);

        final ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
        
        // The empty-results marker stays hidden until a reply arrives. Header and footer are added
        // as non-selectable rows, and their presence is what stops onResume from searching again.
        final View header = getActivity().getLayoutInflater().inflate(R.layout.search_result_header, null);
        header.findViewById(R.id.search_results_empty).setVisibility(View.GONE);
        listView.addHeaderView(header, null, false);

        final View footer = getActivity().getLayoutInflater().inflate(R.layout.search_result_footer, null);
        listView.addFooterView(footer, null, false);

        final View fixedFooter = getActivity().findViewById(R.id.fixed_footer);
        final Button searchEntireLibraryButton = (Button) fixedFooter.findViewById(R.id.search_entire_library);
        final Button searchRelatedContentButton = (Button) fixedFooter.findViewById(R.id.search_related_knowledge);

        searchEntireLibraryButton.setOnClickListener(new OnClickSearchEntireLibrary());
        searchRelatedContentButton.setOnClickListener(new OnClickSearchRelatedContent());

        TextView queryText = (TextView) getActivity().findViewById(R.id.search_results_query);
        // The query is placed inside the HTML markup and shown in bold.
        queryText.setText(Html.fromHtml("Search Results for: <strong>" + query + "</strong>"));

        getSearchRequest.withFailedCallback(new Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message message) {
                // Replies can arrive after the fragment is detached, when getActivity would return
                // null, so they are dropped.
                if (!isAdded()) return;
                header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
                Throwable exception = null;
                if (message.getData().containsKey("exception")) {
                    exception = (Throwable) message.getData().getSerializable("exception");
                }
                if (progress != null && progress.isShowing()) {
                    progress.hide();
                }
                ((ExceptionHandlingFragmentActivity) getActivity()).onException("Unable to get Search Results", exception);
            }
        });

        getSearchRequest.withSuccessCallback(new Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message message) {
                if (!isAdded()) return;
                List<SearchResult> searchResultList = new ArrayList<>();

                String jsonString = message.getData().getSerializable("json").toString();
                // A reply that is not a JSON array counts as zero results, which shows the empty
                // marker and an empty adapter. Any other exception goes to the failed handler, and
                // the list is left unset.
                try {
                    JSONArray searchResultsJsonList = new JSONArray(jsonString);
                    searchResultList.addAll(extractSearchResultsFromJson(searchResultsJsonList));
                } catch (JSONException jsonException) {
                    // the json has no results, just continue
                } catch (Exception e) {
                    getSearchRequest.getFailedCallback().sendMessage(new MessageBuilder().withException(e).getMessage());
                    return;
                }

                if (searchResultList.isEmpty()) {
                    header.findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
                }

                SearchResultListAdapter searchResultsAdapter = new SearchResultListAdapter(getMainActivity(), searchResultList, query);
                listView.setAdapter(searchResultsAdapter);
                // The store item is offered only when a guide is loaded, that is, when the guide
                // id is non-zero.
                searchResultsAdapter.setShouldShowSearchStoreItem(KnowledgeApp.getInstance(mainActivity).getGuideId() != 0);

                // Swaps the empty placeholder for the list once results are set.
                getActivity().findViewById(android.R.id.empty).setVisibility(View.GONE);
                getActivity().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                if (progress != null && progress.isShowing()) {
                    progress.hide();
                }
            }
        });
        
        GuideService guideService = GuideService.getInstance(mainActivity);
        guideService.getSearch(getSearchRequest);
        
        // The related-content button and the fixed footer appear only when the reply is a
        // non-empty JSON array.
        GetAllRelatedContentRequest getAllRelatedContentRequest = new GetAllRelatedContentRequest(mainActivity).withExtended(false).withSuccessCallback(new Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message message) {
                try {
                    String jsonString = message.getData().getSerializable("json").toString();
                    JSONArray relatedContentJsonList = new JSONArray(jsonString);
                    if (relatedContentJsonList.length() > 0) {
                        searchRelatedContentButton.setVisibility(View.VISIBLE);
                        fixedFooter.setVisibility(View.VISIBLE);
                    } 
                } catch (JSONException expected) { }
            }
        });
        guideService.getAllRelatedContent(getAllRelatedContentRequest);

        // In library mode the entire-library button is revealed right away, without waiting for
        // either reply.
        if (knowledgeApp.isActAsLibrary()) {
            searchEntireLibraryButton.setVisibility(View.VISIBLE);
            fixedFooter.setVisibility(View.VISIBLE);
        }
        
        // Called as soon as the requests are sent, before any reply arrives.
        mainActivity.afterLoadFragment();
    }

    /**
     * Each array element is parsed on its own. A missing id, bookId, hasAudioSearchResults or
     * matchedBookmarks, or any other exception, drops only that element. Missing optional text
     * fields become "".
     */
    private List<SearchResult> extractSearchResultsFromJson(JSONArray searchResultsJsonList) {
        List<SearchResult> searchResultList = new ArrayList<>();

        for (int i = 0; i < searchResultsJsonList.length(); i++) {
            try {
                JSONObject searchResultsJson = searchResultsJsonList.getJSONObject(i);

                SearchResult searchResult = new SearchResult()
                        .withId(searchResultsJson.getInt("id"))
                        .withBookId(searchResultsJson.getInt("bookId"))
                        .withTitle(searchResultsJson.has("title") ? searchResultsJson.getString("title") : "")
                        .withDescription(searchResultsJson.has("description") ? searchResultsJson.getString("description") : "")
                        .withFragment(searchResultsJson.has("fragment") ? searchResultsJson.getString("fragment") : "")
                        .withImageUrl(searchResultsJson.has("image") ? searchResultsJson.getString("image") : "")
                        .withHasAudioResults(searchResultsJson.getBoolean("hasAudioSearchResults"))
                        .withContentMatchFragment(searchResultsJson.has("contentMatchFragment") ? searchResultsJson.getString("contentMatchFragment") : "");
                JSONArray matchedBookmarksJsonList = searchResultsJson.getJSONArray("matchedBookmarks");

                for (int j = 0; j < matchedBookmarksJsonList.length(); j++) {
                    JSONObject matchedBookmarksJson = matchedBookmarksJsonList.getJSONObject(j);
                    // The bookmark position is read as a numeric string and rounded half up. For
                    // example, "12.5" becomes 13 and "12.4" becomes 12.
                    searchResult.addBookmark(matchedBookmarksJson.getString("name"), (int) Math.round(Double.parseDouble(matchedBookmarksJson.getString("string"))));
                }

                searchResultList.add(searchResult);
            } catch (Exception ignored) {  }
        }
        return searchResultList;
    }

    @Override
    public int getMenuId() {
        return R.menu.search;
    }

    @Override
    public boolean shouldShowNavDrawer() {
        return true;
    }

    @Override
    public String getTitle() { 
        // Matches the title set on the activity in performSearch.
        return String.format("Search: %s", query);
    }

    class OnClickSearchEntireLibrary implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getMainActivity().loadSearchLibraryFragmentForQuery(query);
        }
    }

    class OnClickSearchRelatedContent implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getMainActivity().loadSearchRelatedContentFragmentForQuery(query);
        }
    }

    class OnClickSearchAppStore implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getMainActivity().loadSearchStoreFragmentForQuery(query);
        }
    }
}
