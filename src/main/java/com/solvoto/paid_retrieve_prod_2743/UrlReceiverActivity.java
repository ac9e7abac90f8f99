/*
 * Receives a link intent and reads a book id and library id from its query and a page and seek
 * value from its fragment. It forwards these as extras to MainGuideActivity after a short delay. A
 * link whose authority differs from the configured endpoint gets a dialog that lets the user retry
 * or close. Any failure while parsing falls back to opening MainGuideActivity without extras.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlReceiverActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bundled_qr);
		setTitle(UrlReceiverActivity.this.getString(R.string.qr_code_scanner_app_title));

		try {

			// Handle the link after a short delay
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					tryOnCreate();
				}
			}.postDelayed(null, 200);

		} catch (final Throwable e) {
			Toast.makeText(this, "Failed to Start QRCodeActivity", Toast.LENGTH_LONG).show();
		}
	}

	private void tryOnCreate() {
		// Get Book and guide/library ID and chapter and take straight through to
		// the correct landing page

		Intent data = getIntent();
		String link = data.getDataString();

		try {
			Uri uri = Uri.parse(link);
			// A null link or a link without an authority throws here; the catch below logs it and
			// opens the main screen plainly.
			if (!uri.getAuthority().equalsIgnoreCase(getString(R.string.qr_endpoint))) {
				onInvalidUrl();
			} else {
				String parameters = uri.getQuery();
				String hash = uri.getEncodedFragment();
				// The defaults cover missing keys. For query "bookId=12&libId=3" and fragment
				// "page=intro&seek=40", the extras are 12, 3, intro and 40. With no fragment, page
				// is "cover" and seek is "0".
				String bookId = extract(parameters, "bookId", "0");
				String libId = extract(parameters, "libId", getString(R.string.guide_lib_id));
				String page = extract(hash, "page", "cover");
				String seek = extract(hash, "seek", "0");

				Intent intent = new Intent(this, MainGuideActivity.class);

				// CLEAR_TOP brings back an existing MainGuideActivity in the task instead of
				// stacking a second one over it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("android.intent.extra.QR_BOOK_ID", bookId);
				intent.putExtra("android.intent.extra.QR_LIB_ID", libId);
				intent.putExtra("android.intent.extra.QR_PAGE", page);
				intent.putExtra("android.intent.extra.QR_SEEK", seek);
				this.startActivity(intent);

				// Finishes only after forwarding, so this screen does not stay behind the guide
				// screen.
				finish();
			}
		} catch (Throwable error) {
			Log.w(UrlReceiverActivity.class.getSimpleName(), error);
			
			// Unlike the success path, this path does not call finish, so this activity stays in
			// the back stack.
			Intent intent = new Intent(this, MainGuideActivity.class);
			this.startActivity(intent);
		}
	}

	/**
	 * Retry reparses the same intent, so it gives the same result unless the endpoint string
	 * differs. OK simply closes this activity.
	 */
	private void onInvalidUrl() {
		new AlertDialog.Builder(this).
				setTitle("Invalid NFC Data").
				setMessage("The NFC data is not for this application. This Application is only for Knowledge App NFC Data.").
				setNeutralButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tryOnCreate();
					}
				}).
				setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).
				create().show();
	}

	/**
	 * Returns the first value after "name=" up to the next "&", not URL-decoded. The name can
	 * match anywhere in the string. A null source throws, is logged, and returns defaultValue.
	 */
	private static String extract(String source, String parameterName, String defaultValue) {
		try {
			// parameterName goes into the regex as is; the names passed here are plain letters.
			Pattern pattern = Pattern.compile(parameterName + "=([^&]+)");
			Matcher matcher = pattern.matcher(source);
			// For source "libId=7&bookId=2" and name "bookId", the group is "2". With no match,
			// the default passed in is returned unchanged.
			if (matcher.find()) {
				defaultValue = matcher.group(1).toString();
			}


		} catch (Throwable error) {
			Log.w(String.format("failed to extract parameter %s from %s", parameterName, source), error);
		}

		return defaultValue;
	}


}
