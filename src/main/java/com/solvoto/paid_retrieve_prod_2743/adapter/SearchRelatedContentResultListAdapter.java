/*
 * Lists related content search results, at most 50, reusing one row layout for each. Each row
 * shows a title, an optional guide block with its own title and image, an HTML fragment as
 * description, an optional image, and a list of bookmarks whose times getTime formats. Clicking a
 * row or a bookmark calls working(true) and requests the specific related content for the result's
 * book id. The success handler parses the returned JSON and opens the related content fragment. In
 * library mode, when the library holds that guide, it loads the result's page directly, passing
 * the bookmark time for a bookmark.
 */
package com.solvoto.paid_retrieve_prod_2743.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetSpecificRelatedContentRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.model.RelatedContent;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResultBookmark;

import java.util.List;

public class SearchRelatedContentResultListAdapter extends BaseAdapter {

    /**
     * Upper bound on rows shown. getCount returns the smaller of this and the list size, so 120
     * results show as 50 rows and 12 results as 12.
     */
    private static final int MAX_RESULTS = 50;

    private List<SearchResult> results;
    private final LayoutInflater inflater;
    private MainGuideActivity context;

    public SearchRelatedContentResultListAdapter(MainGuideActivity context, List<SearchResult> results) {
        this.context = context;
        this.results = results;
        this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return Math.min(results.size(), MAX_RESULTS);
    }

    @Override
    public Object getItem(int i) {
        return results.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position also serves as the item id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A recycled row is reused as it stands, so each branch below sets the visibility and
        // content of every view it touches; otherwise a previous result's state would remain.
        if (convertView==null)
            convertView = inflater.inflate(R.layout.search_result_item, null);

        TextView title = (TextView) convertView.findViewById(R.id.search_result_title);
        TextView descr = (TextView) convertView.findViewById(R.id.search_result_description);
        ImageView img = (ImageView) convertView.findViewById(R.id.search_result_image);
        LinearLayout bookmarksLayout = (LinearLayout) convertView.findViewById(R.id.search_result_bookmarks);

        SearchResult result = results.get(i);

        title.setText(result.getTitle());

        // The guide block is shown only when the guide image URL is non-null and non-empty.
        // Otherwise the whole container is hidden.
        if ( result.getGuideImageUrl()!=null && result.getGuideImageUrl().length()>0 ) {

            convertView.findViewById(R.id.search_result_guide_container).setVisibility(View.VISIBLE);

            TextView guideTitle = (TextView) convertView.findViewById(R.id.search_result_guide_title);
            guideTitle.setText(result.getGuideTitle());

            ImageView guideImage = (ImageView) convertView.findViewById(R.id.search_result_guide_image);
            guideImage.setVisibility(View.VISIBLE);
            try {
                // The cache lifetime is one week. If setting the image throws anything, the guide
                // image is hidden instead of failing the row.
                UrlImageViewHelper.setUrlDrawable(guideImage, result.getGuideImageUrl(), R.drawable.loading, DateUtils.WEEK_IN_MILLIS);
            } catch (Throwable th){
                guideImage.setVisibility(View.GONE);
            }

        }
        else
            convertView.findViewById(R.id.search_result_guide_container).setVisibility(View.GONE);

        // The fragment is rendered as HTML. A null or empty fragment clears the text, so a
        // recycled row keeps no old description.
        if (result.getFragment()!=null && result.getFragment().length()>0)
            descr.setText(Html.fromHtml(result.getFragment()));
        else
            descr.setText("");

        // The image starts invisible and becomes visible only in the load callback, so the row
        // keeps its space but shows nothing until the bitmap arrives. With no URL it is set to
        // GONE and takes no space.
        img.setVisibility(View.INVISIBLE);
        if (result.getImageUrl() != null && result.getImageUrl().length()>0) {

            UrlImageViewHelper.setUrlDrawable(img, result.getImageUrl(), null, DateUtils.WEEK_IN_MILLIS, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap bitmap, String url, boolean loadedFromCache) {
                    imageView.setVisibility(View.VISIBLE);
                }
            });
        }
        else
            img.setVisibility(View.GONE);

        // The layout is cleared before it is refilled, because a recycled row may still hold the
        // previous result's bookmark views.
        if (result.getBookmarks().isEmpty())
            bookmarksLayout.setVisibility(View.GONE);
        else {

            bookmarksLayout.removeAllViews();

            for (SearchResultBookmark bookmark : result.getBookmarks() ) {

                View bookmarkView = inflater.inflate(R.layout.search_result_bookmark_item, null);
                TextView bookmarkDescr = (TextView) bookmarkView.findViewById(R.id.search_result_bookmark_label);
                TextView bookmarkTime = (TextView) bookmarkView.findViewById(R.id.search_result_bookmark_time);
                bookmarkDescr.setText(bookmark.getLabel());
                // Bookmark times are multiplied by 1000 to give getTime milliseconds, so a time of
                // 75 shows as (01:15).
                bookmarkTime.setText(String.format("(%s)", getTime(bookmark.getTime() * 1000)));

                // Each bookmark view gets its own listener carrying the result and that bookmark,
                // and its tag holds the same bookmark.
                bookmarkView.setOnClickListener(new BookmarkOnClickListener(result, bookmark, context));
                bookmarkView.setTag(bookmark);

                bookmarksLayout.addView(bookmarkView);

            }
            bookmarksLayout.setVisibility(View.VISIBLE);
        }

        // The whole row gets a separate listener that opens the result without a bookmark time.
        convertView.setOnClickListener(new SearchResultOnClickListener(result, context));
        convertView.setTag(result);

        return convertView;

    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss when the hour part is above zero, padding each
     * part to two digits. Hours wrap at 24. For example, 3725000 gives h=1, m=2, s=5 and returns
     * 01:02:05, while 75000 gives h=0, m=1, s=15 and returns 01:15.
     */
    private String getTime(int millis) {

        int s = millis / 1000 % 60;
        int m = millis / 60000 % 60;
        int h = millis / 3600000 % 24;

        StringBuilder fm = new StringBuilder(String.valueOf(m));
        StringBuilder fs = new StringBuilder(String.valueOf(s));
        StringBuilder fh = new StringBuilder(String.valueOf(h));

        if (fs.length() == 1)
            fs.insert(0, "0");
        if (fm.length() == 1)
            fm.insert(0, "0");
        if (fh.length() == 1)
            fh.insert(0, "0");

        return h <= 0 ? fm + ":" + fs : fh + ":" + fm + ":" + fs;
    }

    private class BookmarkOnClickListener implements View.OnClickListener {

        final SearchResult item;
        final SearchResultBookmark searchResultBookmark;
        final MainGuideActivity context;

        public BookmarkOnClickListener(SearchResult result, SearchResultBookmark bookmark, MainGuideActivity context) {

            this.item = result;
            this.searchResultBookmark = bookmark;
            this.context = context;
        }

        @Override
        public void onClick(View view) {

            // working(true) is called before the request is sent, so it covers the wait until the
            // success handler runs.
            context.working(true);

            //Do request
            GuideService.getInstance(context).getSpecificRelatedContent(
                    new GetSpecificRelatedContentRequest(context) //Request object
                            .withSpecificGuideId(item.getBookId())
                            .withExtended(true)
                            .withSuccessCallback(new Handler() {
                                @Override
                                public void handleMessage(Message m) {

                                    // The response comes as a serializable stored under the key
                                    // json in the message data. Its string form is parsed into
                                    // RelatedContent.
                                    String json = m.getData().getSerializable("json").toString();

                                    RelatedContent relatedContent = RelatedContent.fromJson(json, context);

                                    KnowledgeApp app = KnowledgeApp.getInstance(context);

                                    // Order: an installed app always wins. Next, in library mode,
                                    // a result in a guide of the library (found by its book id)
                                    // opens at the bookmark time, passed as a string. Otherwise the
                                    // related content opens.
                                    if (relatedContent.isAppInstalled(context) )
                                        //Open standard related content
                                        context.loadRelatedContentFragment(relatedContent);
                                    else if (app.isActAsLibrary() && (null!=app.getLibrary()) && (null!=app.getLibrary().findGuideById(item.getBookId()) ) )
                                        context.loadPage(item.getId(), String.valueOf(searchResultBookmark.getTime()));
                                    else
                                        //Fall back to the related content
                                        context.loadRelatedContentFragment(relatedContent);


                                }
                            }));
        }
    }

    private class SearchResultOnClickListener implements View.OnClickListener {

        final SearchResult item;
        final MainGuideActivity context;

        public SearchResultOnClickListener(SearchResult result, MainGuideActivity context) {

            this.item = result;
            this.context = context;
        }

        @Override
        public void onClick(View view) {

            context.working(true);

            //Do request
            GuideService.getInstance(context).getSpecificRelatedContent(
                    new GetSpecificRelatedContentRequest(context) //Request object
                            .withSpecificGuideId(item.getBookId())
                            .withExtended(true)
                            .withSuccessCallback(new Handler(){
                                @Override
                                public void handleMessage(Message m){

                                    //Build RelatedContent from JSON
                                    String json = m.getData().getSerializable("json").toString();

                                    RelatedContent relatedContent = RelatedContent.fromJson(json, context);

                                    KnowledgeApp app = KnowledgeApp.getInstance(context);

                                    // The checks run in the same order as in the bookmark
                                    // listener: an installed app first, then a library guide
                                    // matched by book id, then the fallback.
                                    if (relatedContent.isAppInstalled(context))
                                        //Open standard related content
                                        context.loadRelatedContentFragment(relatedContent);
                                    else if (app.isActAsLibrary() && (null!=app.getLibrary()) && (null!=app.getLibrary().findGuideById(item.getBookId()) ) )
                                        context.loadPage(item.getId());
                                    else
                                        //Fall back to the related content
                                        context.loadRelatedContentFragment(relatedContent);

                                }
                            }));

        }
    }
}
