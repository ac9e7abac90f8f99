/*
 * Shows search hits as list rows, each with a title, optional guide banner and image, up to two
 * cleaned-up text fragments, a transcript-search button and tappable bookmarks. An optional store
 * row can be appended after the first fifty hits. Tapping a row or a bookmark picks the hit's book
 * through KnowledgeApp, then asks MainGuideActivity to load the page and, after short delays, the
 * guide. The transcript button opens a dialog that fetches matches through GuideService and lists
 * them once the reply arrives.
 */
package com.solvoto.paid_retrieve_prod_2743.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetSearchTranscriptRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResultBookmark;
import com.solvoto.paid_retrieve_prod_2743.model.TranscriptSearchResultModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchResultListAdapter extends BaseAdapter {

    /**
     * Largest number of real hits getCount lets the list show.
     */
    protected static final int MAX_RESULTS = 50;
    /**
     * How many fragment paragraphs getView keeps from one hit; later matches are dropped.
     */
    protected static final int MAX_FRAGMENTS = 2;

    /**
     * Holds copies of the caller's references, so adding or removing the store row never changes
     * the list passed in.
     */
    protected final List<SearchResult> results = new ArrayList<>();
    protected final MainGuideActivity guideActivity;
    protected final LayoutInflater inflater;
    protected final String query;
    /**
     * When true, getView strips time stamps out of each kept fragment before showing it.
     */
    protected static final boolean REMOVE_TIMES_FROM_FRAGMENT = true;
    // Sentinel entry rendered as the "search the store" button
    protected final int SEARCH_STORE_ITEM_ID = -25656;
    /**
     * getView spots this entry by its id alone, so no real hit may use the same id.
     */
    protected final SearchResult SEARCH_STORE_ITEM = new SearchResult().withId(SEARCH_STORE_ITEM_ID).withBookId(0);
    protected boolean shouldShowSearchStoreItem = false;

    public SearchResultListAdapter(MainGuideActivity context, List<SearchResult> results, String query) {

        guideActivity = context;

        this.results.addAll(results);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.query = query;

    }

    @Override
    public int getCount() {
        // Caps the list at 50 rows, plus the store sentinel, which sits right after them.
        return Math.min(results.size(), shouldShowSearchStoreItem ? MAX_RESULTS + 1 : MAX_RESULTS);
    }


    @Override
    public Object getItem(int position) {
        return results.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns this so the call can be chained after the constructor. The contains check keeps the
     * sentinel from being added twice. With 70 hits it goes in at index 50, where getCount's cap
     * of 51 still shows it; with 12 hits it goes at the end, index 12.
     */
    public SearchResultListAdapter setShouldShowSearchStoreItem(boolean shouldShowSearchStoreItem) {

        this.shouldShowSearchStoreItem = shouldShowSearchStoreItem;

        if (!shouldShowSearchStoreItem) {
            results.remove(SEARCH_STORE_ITEM);
        } else if (!results.contains(SEARCH_STORE_ITEM)) {
            results.add(Math.min(results.size(), MAX_RESULTS), SEARCH_STORE_ITEM);
        }

        return this;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled store row has no result views, so a result row is inflated in its place.
        if (convertView == null || convertView.findViewById(R.id.search_result_title) == null) {
            convertView = inflater.inflate(R.layout.search_result_item, null);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.search_result_title);
        TextView descriptionView = (TextView) convertView.findViewById(R.id.search_result_description);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.search_result_image);
        LinearLayout bookmarksContainer = (LinearLayout) convertView.findViewById(R.id.search_result_bookmarks);
        Button searchTranscriptButton = (Button) convertView.findViewById(R.id.search_transcript_button);

        final SearchResult item = results.get(position);

        // The store row is inflated fresh on every call rather than reused, and its click runs a
        // store search for the same query.
        if (item.getId() == SEARCH_STORE_ITEM_ID) {

            View view = inflater.inflate(R.layout.search_store_button_item, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideActivity.loadSearchStoreFragmentForQuery(query);
                }
            });

            return view;

        }

        titleView.setText(item.getTitle());

        try {

            // Guide image item
            ImageView guideImage = (ImageView) convertView.findViewById(R.id.search_result_guide_image);

            // The guide banner only appears when the hit has a non-empty guide image URL. If
            // loading throws, the banner image is hidden.
            if (item.getGuideImageUrl() != null && item.getGuideImageUrl().length() > 0) {

                convertView.findViewById(R.id.search_result_guide_container).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.search_result_guide_title)).setText(item.getGuideTitle());
                guideImage.setVisibility(View.VISIBLE);

                try {
                    // Shows the loading drawable until the image arrives and keeps the cached copy
                    // for seven days.
                    UrlImageViewHelper.setUrlDrawable(guideImage, item.getGuideImageUrl(), R.drawable.loading, DateUtils.DAY_IN_MILLIS * 7);
                } catch (Throwable e) {
                    guideImage.setVisibility(View.GONE);
                }

            } else {
                convertView.findViewById(R.id.search_result_guide_container).setVisibility(View.GONE);
                guideImage.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
        }


        // Set on every call because recycled rows may still show the button from another hit.
        searchTranscriptButton.setVisibility(item.isHasAudioResults() ? View.VISIBLE : View.GONE);
        searchTranscriptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTranscriptSearchDialog(item.getId(), item.getBookId(), query);
            }
        });

        // A null or empty fragment stays "", so the matcher finds nothing and frag stays empty.
        String fragment = "";
        if (item.getContentMatchFragment() != null && item.getContentMatchFragment().length() > 0) {
            fragment = item.getContentMatchFragment();
        }

        int matches = 0;
        StringBuffer frag = new StringBuffer();
        // DOTALL lets one paragraph span line breaks, and the lazy .*? stops each match at its own
        // closing tag rather than the last one in the text.
        Pattern pattern = Pattern.compile("<p class=\"fragment\">.*?</p>", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(fragment);
        while (matcher.find()) {
            matches++;
            // Counts before the check, so the third match ends the loop and only two paragraphs
            // are kept.
            if (matches > MAX_FRAGMENTS) break;
            String string = matcher.group(0);
            if (REMOVE_TIMES_FROM_FRAGMENT)
                string = string.replaceAll("\\d+:\\d+\\.\\d+:?", "");
            frag.append(string);
        }


        imageView.setVisibility(View.VISIBLE);
        if (item.getImageUrl() == null || item.getImageUrl().length() == 0) {
            // INVISIBLE keeps the image's space so rows line up. The description branch below
            // changes it to GONE when text fills the row.
            imageView.setVisibility(View.INVISIBLE);
        } else {
            UrlImageViewHelper.setUrlDrawable(imageView, item.getImageUrl(), null, DateUtils.DAY_IN_MILLIS * 7, new UrlImageViewCallback() {
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                    // Shows the view again once the bitmap has loaded, because the view may have
                    // been hidden while the row was recycled.
                    imageView.setVisibility(View.VISIBLE);
                }
            });
        }

        descriptionView.setText(fragment);
        // Hidden by default. The raw fragment set just above only stays in the view unseen.
        descriptionView.setVisibility(View.GONE);

        // Fragment text shows only when a paragraph was found and the row has neither audio
        // results nor bookmarks, so it never competes with those.
        if (frag.length() > 0 && !item.isHasAudioResults() && item.getBookmarks().isEmpty()) {
            descriptionView.setText(Html.fromHtml(frag.toString()));
            descriptionView.setVisibility(View.VISIBLE);
            if (imageView.getVisibility() == View.INVISIBLE) {
                imageView.setVisibility(View.GONE);
            }
        }

        if (item.getBookmarks().isEmpty()) {

            bookmarksContainer.setVisibility(View.GONE);

        } else {

            // Clears bookmark views left from an earlier hit before adding this hit's bookmarks.
            bookmarksContainer.removeAllViews();

            for (SearchResultBookmark searchResultBookmark : item.getBookmarks()) {

                View bookmarkView = inflater.inflate(R.layout.search_result_bookmark_item, null);
                TextView labelTextView = (TextView) bookmarkView.findViewById(R.id.search_result_bookmark_label);
                TextView timeTextView = (TextView) bookmarkView.findViewById(R.id.search_result_bookmark_time);

                labelTextView.setText(searchResultBookmark.getLabel());
                // Bookmark times are multiplied by 1000 before getTime, so they are read as
                // seconds; 125 becomes "(02:05)".
                timeTextView.setText(String.format("(%s)", getTime(searchResultBookmark.getTime() * 1000)));

                bookmarkView.setOnClickListener(getBookmarkOnClickListener(item, searchResultBookmark));
                bookmarkView.setTag(searchResultBookmark);

                bookmarksContainer.addView(bookmarkView);

            }

            bookmarksContainer.setVisibility(View.VISIBLE);

        }

        // Fresh listeners each call, so a recycled row opens the hit now shown rather than an
        // older one.
        convertView.setOnClickListener(getSearchResultOnClickListener(item));
        convertView.setTag(item);

        return convertView;

    }

    /**
     * Kept as an overridable hook so a subclass can change what a bookmark tap does.
     */
    protected View.OnClickListener getBookmarkOnClickListener(SearchResult item, SearchResultBookmark searchResultBookmark) {
        return new BookmarkOnClickListener(item, searchResultBookmark, guideActivity);
    }

    protected View.OnClickListener getSearchResultOnClickListener(SearchResult item) {
        return new SearchResultOnClickListener(item, guideActivity);
    }


    /**
     * Opens a hit's page at a bookmark's time, then loads the guide.
     */
    class BookmarkOnClickListener implements View.OnClickListener {
        final SearchResult searchResult;
        final SearchResultBookmark bookmark;
        final MainGuideActivity mainGuideActivity;

        public BookmarkOnClickListener(SearchResult searchResult, SearchResultBookmark bookmark, MainGuideActivity context) {
            this.searchResult = searchResult;
            this.bookmark = bookmark;
            this.mainGuideActivity = context;
        }
        public void onClick(View v) {

            // The guide title and the third value are passed as empty strings here, unlike the row
            // tap, which passes the guide title.
            KnowledgeApp.getInstance(guideActivity).setGuide(searchResult.getBookId(), "", "");

            // The page id and time are read before any loading starts; the time is passed as its
            // decimal text.
            final int pageId = searchResult.getId();
            final String time = String.valueOf(bookmark.getTime());

            mainGuideActivity.working(true);
            mainGuideActivity.loadPage(pageId, time);

            // A null Runnable makes the delayed message reach handleMessage
            new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    mainGuideActivity.loadGuide(false);
                }

            }.postDelayed(null, 800);

        }
    }

    /**
     * Opens a hit's page and its guide on a row tap.
     */
    class SearchResultOnClickListener implements View.OnClickListener {
        final SearchResult searchResult;
        final MainGuideActivity mainGuideActivity;

        public SearchResultOnClickListener(SearchResult searchResult, MainGuideActivity context) {
            this.searchResult = searchResult;
            this.mainGuideActivity = context;
        }
        public void onClick(View v) {

            mainGuideActivity.working(true);

            // The book is selected before either delayed load, so both loads run against it.
            KnowledgeApp.getInstance(mainGuideActivity).setGuide(searchResult.getBookId(), searchResult.getGuideTitle(), "");

            // A Handler made this way runs on the thread the click arrives on. The page loads at
            // 300 ms and the guide at 800 ms, so the page request always starts first.
            new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    mainGuideActivity.loadPage(SearchResultOnClickListener.this.searchResult.getId());
                }
            }.postDelayed(null, 300);

            new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    mainGuideActivity.loadGuide(false);
                }
            }.postDelayed(null, 800);

        }
    }


    /**
     * Shows the dialog at once and fills its list when the transcript request succeeds.
     */
    protected void showTranscriptSearchDialog(final int pageId, final int bookId, final String query) {

        AlertDialog.Builder builder = new AlertDialog.Builder(guideActivity);
        final View rootView = guideActivity.getLayoutInflater().inflate(R.layout.dialog_search_transcript, null);

        TextView queryText = (TextView) rootView.findViewById(R.id.search_results_query);
        // The query is HTML-encoded so its text is not read as markup, and String.valueOf turns a
        // null query into the text "null".
        queryText.setText(Html.fromHtml(String.format("Search Results for: <strong>%s</strong>", TextUtils.htmlEncode(String.valueOf(query)))));

        builder.setView(rootView)
                .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // The dialog is created before the request so the callback can hand it to the row adapter.
        final AlertDialog dialog = builder.create();

        dialog.show();

        GetSearchTranscriptRequest request =
                new GetSearchTranscriptRequest(guideActivity)
                        .withPageId(pageId)
                        .withGuideId(bookId)
                        .withQuery(query);

        request.withSuccessCallback(new Handler() {
            public void handleMessage(Message msg) {
                try {
                    // The reply arrives as a serializable under "json" and is rebuilt into a JSON
                    // array of match objects.
                    String jsonString = msg.getData().getSerializable("json").toString();
                    JSONArray array = new JSONArray(jsonString);
                    List<TranscriptSearchResultModel> results = new ArrayList();

                    for (int i = 0; i < array.length(); i++) {
                        TranscriptSearchResultModel resultModel = TranscriptSearchResultModel.fromJson(bookId, array.getJSONObject(i));
                        // Only models flagged to show reach the list; the others are dropped.
                        if (resultModel.isShouldShow())
                            results.add(resultModel);
                    }

                    // The loading view is hidden only after all items parse, so a JSONException
                    // leaves it showing and the list stays empty.
                    rootView.findViewById(R.id.search_transcript_loading).setVisibility(View.GONE);
                    ListView list = (ListView) rootView.findViewById(android.R.id.list);
                    list.setAdapter(new TranscriptionSearchResultListAdapter(guideActivity, results, query, dialog));

                } catch (JSONException e) {
                }
            }
        });

        // Starts the request; the success handler above runs later, when the reply comes.
        GuideService.getInstance(guideActivity).getSearchTranscript(request);
    }

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss once there is at least one hour, padding each
     * part to two digits. For 3,725,000 ms that gives 3725 s, so 05 seconds, 02 minutes (62 mod
     * 60) and 01 hour, which is "01:02:05". Hours are taken modulo 24.
     */
    protected String getTime(int millis) {

        int timeInSeconds = millis / 1000;
        int secondsToDisplay = timeInSeconds % 60;
        int minutesToDisplay = (millis / 60000) % 60;
        int hoursToDisplay = (millis / 3600000) % 24;

        StringBuilder formattedMinutes = new StringBuilder(String.valueOf(minutesToDisplay));
        StringBuilder formattedSeconds = new StringBuilder(String.valueOf(secondsToDisplay));
        StringBuilder formattedHours = new StringBuilder(String.valueOf(hoursToDisplay));

        if (formattedSeconds.length() == 1) {
            formattedSeconds.insert(0, "0");
        }

        if (formattedMinutes.length() == 1) {
            formattedMinutes.insert(0, "0");
        }

        if (formattedHours.length() == 1) {
            formattedHours.insert(0, "0");
        }

        // When hours reach 0, for example at 65,000 ms, the hour part is left out and the result
        // is "01:05".
        if (hoursToDisplay <= 0) {
            return formattedMinutes + ":" + formattedSeconds;
        } else {
            return formattedHours + ":" + formattedMinutes + ":" + formattedSeconds;
        }

    }



}
