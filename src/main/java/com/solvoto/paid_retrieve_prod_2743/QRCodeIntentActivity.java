/*
 * Turns the data URI of an incoming intent into a launch of MainGuideActivity, taking bookId and
 * libId from the query and page and seek from the fragment and passing all four as string extras.
 * If reading the URI fails, MainGuideActivity is started without extras.
 */
package com.solvoto.paid_retrieve_prod_2743;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRCodeIntentActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            tryOnCreate(savedInstanceState);
        } catch (Throwable t) {
            // tryOnCreate catches its own failures, so this toast is reached only if the fallback
            // start also throws.
            Toast.makeText(this, "Failed to Start QRCodeActivity", Toast.LENGTH_LONG).show();
        }
    }

    private void tryOnCreate(Bundle savedInstanceState) {
        try {
            Intent intent = getIntent();
            Uri data = intent.getData();

            String query = data.getQuery();
            // The fragment stays percent-encoded, unlike the decoded query, so page and seek are
            // passed on undecoded.
            String fragment = data.getEncodedFragment();

            String bookId = extract(query, "bookId");
            String libId = extract(query, "libId");

            String page = extract(fragment, "page");
            String seek = extract(fragment, "seek");

            Intent i = new Intent(this, MainGuideActivity.class);

            i.putExtra(KnowledgeApp.EXTRA_QR_BOOK_ID, bookId);
            i.putExtra(KnowledgeApp.EXTRA_QR_LIB_ID, libId);
            i.putExtra(KnowledgeApp.EXTRA_QR_PAGE, page);
            i.putExtra(KnowledgeApp.EXTRA_QR_SEEK, seek);

            startActivity(i);
        } catch (Throwable t) {
            Log.w(QRCodeIntentActivity.class.getSimpleName(), t);
            Intent i = new Intent(this, MainGuideActivity.class);
            startActivity(i);
        }
    }

    private static String extract(String source, String field) {
        String value = "";
        try {
            // The pattern needs at least one character, so "page=&seek=3" gives "" for page; a
            // null source throws inside matcher and also gives "".
            Pattern p = Pattern.compile(field + "=([^&]+)");
            Matcher m = p.matcher(source);
            value = m.find() ? m.group(1).toString() : "";
        } catch (Throwable t) {
            Log.w(String.format("failed to extract parameter %s from %s", field, source), t);
        }
        return value;
    }
}
