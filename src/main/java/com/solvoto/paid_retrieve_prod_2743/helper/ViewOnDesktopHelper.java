/*
 * Fetches a short login URL from GuideService and shows it in a dialog with a circular countdown
 * of how long it stays valid. displayMessage marks the activity as working, then sends a
 * GetShortLoginUrlRequest carrying a page id, a library flag and two Handler callbacks. The
 * failure callback only clears the working state; the success callback parses the reply, builds
 * the dialog and then clears it. A CountDownTimer fills the progress bar and closes the dialog,
 * and the dialog's dismiss listener cancels the timer, so any way of closing stops the countdown.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chillerlabs.circularprogressbar.CircularProgressBarDrawable;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.auth.encryption.CryptoHelper;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GetShortLoginUrlRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;

import org.json.JSONObject;

public class ViewOnDesktopHelper {
    private final MainGuideActivity mainGuideActivity;

    public ViewOnDesktopHelper(MainGuideActivity mainGuideActivity) {
        this.mainGuideActivity = mainGuideActivity;
    }

    public void displayMessage(boolean showAllGuides) {
        // Page id 0 is sent when no page is given.
        displayMessage(0, showAllGuides);
    }

    public void displayMessage(final int pageId, final boolean showAllGuides) {
        mainGuideActivity.working(true);

        // Handler() with no looper binds to the calling thread's looper, so displayMessage must
        // run on a looper thread, normally the main one. Both callbacks then run there, where
        // views may be touched.
        final Handler failedCallback = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mainGuideActivity.working(false);
            }
        };

        final Handler successCallback = new Handler() {
            @Override
            public void handleMessage(Message message) {
                String shortUrl;
                int expiresIn;
                try {
                    // The reply arrives as a Serializable under the key "json" in the message's
                    // bundle.
                    String json = message.getData().getSerializable("json").toString();

                    // plain JSON is used as is, anything else is encrypted
                    boolean isArray = json.startsWith("[") && json.endsWith("]");
                    boolean isObject = json.startsWith("{") && json.endsWith("}");
                    if (!isArray && !isObject) {
                        json = new CryptoHelper().decrypt(json);
                    }
                    JSONObject jsonObj = new JSONObject(json);
                    shortUrl = jsonObj.getString("short-url");
                    expiresIn = jsonObj.getInt("expires-in-sec");
                } catch (Exception e) {
                    // A decryption or parse error ends the handler here, before any dialog is
                    // built and before working(false) below.
                    throw new RuntimeException(e);
                }

                // create a dialog with a text view and a progress bar that counts down expiresIn - 5 seconds
                AlertDialog.Builder builder = new AlertDialog.Builder(mainGuideActivity);
                builder.setView(mainGuideActivity.getLayoutInflater().inflate(R.layout.dialog_show_on_desktop, null));
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = builder.create();

                dialog.show();

                // The short URL is expected as host/path without a scheme: "ab.cd/xyz" gives host
                // "ab.cd" and path "xyz". Text after a second '/' is dropped, and a string with no
                // '/' throws ArrayIndexOutOfBoundsException.
                String host = shortUrl.split("/")[0];
                String guidePathToHere = shortUrl.split("/")[1];

                String html = String.format("<font color=\"#cccccc\">%s</font><font color=\"#2A9FD6\">%s</font><font color=\"#aaaaaa\">/</font><font color=\"#2A9FD6\">%s</font>", "http://", host, guidePathToHere);
                ((TextView) dialog.findViewById(R.id.short_url)).setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);

                final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.short_url_progress);
                progressBar.setIndeterminate(false);
                // Ten steps per second to match the 100 ms tick below: an expires-in-sec of 65
                // gives a 60 s countdown and a max of 600.
                int maxProgress = (expiresIn - 5) * 10;
                CircularProgressBarDrawable progressBarDrawable = new CircularProgressBarDrawable();
                progressBarDrawable.setColors(new int[]{Color.LTGRAY, 0xffaaaaaa});
                progressBar.setProgressDrawable(progressBarDrawable);
                progressBar.setIndeterminateDrawable(progressBarDrawable);
                progressBar.refreshDrawableState();
                progressBar.setProgress(0);

                progressBar.setMax(maxProgress);

                // Five seconds are taken off the reported lifetime, so the dialog closes before
                // the stated expiry.
                final CountDownTimer timer = new CountDownTimer((expiresIn - 5) * 1000, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Progress counts up one step per tick rather than being computed from
                        // millisUntilFinished.
                        progressBar.setProgress(progressBar.getProgress() + 1);
                    }

                    @Override
                    public void onFinish() {
                        // Once the activity is destroyed its dialog window is gone, and dismissing it
                        // throws.
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException ex) {
                            // the window went with the activity
                        }
                    }
                };
                // Close, or any other dismissal, stops the countdown.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        timer.cancel();
                    }
                });

                // Started only after the dismiss listener is attached, so a Close tap at any
                // moment cancels it.
                timer.start();

                mainGuideActivity.working(false);
            }
        };

        GetShortLoginUrlRequest loginUrlRequest = new GetShortLoginUrlRequest(mainGuideActivity)
                .withPageId(pageId)
                .withForLibrary(showAllGuides)
                .withFailedCallback(failedCallback)
                .withSuccessCallback(successCallback);

        GuideService.getInstance(mainGuideActivity).getShortLoginUrl(loginUrlRequest);
    }
}
