/*
 * Scans a QR code through the ZXing IntentIntegrator and forwards what it holds to
 * MainGuideActivity. onCreate schedules the scan about 200 ms later. onActivityResult accepts only
 * URLs whose authority equals the qr_endpoint string, takes bookId and libId from the query and
 * page and seek from the fragment, and starts MainGuideActivity with them as extras. Other URLs
 * get a dialog offering a new scan or closing; failures while parsing open MainGuideActivity
 * without extras.
 */
package com.solvoto.paid_retrieve_prod_2743;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BundledQRCodeActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundled_qr);
        setTitle(getString(R.string.qr_code_scanner_app_title));

        try {
            // The try covers only creating and posting the handler; the scan itself runs later,
            // outside it.
            Handler startScanner = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    tryOnCreate();
                }
            };

            // A null Runnable delivers a message with no callback, so handleMessage runs
            // tryOnCreate about 200 ms later.
            startScanner.postDelayed(null, 200);
        } catch (Throwable r) {
            Toast.makeText(this, "Failed to Start QRCodeActivity", Toast.LENGTH_LONG).show();
        }
    }

    private void tryOnCreate() {
        setTitle(getString(R.string.qr_code_scanner_app_title));

        IntentIntegrator integrator = new IntentIntegrator(this);

        // These preference extras go into the scan intent for the scanner app; QR_CODE_TYPES
        // limits decoding to QR codes.
        integrator.addExtra("preferences_play_beep", true);
        integrator.addExtra("preferences_history", false);
        integrator.addExtra("preferences_auto_focus", true);

        integrator.addExtra("preferences_disable_continuous_focus", false);
        integrator.addExtra("preferences_orientation", false);
        integrator.addExtra("preferences_vibrate", true);

        integrator.addExtra("preferences_copy_to_clipboard", false);

        // The scan result comes back through onActivityResult.
        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returns null for request codes other than the integrator's own.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult == null) {
            finish();
        }
        try {

            // When scanResult is null, finish has already been called and this line throws, so the
            // catch below runs as well.
            Uri url = Uri.parse(scanResult.getContents());
            // Compared case-insensitively. A URL with no authority, such as plain text, is invalid.
            if(!getString(R.string.qr_endpoint).equalsIgnoreCase(url.getAuthority())) {
                onInvalidUrl();
            } else {
                // getQuery returns decoded text while getEncodedFragment keeps percent escapes, so
                // page and seek stay encoded. Example: a fragment of page=4&seek=30 gives page 4
                // and seek 30.
                String query = url.getQuery();
                String frag = url.getEncodedFragment();
                String bookId = extract(query, "bookId");
                String libId = extract(query, "libId");
                String page = extract(frag, "page");
                String seek = extract(frag, "seek");

                Intent intent = new Intent(this, MainGuideActivity.class);
                // If MainGuideActivity is already in the task, the activities above it are
                // cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("android.intent.extra.QR_BOOK_ID", bookId);
                intent.putExtra("android.intent.extra.QR_LIB_ID", libId);
                intent.putExtra("android.intent.extra.QR_PAGE", page);
                intent.putExtra("android.intent.extra.QR_SEEK", seek);
                startActivity(intent);
                
                finish();
            }

        } catch(Throwable t) {
            // Opens MainGuideActivity without any QR extras; this activity is not finished on this
            // path.
            Log.w(BundledQRCodeActivity.class.getSimpleName(), t);

            startActivity(new Intent(this, MainGuideActivity.class));
        }
    }

    /**
     * Retry starts a new scan; OK finishes the activity.
     */
    private void onInvalidUrl() {
        new AlertDialog.Builder(this)
                .setTitle("Invalid QR Code")
                .setMessage("The QR code is not for this application. This scanner is only for Knowledge App QR Codes.")
                .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryOnCreate();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create().show();
    }

    private static String extract(String query, String param)  {
        // An empty value is returned when the parameter is absent or the input is null, since
        // matcher(null) throws and is caught below.
        String value = "";
        try {
            // Takes the first param= match anywhere in the text, with its value running up to the
            // next ampersand. Example: extract of libId from bookId=12&libId=3 returns 3.
            Pattern pattern = Pattern.compile(param + "=([^&]+)");
            Matcher matcher = pattern.matcher(query);
            if (matcher.find())
            {
                value = matcher.group(1).toString();
            }
        }
        catch(Throwable t) {
            Log.w(String.format("failed to extract parameter %s from %s", param, query), t);
        }
        return value;
    }
}
