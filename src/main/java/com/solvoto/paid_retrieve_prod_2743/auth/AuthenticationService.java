package com.solvoto.paid_retrieve_prod_2743.auth;

import android.os.AsyncTask;

import com.solvoto.paid_retrieve_prod_2743.KnowledgeApp;
import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.auth.contentserver.ContentServerLibraryAccountClient;
import com.solvoto.paid_retrieve_prod_2743.auth.contentserver.ContentServerLibraryAccountRequest;
import com.solvoto.paid_retrieve_prod_2743.auth.contentserver.ContentServerLibraryAccountResponse;

import java.util.concurrent.Callable;

/**
 * Makes sure the app has a library account before anything asks the content server for content.
 * The stored account is used as it is; without one the server finds or creates it for this app's
 * control code, and it is stored. Then the callable runs on the UI thread.
 */
public class AuthenticationService {

    private final MainGuideActivity activity;
    private final Callable afterAuthenticated;

    public AuthenticationService(MainGuideActivity activity, Callable afterAuthenticated) {
        this.activity = activity;
        this.afterAuthenticated = afterAuthenticated;
    }

    public void init() {
        // Built here on the UI thread, where the service's handler can be made.
        new Authenticate(new ContentServerLibraryAccountClient(activity)).execute();
    }

    /**
     * Returns the failure, or null when an account is stored. onPostExecute runs on the UI thread.
     */
    class Authenticate extends AsyncTask<Void, Void, Exception> {

        final ContentServerLibraryAccountClient client;

        Authenticate(ContentServerLibraryAccountClient client) {
            this.client = client;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            KnowledgeApp app = KnowledgeApp.getInstance(activity);
            // The "" prefix reads the local account, the one this service stores.
            if (app.getAccountUserId() > 0 && app.getAccountEmail("").length() > 0 && app.getAccountAuth("").length() > 0) {
                return null;
            }
            try {
                // contact content server and find or create the account for this app
                ContentServerLibraryAccountResponse account =
                        client.findOrCreateAccounts(new ContentServerLibraryAccountRequest()
                                .withEndpoint(app.getGuideEndpoint())
                                .withControlCode(app.getGuideControlCode())
                                .withEmail(app.getAccountEmail(""))
                                .withRemoteLibUrlPrefix("")
                                .withPreventCreate(false));
                app.putAccountEmail(account.getEmail())
                        .putAccountAuth(account.getAuthKey())
                        .putAccountUserId(account.getUserId());
                return null;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Exception failure) {
            if (failure != null) {
                activity.onException("Unable to authenticate", failure);
                return;
            }
            try {
                afterAuthenticated.call();
            } catch (Exception ex) {
                activity.onException(ex);
            }
        }
    }
}
