/*
 * Runs the dialog flow that links a remote library to this one. show opens an empty form.
 * Submitting the form checks that site, email and password are non-empty and then sends a
 * PutRemoteLibraryRequest, whose handlers confirm success, reopen the form with the server's
 * error, or show an error dialog. Every reopen builds a fresh dialog pre-filled with what was
 * typed, because an AlertDialog button closes its dialog when pressed. Each form also requests the
 * site list and offers it as suggestions in the site field once it arrives.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.communication.library.GetSitesRequest;
import com.solvoto.paid_retrieve_prod_2743.communication.library.LibraryService;
import com.solvoto.paid_retrieve_prod_2743.communication.library.PutRemoteLibraryRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkToRemoteLibraryHelper {

  /**
   * Keys of each suggestion map: NAME holds the JSON key, and SITE holds the JSON value that is
   * shown and inserted.
   */
  private static final String NAME = "name";
  private static final String SITE = "site";

  private final MainGuideActivity mainGuideActivity;

  public LinkToRemoteLibraryHelper(MainGuideActivity mainGuideActivity) {
    this.mainGuideActivity = mainGuideActivity;
  }

  public void show() {
    KnowledgeApp.getInstance(mainGuideActivity).getAccountEmail();
      // Empty strings mean no prefill and no error text.
      showCompositeLibraryDialog("", "", "", "");
  }

  /**
   * Each argument is applied only when it is non-null and non-empty; an empty errorMessage leaves
   * the error container untouched here.
   */
  private void showCompositeLibraryDialog(String site, String email, String password, String errorMessage) {
    AlertDialog.Builder builder = new AlertDialog.Builder(mainGuideActivity);
    final View dialogView = mainGuideActivity.getLayoutInflater().inflate(R.layout.dialog_composite_libraries, null);
    builder.setView(dialogView)
           .setPositiveButton("Link Libraries", new OnSubmitLinkLibraries(dialogView, mainGuideActivity))
           .setNegativeButton("Cancel", new OnCancelLinkLibraries(dialogView));

    AlertDialog dialog = builder.create();
    dialog.show();

    // getButton returns the button only after show, because the buttons are created when the
    // dialog is shown.
    Button positiveButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
    positiveButton.setBackgroundColor(Color.parseColor("#DEEABF"));

    // A failure while prefilling the site is printed and ignored, so the rest of the form still
    // gets filled.
    try {
      if (site != null && site.length() > 0) {
        AutoCompleteTextView siteAutoComplete = (AutoCompleteTextView) dialog.findViewById(R.id.composite_library_site);
        siteAutoComplete.setText(site);
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }

    if (email != null && email.length() > 0) {
      ((TextView) dialog.findViewById(R.id.composite_library_email)).setText(email);
    }
    if (password != null && password.length() > 0) {
      ((TextView) dialog.findViewById(R.id.composite_library_password)).setText(password);
    }
    if (errorMessage != null && errorMessage.length() > 0) {
      ((TextView) dialog.findViewById(R.id.composite_library_error_text)).setText(errorMessage);
      dialog.findViewById(R.id.composite_library_error_container)
            .setVisibility(View.VISIBLE);
    }

    // Suggestions arrive asynchronously, and until the sites reply is handled the field works as
    // plain text input.
    AutoCompleteTextView siteAutoComplete = (AutoCompleteTextView) dialog.findViewById(R.id.composite_library_site);
    loadSitesIntoSiteAutoComplete(siteAutoComplete);
  }

  /**
   * Clears the activity's working state and cancels the form without sending any request.
   */
  private class OnCancelLinkLibraries implements DialogInterface.OnClickListener {

    final View dialogView;

    public OnCancelLinkLibraries(View dialogView) {
      this.dialogView = dialogView;
    }

    public void onClick(DialogInterface dialog, int id) {
      mainGuideActivity.working(false);
      dialog.cancel();
    }
  }

  /**
   * Validation happens here rather than inside the dialog, so an invalid field can only be
   * reported by opening a new form.
   */
  private class OnSubmitLinkLibraries implements DialogInterface.OnClickListener {

    private final View dialogView;
    private final MainGuideActivity mainGuideActivity;

    public OnSubmitLinkLibraries(View dialogView, MainGuideActivity mainGuideActivity) {
      this.dialogView = dialogView;
      this.mainGuideActivity = mainGuideActivity;
    }

    public void onClick(final DialogInterface dialog, int id) {
      mainGuideActivity.working(true);

      // The values come from dialogView, the same view the dialog shows, so they are exactly what
      // the user typed.
      CharSequence site = ((TextView) dialogView.findViewById(R.id.composite_library_site)).getText();
      CharSequence email = ((TextView) dialogView.findViewById(R.id.composite_library_email)).getText();
      CharSequence password = ((TextView) dialogView.findViewById(R.id.composite_library_password)).getText();

      // Fields are checked in the order site, email, password, and only the first empty one is
      // reported; for example, an empty site and an empty email give only the site message.
      if (site == null || site.length() == 0) {
        showCompositeLibraryDialog(site.toString(), email.toString(), password.toString(), "This Site value is invalid.");
        return;
      }
      if (email == null || email.length() == 0) {
        showCompositeLibraryDialog(site.toString(), email.toString(), password.toString(), "This Email value is invalid.");
        return;
      }
      if (password == null || password.length() == 0) {
        showCompositeLibraryDialog(site.toString(), email.toString(), password.toString(), "This Password value is invalid.");
        return;
      }

      // The site is sent as the site prefix and the email as the username; the reply reaches one
      // of the two handlers below.
      LibraryService.getInstance(mainGuideActivity)
                    .putRemoteLibrary(new PutRemoteLibraryRequest(mainGuideActivity).withSitePrefix(site.toString())
                                                                                    .withUsername(email.toString())
                                                                                    .withPassword(password.toString())
                                                                                    .withSuccessCallback(new LinkLibrarySuccessHandler(dialog,
                                                                                                                                       site,
                                                                                                                                       email,
                                                                                                                                       password))
                                                                                    .withFailedCallback(new LinkLibraryFailureHandler(dialog))
                    );
    }

    /**
     * Handles a reply to the link request and keeps the typed values so the form can be reopened
     * with them.
     */
    private class LinkLibrarySuccessHandler extends Handler {

      private final DialogInterface dialog;
      private final CharSequence site;
      private final CharSequence email;
      private final CharSequence password;

      public LinkLibrarySuccessHandler(DialogInterface dialog, CharSequence site, CharSequence email, CharSequence password) {
        this.dialog = dialog;
        this.site = site;
        this.email = email;
        this.password = password;
      }

      @Override
      public void handleMessage(Message msg) {
        String json = msg.getData().getSerializable("json")
                         .toString();
        boolean success = false;
        boolean hasError = false;
        String error = "";

        try {
          JSONObject jsonObject = new JSONObject(json);
          // Missing flags count as false and a missing error as an empty string, so an empty
          // object reopens the form with no message.
          success = jsonObject.has("success") && jsonObject.getBoolean("success");
          hasError = jsonObject.has("hasError") && jsonObject.getBoolean("hasError");
          error = jsonObject.has("error") ? jsonObject.getString("error") : "";
        } catch (JSONException ex) {
          dialog.dismiss();
          new ErrorDialogHelper(mainGuideActivity).show("An error occurred", ex.getMessage(), ex);
          return;
        }

        // hasError takes precedence over success: a reply with both set to true reopens the form
        // with the error text.
        if (hasError) {
          dialog.dismiss();
          showCompositeLibraryDialog(site.toString(), email.toString(), password.toString(), error);
        } else if (success) {
          dialog.dismiss();

          // Confirms the link in a separate dialog that names the typed site.
          AlertDialog.Builder successDialogBuilder = new AlertDialog.Builder(mainGuideActivity)
                  .setTitle("Success")
                  .setMessage(site + " has been linked with this library.")
                  .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                              mainGuideActivity.working(true);
                              Handler h = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                  mainGuideActivity.loadLibrary(false);
                                }
                              };
                              h.postDelayed(null, 1200);
                            }
                          }
                  );
          AlertDialog successDialog = successDialogBuilder.create();
          successDialog.show();
          // The working state is cleared once the confirmation is up; pressing Ok switches it on
          // again.
          mainGuideActivity.working(false);
        }
        else {
          // Neither flag set: the form reopens with whatever error text the reply gave, possibly
          // none.
          showCompositeLibraryDialog(site.toString(), email.toString(), password.toString(), error);
        }
      }
    }

    /**
     * Handles a failed request, taking the exception from the message data when present and a
     * fixed text otherwise.
     */
    private class LinkLibraryFailureHandler extends Handler {

      private final DialogInterface dialog;

      public LinkLibraryFailureHandler(DialogInterface dialog) {
        this.dialog = dialog;
      }

      @Override
      public void handleMessage(Message msg) {
        Throwable exception = null;
        if (msg.getData().containsKey("exception")) {
          exception = (Throwable) msg.getData().getSerializable("exception");
        }
        String message = exception == null ? "Unable to connect to remote account." : exception.getMessage();

        // A null exception is fine here, because ErrorDialogHelper then builds a RuntimeException
        // from the message.
        new ErrorDialogHelper(mainGuideActivity).show("Failed to Connect", message, exception);
      }
    }
  }

  /**
   * Turns the sites reply into autocomplete suggestions, one for each JSON property.
   */
  private class GetSitesForAutoCompleteHandler extends Handler {

    /**
     * Filled only while empty, so once the list is populated, later replies leave the adapter
     * unchanged.
     */
    private final List<Map<String, ?>> data = new ArrayList<>();
    private final AutoCompleteTextView siteAutoComplete;

    public GetSitesForAutoCompleteHandler(AutoCompleteTextView siteAutoComplete) {
      this.siteAutoComplete = siteAutoComplete;
    }

    @Override
    public void handleMessage(Message msg) {
      String json = msg.getData().getSerializable("json")
                       .toString();

      try {
        JSONObject jsonObject = new JSONObject(json);
          if(data.isEmpty()) {
              // An empty object has no names(), so the loop is bounded by length().
              for(int i = 0; i < jsonObject.length(); i++) {
                  String key = jsonObject.names().get(i).toString();
                  String value = jsonObject.get(key).toString();
                  // Sites whose value contains "retrieve" in any letter case are left out of the
                  // suggestions.
                  if(!value.toLowerCase().contains("retrieve")) {
                      data.add(
                              new HashMap<String, Object>() {
                                  {
                                      put(NAME, key);
                                      put(SITE, value);
                                  }
                              }
                      );
                  }
              }
            // Binds the SITE value of each map to the item_value_one view of the suggestion row
            // layout.
            int[] to = new int[]{
                    R.id.item_value_one
            };

            String[] from = new String[]{
                    SITE
            };
            SimpleAdapter adapter = new SimpleAdapter(mainGuideActivity, data,
                    R.layout.autocomplete_site_item, from, to) {
                @Override
                public Object getItem(int position) {
                    // Returns the site string rather than the map, so choosing a suggestion writes
                    // the site value into the field instead of the map's text form.
                    return ((Map) super.getItem(position)).get(SITE);
                }

                @Override
                public void setViewText(TextView v, String text) {
                    super.setViewText(v, text);
                }
            };
            siteAutoComplete.setAdapter(adapter);
          }
      } catch (JSONException ignored) {
      }
    }
  }

  private void loadSitesIntoSiteAutoComplete(AutoCompleteTextView siteAutoComplete) {
    // A failed sites request goes to GetSitesRequest.EMPTY_HANDLER instead of an error dialog.
    GetSitesRequest getSitesRequest = new GetSitesRequest(mainGuideActivity)
            .withSuccessCallback(new GetSitesForAutoCompleteHandler(siteAutoComplete))
            .withFailedCallback(GetSitesRequest.EMPTY_HANDLER);
    LibraryService.getInstance(mainGuideActivity)
            .getSites(getSitesRequest);
  }

}
