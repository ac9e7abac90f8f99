/*
 * Shows one related content item as a full screen by reusing the view of
 * RelatedContentDialogHelper. onCreateView builds the helper and returns its root view; onResume
 * then fills in the title, description and cover, starts the contents preview, wires the buy
 * button and ends the activity's working state. onResume reads the helper, so it depends on
 * onCreateView having run first.
 */
package com.solvoto.paid_retrieve_prod_2743.fragments.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.dialogs.RelatedContentDialogHelper;
import com.solvoto.paid_retrieve_prod_2743.fragments.AbstractGuideFragment;
import com.solvoto.paid_retrieve_prod_2743.model.RelatedContent;

/**
 * One related guide as a screen: cover, title, description, a preview of its contents and the buy
 * button that opens its store page.
 */
public class RelatedContentFragment extends AbstractGuideFragment {

    private final RelatedContent relatedContent;
    /**
     * Set only in onCreateView; the preview task and buy-button listener are inner classes of it.
     */
    private RelatedContentDialogHelper helper;

    public RelatedContentFragment(RelatedContent relatedContent) {
        this.relatedContent = relatedContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The detail dialog's view, never shown as a dialog: its preview task and buy button fill it.
        helper = new RelatedContentDialogHelper(relatedContent, getMainActivity());
        return helper.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        View rootView = getView();

        ((TextView) rootView.findViewById(R.id.related_content_title)).setText(relatedContent.getTitle());
        TextView description = (TextView) rootView.findViewById(R.id.related_content_description);
        description.setText(relatedContent.getDescription());
        // A null or empty description removes the view from the layout rather than leaving a blank
        // line.
        description.setVisibility(relatedContent.getDescription() == null || relatedContent.getDescription().length() == 0 ? View.GONE : View.VISIBLE);

        UrlImageViewHelper.setUrlDrawable((ImageView) rootView.findViewById(R.id.related_content_cover), relatedContent.getCoverImageUrl(), R.drawable.loading);
        // Hidden because everything shown comes from the RelatedContent this screen already holds.
        rootView.findViewById(R.id.related_content_loading).setVisibility(View.GONE);

        // Content fetched without its pages has no preview.
        if (!relatedContent.getPages().isEmpty()) {
            helper.new LoadContentsPreviewTask().execute();
        }

        View buyButton = rootView.findViewById(R.id.related_content_buy_button);
        // Each resume attaches a fresh listener, replacing the earlier one.
        buyButton.setOnClickListener(helper.new OnClickGooglePlayButton(relatedContent.getGuideId(), relatedContent.getGooglePlayPackage()));
        buyButton.setVisibility(View.VISIBLE);

        // Clears the activity's busy indicator once the screen is filled.
        getMainActivity().working(false);
    }

    @Override
    public String getTitle() {
        return relatedContent.getTitle();
    }
}
