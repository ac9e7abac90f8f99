/*
 * Launches other apps through implicit intents. share sends the app's store listing link as plain
 * text, with a subject naming the app, and find opens a market: URI that searches by publisher.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solvoto.paid_retrieve_prod_2743.R;

public class ShareHelper {
    public static void share(Context context) {
        // With one parameter, getUrl drops the trailing '&', giving
        // ".../details?id=com.solvoto.paid_retrieve_prod_2743". The value is not URL-encoded.
        UrlBuilder urlBuilder = new UrlBuilder("https://play.google.com/store/apps/details")
                .addParameter("id", "com.solvoto.paid_retrieve_prod_2743");

        // No chooser wraps this intent, and startActivity throws ActivityNotFoundException when no
        // installed app accepts it.
        context.startActivity(
                new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                        .putExtra(Intent.EXTRA_SUBJECT, "Check out " + context.getString(R.string.app_name) + ".")
                        .putExtra(Intent.EXTRA_TEXT, urlBuilder.toString())
        );
    }

    public static void find(Activity activity) {
        // Fails with ActivityNotFoundException on a device where nothing handles the market:
        // scheme.
        activity.startActivity(
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pub:Example%20Publisher"))
        );
    }
}
