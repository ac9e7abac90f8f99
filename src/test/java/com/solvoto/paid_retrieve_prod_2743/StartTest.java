/*
 * Exercises account handling at startup. The first test launches twice, clearing singletons in
 * between, and expects the device account from the first launch to come back unchanged. The second
 * test stops the server before launching and expects an error dialog and no stored e-mail.
 */
package com.solvoto.paid_retrieve_prod_2743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void firstStartCreatesTheAccountAndASecondStartReusesIt() throws Exception {
        final MainGuideActivity first = launch(null);
        assertTrue(settleUntil(() -> ((ListView) first.findViewById(R.id.library_guides_grid)).getCount() == 3));
        KnowledgeApp app = KnowledgeApp.getInstance(first);
        String email = app.getAccountEmail();
        String auth = app.getAccountAuth();
        int userId = app.getAccountUserId();
        assertTrue(email, email.startsWith("device-"));
        assertTrue(auth.length() > 0 && userId > 0);
        assertEquals("Library", first.getActionBar().getTitle());

        // The equality checks that follow only pass if the e-mail, auth key and user id outlive
        // this reset, rather than coming from the same in-memory object.
        clearSingletons();
        final MainGuideActivity second = launch(null);
        assertTrue(settleUntil(() -> ((ListView) second.findViewById(R.id.library_guides_grid)).getCount() == 3));
        app = KnowledgeApp.getInstance(second);
        assertEquals(email, app.getAccountEmail());
        assertEquals(auth, app.getAccountAuth());
        assertEquals(userId, app.getAccountUserId());
    }

    @Test
    public void aFailedLookUpReachesTheUser() throws Exception {
        server.stop();
        launch(null);
        // Requiring the error_title view tells the error dialog apart from any other dialog, such
        // as a progress dialog, that may be showing first.
        assertTrue(settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.error_title) != null));
        // An empty e-mail shows that the failed request left no account behind.
        assertEquals("", KnowledgeApp.getInstance(controller.get()).getAccountEmail());
    }
}
