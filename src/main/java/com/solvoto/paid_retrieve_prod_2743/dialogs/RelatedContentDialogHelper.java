/*
 * Shows a dialog for one related guide. If the guide has no pages yet, initialize fetches its
 * extended record from GuideService and replaces relatedContent before displaying it.
 * displayRelatedContent then takes one of three paths: it loads an owned guide inside this app
 * when the app acts as a library, or it starts the installed app of an owned guide, or else it
 * fills the dialog with the cover, title, description, Play Store buttons and a contents preview
 * built by LoadContentsPreviewTask. The working indicator set in initialize is cleared on
 * dismissal or once the dialog is filled.
 */
package com.solvoto.paid_retrieve_prod_2743.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetSpecificRelatedContentRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.model.Bookmark;
import com.solvoto.paid_retrieve_prod_2743.model.RelatedContent;
import com.solvoto.paid_retrieve_prod_2743.model.Video;

public class RelatedContentDialogHelper implements DialogHelper {

    public static final int LAYOUT = R.layout.dialog_related_content;

    private final Dialog dialog;
    /**
     * The inner LoadContentsPreviewTask also reads this view to find the preview views.
     */
    public final View rootView;
    private final MainGuideActivity activity;
    private boolean initialized = false;

    /**
     * When the record passed in has no pages, the success handler replaces it with the fetched
     * extended record.
     */
    private RelatedContent relatedContent;

    /**
     * As in the other helpers, the layout is inflated without a parent, the given listener backs
     * the Close button, and dismissal clears the activity's working indicator.
     */
    public RelatedContentDialogHelper(RelatedContent relatedContent, final MainGuideActivity activity, DialogInterface.OnClickListener onCloseClickListener) {
        this.relatedContent = relatedContent;
        this.activity = activity;

        rootView = activity.getLayoutInflater().inflate(LAYOUT, null);

        dialog = new AlertDialog.Builder(activity).setView(rootView).setNeutralButton("Close", onCloseClickListener).create();
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                activity.working(false);
            }
        });
    }

    public RelatedContentDialogHelper(RelatedContent relatedContent, MainGuideActivity activity) {
        this(relatedContent, activity, DialogHelper.DEFAULT_ONCLICK_LISTENER);
    }

    @Override
    public void show() {
        dialog.show();
        if (!initialized) {
            initialize();
        }
    }

    @Override
    public void initialize() {
        activity.working(true);

        // The video group is hidden in this dialog. The title is shown at once from the record
        // passed in, with links not clickable and auto-link detection off, so it stays plain text.
        rootView.findViewById(R.id.video_group).setVisibility(View.GONE);
        final TextView relatedTitle = (TextView) rootView.findViewById(R.id.related_content_title);
        relatedTitle.setLinksClickable(false);
        relatedTitle.setAutoLinkMask(0);
        relatedTitle.setText(relatedContent.getTitle());

        // Pages are fetched only when the record has none, using an extended request keyed by the
        // record's guide id; a record that already has pages is displayed at once.
        if (relatedContent == null || relatedContent.getPages().isEmpty()) {
            final GetSpecificRelatedContentRequest getSpecificRelatedContentRequest = new GetSpecificRelatedContentRequest(activity)
                    .withExtended(true).withSpecificGuideId(relatedContent.getGuideId()).withSuccessCallback(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String jsonString = msg.getData().getSerializable("json").toString();
                    // The reply may come as a one-element array. Stripping the outer brackets
                    // turns "[{...}]" into "{...}" so that fromJson receives the object. The first
                    // and last characters are removed only when both are brackets.
                    if (jsonString.startsWith("[") && jsonString.endsWith("]")) {
                        jsonString = jsonString.substring(1, jsonString.length() - 1);
                    }

                    // Overwrites the field, so the branches in displayRelatedContent and the
                    // preview task all see the fetched record and its pages.
                    relatedContent = RelatedContent.fromJson(jsonString, activity);
                    displayRelatedContent();
                }
            });
            GuideService.getInstance(activity).getSpecificRelatedContent(getSpecificRelatedContentRequest);
        } else {
            displayRelatedContent();
        }
    }

    /**
     * The order of the branches matters: the library check comes first, so an owned guide is
     * loaded inside this app when it acts as a library, even if the guide's own app is installed.
     */
    private void displayRelatedContent() {
        final KnowledgeApp knowledgeApp = KnowledgeApp.getInstance(activity);

        if (knowledgeApp.isActAsLibrary() && relatedContent.isOwned()) {
            // Selects the guide with an empty third argument, closes this dialog and asks the
            // activity to load the guide.
            knowledgeApp.setGuide(relatedContent.getGuideId(), relatedContent.getTitle(), "");
            hide();
            activity.loadGuide();
        } else if (relatedContent.isOwned() && relatedContent.isAppInstalled(activity)) {
            // Starts an activity with the guide's package name as the intent action, then closes
            // the dialog.
            activity.startActivity(new Intent(relatedContent.getGooglePlayPackage()));
            hide();
        } else {
            final TextView relatedTitle = (TextView) rootView.findViewById(R.id.related_content_title);
            final TextView relatedDescription = (TextView) rootView.findViewById(R.id.related_content_description);
            final ImageView imageCover = (ImageView) rootView.findViewById(R.id.related_content_cover);
            final ImageButton buyButton = (ImageButton) rootView.findViewById(R.id.related_content_buy_button);
            final TextView priceButton = (TextView) rootView.findViewById(R.id.related_content_price_button);
            // Everything here sits in one try with an empty catch. A failure part way leaves the
            // remaining views unchanged, but the lines after the block still hide the spinner and
            // clear working.
            try {
                Drawable d = activity.getResources().getDrawable(R.drawable.loading);
                imageCover.setImageDrawable(d);
                // The preview task starts after the loading placeholder is set and builds the
                // contents text off the UI thread from relatedContent's pages.
                new LoadContentsPreviewTask().execute();
                // Loads the cover from its URL and keeps the loading drawable as the placeholder
                // until the image arrives.
                UrlImageViewHelper.setUrlDrawable(imageCover, relatedContent.getCoverImageUrl(), R.drawable.loading);
                relatedTitle.setText(relatedContent.getTitle());
                relatedDescription.setText(relatedContent.getDescription());
                // A null or empty description hides its view instead of leaving it blank.
                if (relatedContent.getDescription() == null || relatedContent.getDescription().length() <= 0) {
                    relatedDescription.setVisibility(View.GONE);
                } else {
                    relatedDescription.setVisibility(View.VISIBLE);
                }
                // The buy image and the price text both open the same Play Store page.
                buyButton.setOnClickListener(new OnClickGooglePlayButton(relatedContent.getGuideId(), relatedContent.getGooglePlayPackage()));
                buyButton.setVisibility(View.VISIBLE);
                priceButton.setOnClickListener(new OnClickGooglePlayButton(relatedContent.getGuideId(), relatedContent.getGooglePlayPackage()));
                priceButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }

            // This point is reached whether or not the block above threw, so in this branch the
            // spinner is always hidden and working is always cleared; the other two branches clear
            // working through hide and the dismiss listener.
            rootView.findViewById(R.id.related_content_loading).setVisibility(View.GONE);

            activity.working(false);
        }
    }

    @Override
    public void hide() {
        dialog.hide();

        try {
            dialog.dismiss();
        } catch (Exception ex) {
            // silently do nothing
        }
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowing();
    }

    public class OnClickGooglePlayButton implements View.OnClickListener {

        private final int guideId;
        private final String googlePlayPackage;

        public OnClickGooglePlayButton(int guideId, String googlePlayPackage) {
            this.guideId = guideId;
            this.googlePlayPackage = googlePlayPackage;
        }

        @Override
        public void onClick(View view) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(String.format("market://details?id=%s", googlePlayPackage))));
        }
    }

    /**
     * Builds an HTML table of contents on a background thread: one bullet with a bold title per
     * page, and under each page its bookmarks in italics, indented by five non-breaking spaces.
     * For example, page Intro with bookmark Setup adds a bullet, then <strong>Intro</strong><br/>,
     * then the indent, then <em>Setup</em><br/>. onPreExecute shows a loading drawable on the text
     * view, and onPostExecute renders the HTML on the UI thread and removes the drawable.
     */
    public class LoadContentsPreviewTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
         * so the read sees the finished text.
         */
        final StringBuffer buffer = new StringBuffer();
        /**
         * Looked up through the outer rootView when the task object is created.
         */
        final TextView tocTextView = (TextView) rootView.findViewById(R.id.related_content_toc_preview);

        @Override
        protected Void doInBackground(Void... voids) {

            buffer.append("<html>");

            for (Video video : relatedContent.getPages()) {

                buffer.append("&bull; ")
                        .append("<strong>").append(video.getTitle()).append("</strong>")
                        .append("<br/>");

                if (!video.getBookmarks().isEmpty()) {
                    for (Bookmark bookmark : video.getBookmarks()) {
                        buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                                .append("<em>").append(bookmark.getLabel()).append("</em>")
                                .append("<br/>");
                    }
                }

            }

            buffer.append("</html>");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Drawable d = activity.getResources().getDrawable(R.drawable.loading);

            tocTextView.setVisibility(View.VISIBLE);
            // Places the loading drawable above the text while the preview is being built.
            tocTextView.setCompoundDrawables(null, d, null, null);
        }

        @Override
        protected void onPostExecute(Void result) {
            tocTextView.setText(Html.fromHtml(buffer.toString()));
            tocTextView.setCompoundDrawables(null, null, null, null);

            // When text has been built, the section header above the preview is shown as well.
            if (buffer.toString().length() > 0) {
                rootView.findViewById(R.id.related_content_preview_header).setVisibility(View.VISIBLE);
                tocTextView.setVisibility(View.VISIBLE);
            } else {
                tocTextView.setVisibility(View.GONE);
            }

            super.onPostExecute(result);
        }
    }
}
