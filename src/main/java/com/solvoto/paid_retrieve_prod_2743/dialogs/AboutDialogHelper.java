/*
 * Builds and fills an About dialog for MainGuideActivity. The constructor inflates the layout and
 * creates an AlertDialog with a Close button. show opens the dialog and then calls initialize
 * while the initialized flag is false, and initialize asks GuideService for the cover data. The
 * success handler turns the JSON reply into a coloured header, a title and up to two columns of
 * HTML content, and it hides whatever the reply lacks; the failure handler only hides the spinner.
 * The activity's working indicator is switched on in initialize and switched off when the dialog
 * is dismissed or when the reply cannot be parsed.
 */
package com.solvoto.paid_retrieve_prod_2743.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.android.URLImageParser;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetCoverRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.helper.MessageBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutDialogHelper implements DialogHelper {

    /**
     * Layout resource that the constructor inflates as the dialog's whole content view.
     */
    public static final int LAYOUT = R.layout.dialog_about_guide;

    private final Dialog dialog;
    private final View rootView;
    private final MainGuideActivity activity;
    /**
     * show reads this flag to decide whether initialize runs; it starts false, so the first show
     * always triggers loading.
     */
    private boolean initialized = false;

    /**
     * The layout is inflated with no parent because AlertDialog.Builder.setView attaches it. The
     * given listener is wired to the neutral Close button, and the dismiss listener clears the
     * working indicator that initialize turned on, whichever way the dialog closes.
     */
    public AboutDialogHelper(final MainGuideActivity activity, DialogInterface.OnClickListener onCloseClickListener) {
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

    /**
     * Uses the shared default listener, which only dismisses the dialog.
     */
    public AboutDialogHelper(MainGuideActivity activity) {
        this(activity, DialogHelper.DEFAULT_ONCLICK_LISTENER);
    }

    @Override
    public void show() {
        // The dialog is shown first and filled afterwards: initialize shows the spinner and starts
        // the request, and its handlers update the views once a reply arrives.
        dialog.show();
        if (!initialized) {
            initialize();
        }
    }

    @Override
    public void initialize() {
        // The dismiss listener clears this, and so do the parse-error paths in the success
        // handler.
        activity.working(true);

        final View progressBar = rootView.findViewById(R.id.cover_cols_loading);
        progressBar.setVisibility(View.VISIBLE);

        // Any exception from looking up the string or setting the title is swallowed, so the cover
        // request still goes out.
        try {
            dialog.setTitle(activity.getString(R.string.app_name));
        } catch (Exception ex) {
            // silently do nothing
        }

        final GetCoverRequest getCoverRequest = new GetCoverRequest(activity);
        // Runs when the request succeeds, with the reply stored under the "json" key of the
        // message data.
        getCoverRequest.withSuccessCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // grab the layout/elements
                final View header = rootView.findViewById(R.id.cover_header_layout);
                final TextView headerTitle = (TextView) rootView.findViewById(R.id.cover_header_title);
                final View col1Layout = rootView.findViewById(R.id.cover_col1);
                final TextView col1Title = (TextView) rootView.findViewById(R.id.cover_col1_title);
                final TextView col1Content = (TextView) rootView.findViewById(R.id.cover_col1_content);
                final View col2Layout = rootView.findViewById(R.id.cover_col2);
                final TextView col2Title = (TextView) rootView.findViewById(R.id.cover_col2_title);
                final TextView col2Content = (TextView) rootView.findViewById(R.id.cover_col2_content);

                // reset those that we can pre-determine won't be available this time
                col1Layout.setVisibility(View.GONE);
                col2Layout.setVisibility(View.GONE);

                JSONObject json;

                // deal with response format
                try {
                    // A reply that is not a JSON object throws JSONException here. The exception
                    // is forwarded to the failure callback, which hides the spinner, and then
                    // working is cleared before returning.
                    String responseString = msg.getData().getSerializable("json").toString();
                    json = new JSONObject(responseString);
                } catch (JSONException ex) {
                    getCoverRequest.getFailedCallback().sendMessage(new MessageBuilder().withException(ex).getMessage());
                    activity.working(false);
                    return;
                }

                // set header color
                try {
                    // The color field is stored without the hash, so "3366CC" becomes "#3366CC".
                    // If the field is missing, the value cannot be parsed or the drawable is not a
                    // GradientDrawable, the catch hides the whole header.
                    int color = Color.parseColor("#" + json.get("color"));

                    GradientDrawable shape = (GradientDrawable)activity.getResources().getDrawable(R.drawable.cover_rounded_shape);
                    shape.setColor(color);

                    header.setBackgroundDrawable(shape);
                } catch (Exception ex) {
                    header.setVisibility(View.GONE);
                }

                // set header title
                try {
                    // A missing title hides the title view, and a present title that getString
                    // cannot read is also hidden, through the catch.
                    if (!json.has("title")) {
                        headerTitle.setVisibility(View.GONE);
                    } else {
                        headerTitle.setVisibility(View.VISIBLE);
                        headerTitle.setText(json.getString("title"));
                    }
                } catch (Exception ex) {
                    headerTitle.setVisibility(View.GONE);
                }

                // set column titles and content, hiding unused
                boolean foundCol1 = false;
                boolean foundCol2 = false;
                try {
                    JSONArray columns = json.getJSONArray("columns");
                    // Columns are placed by their index field, not by their position in the array:
                    // index 0 fills the first column, index 1 fills the second, and any other
                    // index is ignored. If two entries share an index, the later one overwrites
                    // the earlier text.
                    for (int i = 0; i < columns.length(); i++) {
                        JSONObject column = columns.getJSONObject(i);

                        if (column.getInt("index") == 0) {
                            col1Title.setText(column.getString("title"));
                            // The content is rendered as HTML, and a URLImageParser built for this
                            // TextView and the activity is passed as the image getter for img
                            // tags.
                            col1Content.setText(Html.fromHtml(column.getString("content"), new URLImageParser(col1Content, activity), null));
                            foundCol1 = true;
                        } else if (column.getInt("index") == 1) {
                            col2Title.setText(column.getString("title"));
                            col2Content.setText(Html.fromHtml(column.getString("content"), new URLImageParser(col2Content, activity), null));
                            foundCol2 = true;
                        }
                    }
                } catch (JSONException ex) {
                    // problem with the result format: stop the working indicator and spinner, bail out
                    activity.working(false);
                    // Columns filled before the failing entry keep their text, but their layouts
                    // stay hidden because the visibility lines below are skipped.
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                col1Layout.setVisibility(foundCol1 ? View.VISIBLE : View.GONE);
                col2Layout.setVisibility(foundCol2 ? View.VISIBLE : View.GONE);

                progressBar.setVisibility(View.GONE);
            }
        });
        // Only the spinner is hidden here; the working indicator stays on until the dialog is
        // dismissed.
        getCoverRequest.withFailedCallback(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressBar.setVisibility(View.GONE);
            }
        });

        // Sends the request; the reply reaches the two handlers above, which keep final references
        // to progressBar and to the request itself.
        GuideService.getInstance(activity).getCover(getCoverRequest);
    }

    @Override
    public void hide() {
        // hide runs before dismiss. dismiss fires the dismiss listener, which clears working, and
        // any exception it throws is swallowed.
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

}
