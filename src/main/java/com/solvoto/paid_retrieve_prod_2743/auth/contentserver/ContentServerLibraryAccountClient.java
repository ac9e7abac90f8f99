package com.solvoto.paid_retrieve_prod_2743.auth.contentserver;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.communication.WebAccessibleService;
import com.solvoto.paid_retrieve_prod_2743.exception.GuideException;
import com.solvoto.paid_retrieve_prod_2743.helper.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up library accounts on the content server. The call blocks, so callers run it off the UI
 * thread; build the client on the UI thread, where the service's handler is made.
 */
public class ContentServerLibraryAccountClient extends WebAccessibleService {

    public ContentServerLibraryAccountClient(MainGuideActivity activity) {
        super(activity);
    }

    // <endpoint>/ModernAccountAjax.spr?method=account&email=..&cc=..&remoteLibUrlPrefix=..&preventCreate=true|false
    public ContentServerLibraryAccountResponse findOrCreateAccounts(ContentServerLibraryAccountRequest request) throws GuideException {
        final String endpoint = request.getEndpoint();
        // Joins the endpoint and page with exactly one slash, as LibraryService does.
        String accountUrl = endpoint.endsWith("/") ? (endpoint + "ModernAccountAjax.spr") : (endpoint + "/ModernAccountAjax.spr");
        final UrlBuilder urlBuilder = new UrlBuilder(accountUrl)
                .addParameter("method", "account")
                .addParameterEncoded("email", request.getEmail())
                .addParameterEncoded("cc", request.getControlCode())
                .addParameterEncoded("remoteLibUrlPrefix", request.getRemoteLibUrlPrefix())
                .addParameter("preventCreate", request.isPreventCreate());

        JSONObject json = getJSON(urlBuilder);
        try {
            // A refusal carries the server's message, e.g. no account for that e-mail.
            if (!json.getBoolean("success")) {
                throw new GuideException(json.getString("error"), null);
            }
            return new ContentServerLibraryAccountResponse()
                    .withEmail(json.getString("email"))
                    .withAuthKey(json.getString("authKey"))
                    .withUserId(json.getInt("userId"))
                    .withLibId(json.getInt("libId"));
        } catch (JSONException e) {
            throw new GuideException("failed to process JSON response", e);
        }
    }
}
