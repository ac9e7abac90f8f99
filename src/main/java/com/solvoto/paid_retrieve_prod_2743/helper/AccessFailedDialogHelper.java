/*
 * Requests a guide's pages and, when the reply reports an error, shows a dialog built from that
 * error's details. show() marks the activity busy, makes the guide current in the app object and
 * sends the request, with a single handler taking both success and failure replies. A failed or
 * unparseable reply goes to the error dialog helper, and a reply without a true "error" flag ends
 * with no dialog. An error reply fills the access dialog from its "code", "message" and nested
 * "extra" fields, and dismissing that dialog either returns to the library or ends the process.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.android.UrlImageView;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetPagesRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessFailedDialogHelper {

    private final MainGuideActivity mainGuideActivity;

    public AccessFailedDialogHelper(MainGuideActivity mainGuideActivity) {
        this.mainGuideActivity = mainGuideActivity;
    }

    public void show(final int guideId) {
        mainGuideActivity.working(true);

        // One handler serves both success and failure. A failed request shows the error dialog;
        // otherwise a dialog appears only when the response JSON has "error" set to true.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                JSONObject json;
                // A failed request carries only its exception, no "json".
                if (!msg.getData().containsKey("json")) {
                    Throwable t = (Throwable) msg.getData().getSerializable("exception");
                    new ErrorDialogHelper(mainGuideActivity).show("Failed to process error", t.getMessage(), t);
                    return;
                }
                String jsonStr = msg.getData().getSerializable("json").toString();

                try {
                    json = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    new ErrorDialogHelper(mainGuideActivity).show("Failed to process error", e.getMessage(), e);
                    return;
                }

                try {
                    boolean hasError = false;
                    if (json.has("error")) {
                        hasError = json.getBoolean("error");
                    }
                    if(!hasError){
                        return;
                    }
                } catch (JSONException e) {
                    new ErrorDialogHelper(mainGuideActivity).show("Failed to process error", e.getMessage(), e);
                    return;
                }

                int errorCode;
                String message, appTitle, appImageUrl, kappStoreUrl, googlePlayPackage, enterpriseMessage, defaultMessage;

                try {
                    // Code and message default to 0 and the empty string when absent; code 545
                    // replaces any server message with a fixed no-access text.
                    errorCode = 0;
                    if (json.has("code")) {
                        errorCode = json.getInt("code");
                    }
                    message = "";
                    if (json.has("message")) {
                        message = json.getString("message");
                    }

                    // "extra" is a JSON string nested in the response.
                    JSONObject extra = json.has("extra") ? new JSONObject(json.getString("extra")) : new JSONObject();

                    // Each extra field defaults to the empty string, so the length() checks
                    // further down decide which parts of the dialog appear, and no null checks are
                    // needed.
                    appTitle = extra.has("title") ? extra.getString("title") : "";
                    appImageUrl = extra.has("app-image-url") ? extra.getString("app-image-url") : "";
                    googlePlayPackage = extra.has("google-play.package") ? extra.getString("google-play.package") : "";
                    kappStoreUrl = extra.has("kapp-store-url") ? extra.getString("kapp-store-url") : "";
                    enterpriseMessage = extra.has("enterprise-message") ? extra.getString("enterprise-message") : "";
                    defaultMessage = extra.has("default-message") ? extra.getString("default-message") : "";

                    switch (errorCode) {
                        case 545:
                            message = "Your account does not have access to this content.";
                            break;
                    }

                } catch (JSONException e) {
                    new ErrorDialogHelper(mainGuideActivity).show("Failed to process error", e.getMessage(), e);
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mainGuideActivity);

                LayoutInflater inflater = mainGuideActivity.getLayoutInflater();

                View v = inflater.inflate(R.layout.dialog_user_does_not_have_access,null);


                // Dismiss is the only button; after closing, the app loads the library when it
                // acts as one, and otherwise kills the process through ApplicationHelper.quit().
                builder.setView(v)
                    .setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            KnowledgeApp app = KnowledgeApp.getInstance(mainGuideActivity);
                            boolean actingAsLibrary = app.isActAsLibrary();
                            if(actingAsLibrary){
                                mainGuideActivity.loadLibrary();
                            }else{
                                ApplicationHelper.quit();
                            }
                        }
                    });


                final AlertDialog dialog = builder.create();
                // The dialog is shown before any findViewById call because its content view is
                // only installed on show, and lookups made earlier would return null.
                dialog.show();

                ((TextView)dialog.findViewById(R.id.access_dialog_error_message)).setText(message);
                ((TextView)dialog.findViewById(R.id.access_dialog_error_message_secondary)).setText(defaultMessage);


                final UrlImageView contentImageView = (UrlImageView)dialog.findViewById(R.id.access_dialog_content_image);
                // A valid image URL is loaded and a malformed one hides the image; with no URL the
                // bundled icon is used instead.
                if(appImageUrl != null && appImageUrl.length() > 0){
                    try{
                        contentImageView.setImageURL(new URL(appImageUrl));
                        contentImageView.setVisibility(View.VISIBLE);
                    }catch(MalformedURLException e){
                        contentImageView.setVisibility(View.GONE);
                    }

                    // Posted so it runs after layout, when getWidth() returns the real width; it
                    // sets the minimum height to that width and copies the layout width into the
                    // layout height to make the image square.
                    contentImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            contentImageView.setMinimumHeight(contentImageView.getWidth());
                            ViewGroup.LayoutParams layoutParams = contentImageView.getLayoutParams();
                            layoutParams.height = layoutParams.width;
                            contentImageView.setLayoutParams(layoutParams);
                        }
                    });

                }else{
                    contentImageView.setImageResource(R.drawable.retrieve_icon);
                }

                ((TextView)dialog.findViewById(R.id.access_dialog_content_title)).setText(appTitle);




                ViewGroup playStoreContainer = (ViewGroup)dialog.findViewById(R.id.access_dialog_play_store_container);
                // The Play Store row appears only when a package name was sent; tapping it closes
                // the dialog and opens a market details URI built from that package id.
                playStoreContainer.setVisibility( googlePlayPackage.length() > 0 ? View.VISIBLE : View.GONE);
                playStoreContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mainGuideActivity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(String.format("market://details?id=%s", googlePlayPackage)))
                        );
                    }
                });

                ((TextView)dialog.findViewById(R.id.access_dialog_play_store_title)).setText(String.format("Find %s on Google Play", appTitle));



                ViewGroup enterpriseMessageContainer = (ViewGroup)dialog.findViewById(R.id.access_dialog_enterprise_container);
                // The enterprise row shows only when the extra carries a non-empty enterprise
                // message.
                enterpriseMessageContainer.setVisibility(enterpriseMessage.length() > 0 ? View.VISIBLE : View.GONE);
                ((TextView)dialog.findViewById(R.id.access_dialog_enterprise_text)).setText(enterpriseMessage);


            }
        };

        KnowledgeApp app = KnowledgeApp.getInstance(mainGuideActivity);
        // Sets guideId as the app's current guide, with empty strings for its other two values,
        // immediately before the pages request is built.
        app.setGuide(guideId, "", "");

        GuideService guideService = GuideService.getInstance(mainGuideActivity);
        guideService.getPages(
                new GetPagesRequest(mainGuideActivity)
                        .withSuccessCallback(handler)
                        .withFailedCallback(handler)
        );
    }
}
