/*
 * Runs a paged search of the library for the query and shelf stored in KnowledgeApp, and shows the
 * results in a list with a shelf picker. On resume, performSearch builds and sends a request
 * through LibraryService, and addShelves fills the spinner. The success handler parses either a
 * paged JSON object or a plain JSON array into SearchResult items, then sets the adapter and the
 * paging controls. The page field is shared by the paging buttons, the shelf listener and the
 * request builder, and any change to page or shelf calls performSearch again. The failure handler,
 * the end of the success handler and the resume catch clear the activity's working state and hide
 * the wait dialog.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.library;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.adapter.SearchLibraryResultListAdapter;
import com.solvoto.paid_retrieve_prod_2743.adapter.SearchResultListAdapter;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetSearchRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.library.LibraryService;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.helper.MessageBuilder;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.model.Shelf;
import com.solvoto.paid_retrieve_prod_2743.views.ExceptionHandlingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLibraryFragment extends AbstractGuideFragment {

  /**
   * One-based page number sent with each request. Previous stops it at 1, and a new shelf resets
   * it to 1. Next adds one without a bound here; only that button's visibility keeps it within
   * range.
   */
  private int page = 1;
  /**
   * Header of the current result list, kept so the next search can remove it before inflating a
   * new one; otherwise headers would pile up on each page change.
   */
  LinearLayout header;

  /**
   * Wait dialog created once, because of the null check in onCreateView. Handlers hide it instead
   * of dismissing it.
   */
  private Dialog progress;

  @Override
  public void onResume() {

    super.onResume();

    // If either step throws, the dialog is hidden and working is cleared, so the UI is not left in
    // a busy state.
    try {
      performSearch();
      addShelves();
    } catch (Exception e) {
      if (progress != null && progress.isShowing()) {
        progress.hide();
      }
      getMainActivity().working(false);
    }

  }

  /**
   * Position 0 of the spinner is always ALL_KNOWLEDGE, so shelf index i sits at position i + 1.
   * For example, a stored shelf at index 2 is selected at position 3. If no shelf matches,
   * position 0 stays selected.
   */
  private void addShelves() {
    List<String> shelfNames = new ArrayList<String>();
    int selectedShelfIndex = 0;

    shelfNames.add(KnowledgeApp.ALL_KNOWLEDGE);
    KnowledgeApp app = KnowledgeApp.getInstance(getMainActivity());
    for (int i = 0; i < app.getLibrary().getShelves().size(); i++) {
      Shelf s = app.getLibrary().getShelves().get(i);
      shelfNames.add(s.getName());
      if (app.getLibraryQueryShelf().equalsIgnoreCase(s.getName())) {
        selectedShelfIndex = i + 1;
      }
    }

    Spinner shelvesSpinner =
        (Spinner) getActivity().findViewById(R.id.library_shelves_spinner);
    String[] shelf = new String[shelfNames.size()];
    shelf = shelfNames.toArray(shelf);

    final ArrayAdapter<String> shelfAdapter =
        new ArrayAdapter<String>(getMainActivity(),
                                 R.layout.library_shelves_item, shelf);
    shelvesSpinner.setAdapter(shelfAdapter);
    shelvesSpinner
        .setOnItemSelectedListener(new ShelvesOnItemSelectedListener(shelvesSpinner));
    // Selecting the stored shelf here does not start a second search, because the listener only
    // searches when the shelf name differs from the stored one.
    shelvesSpinner.setSelection(selectedShelfIndex);
  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The dialog is positioned top-centre, and a verticalMargin of 0.2f pushes it down by a
        // fifth of the screen height.
        if(progress == null){
            progress = new ProgressDialog(getActivity());
            progress.setCancelable(true);
            progress.show();
            progress.setContentView(R.layout.knowledge_app_wait);
            progress.setCanceledOnTouchOutside(false);
            WindowManager.LayoutParams lp = progress.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.verticalMargin = 0.2f;
            progress.getWindow().setAttributes(lp);
        }

        View view = inflater.inflate(R.layout.fragment_library_search, container, false);
        return view;
    }

  /**
   * Each call rebuilds the header and handlers and sends a new request for the current page field.
   * The paging buttons and the shelf listener call it again.
   */
  private void performSearch() {

    final MainGuideActivity mainActivity = getMainActivity();
    mainActivity.working(true);
    final KnowledgeApp app = KnowledgeApp.getInstance(mainActivity);
    final String query = app.getLibraryQuery();

    // getActionBar exists only from API 11, so older platforms keep their title.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      ActionBar actionBar = getActivity().getActionBar();
      if (actionBar != null) {
          actionBar.setTitle("Search: " + query);
      }
    }
    // Page size is fixed at 10, and later paging checks read it back through getPageSize.
    // parseBoolean gives false for any resource text other than "true" in any case.
    final GetSearchRequest getSearchRequest =
        new GetSearchRequest(getActivity()).withQuery(query)
          .withShelf(app.getLibraryQueryShelf())
          .withIncludeComposite(Boolean.parseBoolean(getString(R.string.library_include_composite)))
          .withPageSize(10)
          .withPage(page)
          .withSearchAudio(true)
          .withSearchContent(true)
          .withSearchScreen(true);
    try
    {
        // Uses the first guide of the first shelf. Any failure, such as an empty shelf or guide
        // list, falls through to guide id 0.
        int guideId = app.getLibrary().getShelves().get(0).getGuides().get(0).getId();
        getSearchRequest.withSomeGuideId(guideId);

    }
    catch(Exception e)
    {
        getSearchRequest.withSomeGuideId(0);
    }

    final ListView list =
        (ListView) getActivity().findViewById(android.R.id.list);
    // Clearing the adapter drops the old results, and older platform versions accept addHeaderView
    // only while no adapter is set.
    list.setAdapter(null);

    // remove the old header
    if (header != null) {
      list.removeHeaderView(header);
    }

    header =
        (LinearLayout) getActivity().getLayoutInflater().inflate(
            R.layout.search_result_header, null);

    // The empty notice stays hidden until a reply shows there are no results.
    header.findViewById(R.id.search_results_empty).setVisibility(View.GONE);
    list.addHeaderView(header);

    final Button previous =
        (Button) header.findViewById(R.id.search_library_previous_page);
    final Button next =
        (Button) header.findViewById(R.id.search_library_next_page);
    final TextView pagesText =
        (TextView) header.findViewById(R.id.search_library_pages_text);

    // Going back from page 1 clamps to 1, so that case repeats the page 1 search.
    previous.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getMainActivity().working(true);
        --page;
        if (page <= 1) {
          page = 1;
        }

        performSearch();
      }
    });

    next.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        getMainActivity().working(true);
        ++page;
        performSearch();
      }
    });

    TextView txtResultsQuery =
            (TextView) getActivity().findViewById(R.id.search_results_query);
    String format = "Search Results for: <strong>%s</strong>";
    // htmlEncode makes the query show as text, so a query like a<b is not parsed as markup by
    // fromHtml.
    txtResultsQuery.setText(Html.fromHtml(String.format(format, TextUtils.htmlEncode(query))));

    // The isAdded guard skips replies that arrive after the fragment is detached, when getActivity
    // would be null. The exception entry is optional, so onException may receive null.
    getSearchRequest.withFailedCallback(new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (!isAdded()) return;
        header.findViewById(R.id.search_results_empty).setVisibility(
            View.VISIBLE);
        Throwable t = null;
        if (msg.getData().containsKey("exception")) {
          t = (Throwable) msg.getData().getSerializable("exception");
        }
          if (progress != null && progress.isShowing()) {
              progress.hide();
          }
          // ensure the ui is ready to have another request
          mainActivity.working(false);
          ((ExceptionHandlingFragmentActivity) getActivity()).onException(
              "Unable to get Search Results", t);

      }
    });

    // Reads the reply and fills the list. A parse failure in both formats goes to the failed
    // callback instead, which hides the dialog and clears working.
    getSearchRequest.withSuccessCallback(new Handler() {

      @Override
      public void handleMessage(Message msg) {
        if (!isAdded()) return;

        int totalResults = 0;
        // This local page shadows the field, so the paging text follows the page the server
        // reports.
        int page = 1;
        int pageSize;

        JSONArray results = null;

        List<SearchResult> resultList = new ArrayList<SearchResult>();
        try {

          // First tries the paged shape: totalResults, page, pageSize, and a results string
          // holding an object with a list array.
          String json = msg.getData().getSerializable("json").toString();
          JSONObject jsonObj = new JSONObject(json);

          totalResults = jsonObj.getInt("totalResults");
          page = jsonObj.getInt("page");
          pageSize = jsonObj.getInt("pageSize");

          JSONObject jsonResult = new JSONObject(jsonObj.getString("results"));

          results = jsonResult.getJSONArray("list");
        } catch (Exception e) {
          // If this fallback also fails, the first parse exception e is forwarded, not e1.
          try {
            String json = msg.getData().getSerializable("json").toString();
            // plain array response without paging data
            JSONArray jsonArray = new JSONArray(json);

            results = jsonArray;
            page = 1;
            pageSize = totalResults = jsonArray.length();
          } catch (JSONException e1) {
            getSearchRequest
                .getFailedCallback()
                .sendMessage(
                    new MessageBuilder().withException(e).getMessage());
            return;
          }
        }

        final List<SearchResult> searchResults =
            extractSearchResultsFromJson(results);

        resultList.addAll(searchResults);

        final SearchResultListAdapter resultsAdapter =
            new SearchLibraryResultListAdapter(getMainActivity(), resultList,
                                               query);
        list.setAdapter(resultsAdapter);

        // With no results, both empty notices appear in the header.
        if (resultList.isEmpty()) {
          header.findViewById(R.id.search_results_empty).setVisibility(
              View.VISIBLE);

          header.findViewById(R.id.search_results_empty_more).setVisibility(
              View.VISIBLE);
        }

        // Hides the list's empty placeholder and shows the list, even when there are no results,
        // so the header notices stay visible.
        getActivity().findViewById(android.R.id.empty)
            .setVisibility(View.GONE);
        getActivity().findViewById(android.R.id.list).setVisibility(
            View.VISIBLE);

        try {
          // The first shown index is derived from the server's page and its page size.
          // For example, page 2 with pageSize 10 and 10 results gives 11, and the end is min(10 +
          // 10, totalResults), so "11-20". A plain-array reply gives page 1 and pageSize equal to
          // its length, so 7 items show as "1-7".
          int startResult = ((page - 1) * pageSize) + 1;
          // End index is capped at totalResults. For example, page 3 with 10 per page and 25 total
          // gives 21-25.
          int endResult =
              Math.min((startResult - 1) + results.length(),
                       totalResults);

          // Paging shows only when the total exceeds the requested page size of 10. For example, 8
          // results hide it.
          header.findViewById(R.id.search_paging_container).setVisibility(
              totalResults > getSearchRequest.getPageSize() ? View.VISIBLE
                  : View.GONE);

          pagesText
              .setText("Viewing results\n" + startResult + "-" + endResult
                  + " of " + totalResults);
          pagesText.setVisibility(View.VISIBLE);

          // Next appears while results remain after this page. For example, 11-20 of 25 shows it,
          // and 21-25 of 25 does not.
          boolean showNext = false;
          if (endResult < totalResults) {
            showNext = true;
          }
          // INVISIBLE rather than GONE keeps each button's space, so the layout does not shift.
          previous.setVisibility(page > 1 ? View.VISIBLE
              : View.INVISIBLE);
          next.setVisibility(showNext ? View.VISIBLE : View.INVISIBLE);
          resultsAdapter.setShouldShowSearchStoreItem(true);
        } catch (Exception e) {

          // Any error while computing or showing paging hides all paging controls but keeps the
          // list.
          pagesText.setVisibility(View.INVISIBLE);
          previous.setVisibility(View.INVISIBLE);
          next.setVisibility(View.INVISIBLE);
          header.findViewById(R.id.search_paging_container).setVisibility(
              View.GONE);
        }

          if (progress != null && progress.isShowing()) {
              progress.hide();
          }
          // ensure the ui is ready to have another request
        mainActivity.working(false);
      }

    });

    // Both callbacks are attached before the request is sent, so either reply has a handler.
    LibraryService.getInstance(mainActivity).getSearch(
        getSearchRequest);

    getMainActivity().afterLoadFragment();
  }

  /**
   * Entries missing id, bookId, hasAudioSearchResults or matchedBookmarks, or with a malformed
   * bookmark, are dropped whole. Missing optional text fields become empty strings.
   */
  private List<SearchResult> extractSearchResultsFromJson(JSONArray results) {
    List<SearchResult> resultList = new ArrayList<SearchResult>();
    for (int i = 0; i < results.length(); ++i) {
      try {
        JSONObject jsonResult = results.getJSONObject(i);

        SearchResult searchResult =
            new SearchResult()
                .withId(jsonResult.getInt("id"))
                .withBookId(jsonResult.getInt("bookId"))
                .withTitle(jsonResult.has("title")?jsonResult.getString("title"):"")
                .withDescription(jsonResult.has("description")?jsonResult.getString("description"):"")
                .withFragment(jsonResult.has("fragment")?jsonResult.getString("fragment"):"")
                .withImageUrl(jsonResult.has("image")?jsonResult.getString("image"):"")
                .withGuideTitle(jsonResult.has("guideTitle")?jsonResult.getString("guideTitle"):"")
                .withGuideImageUrl(jsonResult.has("guideImageUrl")?jsonResult.getString("guideImageUrl"):"")
                .withHasAudioResults(jsonResult.getBoolean("hasAudioSearchResults"))
                .withContentMatchFragment(jsonResult.has("contentMatchFragment")?jsonResult.getString("contentMatchFragment"):"");

        JSONArray bookmarks = jsonResult.getJSONArray("matchedBookmarks");
        for (int j = 0; j < bookmarks.length(); ++j) {
          JSONObject bookmarkJson = bookmarks.getJSONObject(j);

          // The bookmark's string value is parsed as a decimal and rounded. For example, "12.6"
          // becomes 13.
          searchResult.addBookmark(bookmarkJson.getString("name"),
                                   (int) Math.round(Double.parseDouble(bookmarkJson
                                       .getString("string"))));
        }

        resultList.add(searchResult);

      } catch (Exception e) {
        // skip malformed results
      }
    }
    return resultList;
  }

  @Override
  public int getMenuId() {
    return R.menu.library_search;
  }

  /**
   * Stores the chosen shelf name in KnowledgeApp and restarts the search on its first page.
   */
  private class ShelvesOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final Spinner spinner;

    ShelvesOnItemSelectedListener(Spinner spinner) {
      this.spinner = spinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

      KnowledgeApp app = KnowledgeApp.getInstance(getMainActivity());
      String old = app.getLibraryQueryShelf();
      String selectedShelf = parent.getItemAtPosition(position).toString();

      // Comparing with the stored shelf stops setSelection calls from starting repeated searches.
      if (!old.equals(selectedShelf)) {
        // Keeps the current query and changes only the shelf.
        app.withLibrarySearch(app.getLibraryQuery(), selectedShelf);
        spinner.setSelection(position);
        // another shelf starts again at its first page
        page = 1;
        performSearch();
      }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      // don't care
    }

  }

  @Override
  public boolean shouldShowNavDrawer() {
    // Hides the navigation drawer for this results screen.
    return false;
  }

  @Override
  public String getTitle() {
    return "Library Search Results";
  }

}
