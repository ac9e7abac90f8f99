package com.solvoto.paid_retrieve_prod_2743.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResult;
import com.solvoto.paid_retrieve_prod_2743.model.SearchResultBookmark;
import com.solvoto.paid_retrieve_prod_2743.model.TranscriptSearchResultModel;

import java.util.Collections;
import java.util.List;

/**
 * The lines of one page's transcript that match a search, bookmarks and spoken lines in their own
 * row layouts, each with its time. A click closes the dialog and opens the page at that line.
 */
public class TranscriptionSearchResultListAdapter extends BaseAdapter {

    private final List<TranscriptSearchResultModel> results;
    private final MainGuideActivity guideActivity;
    private final LayoutInflater inflater;
    private final AlertDialog dialog;

    public TranscriptionSearchResultListAdapter(MainGuideActivity context, List<TranscriptSearchResultModel> results, String query, AlertDialog dialog) {
        this.guideActivity = context;
        this.results = results;
        this.dialog = dialog;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return results.get(position).isBookmark() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TranscriptSearchResultModel item = results.get(position);

        // The list recycles rows by view type, so a recycled row already has the right layout.
        if (convertView == null) {
            convertView = inflater.inflate(item.isBookmark() ? R.layout.search_result_transcript_bookmark_item
                    : R.layout.search_result_transcript_utterance_item, null);
        }

        // The time is in seconds; the html label marks the matched words.
        TextView labelView = (TextView) convertView.findViewById(R.id.label);
        labelView.setText(Html.fromHtml(String.format("(%s) %s", guideActivity.getTime(item.getTime() * 1000), item.getHtmlLabel())));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // As a bookmark of a search result: select the guide, open the page at the time,
                // then reload the guide's drawer.
                new SearchResultListAdapter(guideActivity, Collections.<SearchResult>emptyList(), null).new BookmarkOnClickListener(
                        new SearchResult().withId(item.getPageId()).withBookId(item.getGuideId()),
                        new SearchResultBookmark().withTime(item.getTime()), guideActivity).onClick(v);
            }
        });

        return convertView;
    }
}
