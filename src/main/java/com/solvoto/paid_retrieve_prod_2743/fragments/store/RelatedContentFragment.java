package com.solvoto.paid_retrieve_prod_2743.fragments.store;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.model.Bookmark;
import com.solvoto.paid_retrieve_prod_2743.model.RelatedContent;
import com.solvoto.paid_retrieve_prod_2743.model.Video;

/**
 * One related guide as a screen: cover, title, description, a preview of its contents and the buy
 * button that opens its store page.
 */
public class RelatedContentFragment extends AbstractGuideFragment {

    private final RelatedContent relatedContent;

    public RelatedContentFragment(RelatedContent relatedContent) {
        this.relatedContent = relatedContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_related_content, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        View rootView = getView();

        ((TextView) rootView.findViewById(R.id.related_content_title)).setText(relatedContent.getTitle());
        TextView description = (TextView) rootView.findViewById(R.id.related_content_description);
        description.setText(relatedContent.getDescription());
        // The description is hidden when it is null or empty.
        description.setVisibility(relatedContent.getDescription() == null || relatedContent.getDescription().length() == 0 ? View.GONE : View.VISIBLE);

        // The loading drawable stays as the placeholder until the cover URL has loaded.
        UrlImageViewHelper.setUrlDrawable((ImageView) rootView.findViewById(R.id.related_content_cover), relatedContent.getCoverImageUrl(), R.drawable.loading);

        // Same contents list as the dialog: each page title bold, its bookmarks italic below it.
        StringBuffer buffer = new StringBuffer();
        for (Video video : relatedContent.getPages()) {
            buffer.append("&bull; <strong>").append(video.getTitle()).append("</strong><br/>");
            for (Bookmark bookmark : video.getBookmarks()) {
                buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<em>").append(bookmark.getLabel()).append("</em><br/>");
            }
        }
        // Content fetched without its pages has no preview.
        int previewVisibility = relatedContent.getPages().isEmpty() ? View.GONE : View.VISIBLE;
        rootView.findViewById(R.id.related_content_preview_header).setVisibility(previewVisibility);
        TextView preview = (TextView) rootView.findViewById(R.id.related_content_toc_preview);
        preview.setText(Html.fromHtml(buffer.toString()));
        preview.setVisibility(previewVisibility);

        rootView.findViewById(R.id.related_content_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("market://details?id=%s", relatedContent.getGooglePlayPackage()))));
            }
        });

        getMainActivity().working(false);
    }

    @Override
    public String getTitle() {
        return relatedContent.getTitle();
    }
}
