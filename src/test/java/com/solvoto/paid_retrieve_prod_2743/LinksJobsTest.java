/*
 * Feeds links, NFC tags, QR scans and home-screen shortcuts to the app's receiving activities and
 * checks what each one does with them. An accepted input is handed on as a MainGuideActivity
 * intent, and a rejected one shows an invalid-data dialog. start builds a receiver and runs its
 * delayed hand-off, handedOn takes the intent it started, and launch opens MainGuideActivity from
 * that intent. assertPageShown then checks the title, video position and last page. scan adds the
 * step of answering the reader's scanner request, which resolves because the @Before hook
 * registers a scanner activity.
 */
package com.solvoto.paid_retrieve_prod_2743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvoto.paid_retrieve_prod_2743.communication.library.LibraryService;
import com.solvoto.paid_retrieve_prod_2743.communication.library.PutRemoteLibraryRequest;
import com.solvoto.paid_retrieve_prod_2743.helper.ShortcutHelper;
import com.solvoto.paid_retrieve_prod_2743.model.NavDrawerItem;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Links, NFC tags, QR codes and home-screen shortcuts, each started from its own intent and
 * handed on to MainGuideActivity, which opens the guide at the page and second they name.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksJobsTest extends AppTestSupport {

    /**
     * The query names guide 102 in library 1, and the fragment names page 1023 and second 20,
     * which assertPageShown checks as a video position of 20000 ms.
     */
    private static final String LINK = "http://127.0.0.1:8089/?bookId=102&libId=1#page=1023&seek=20";

    @Before
    public void scannerApp() {
        // The scanner app that zxing's IntentIntegrator looks for
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // The registration lets the bundled reader's SCAN request resolve to an activity in the
        // shadow package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    @Test
    public void linkOpensTheGuideAtItsPageAndSecond() {
        Activity receiver = start(UrlReceiverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        // The receiver finishes once it has handed the intent on.
        assertTrue(receiver.isFinishing());
        assertPageShown(launch(handedOn(receiver)), "Turning speed", 1023, 20);
    }

    @Test
    public void nfcLinkToAnotherHostShowsInvalidNfcData() {
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(LINK));
        // Checks that the app's intent filters send NDEF_DISCOVERED for this link to
        // UrlReceiverActivity.
        assertEquals(UrlReceiverActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tag, 0).activityInfo.name);

        // The same action with another host: the receiver shows Invalid NFC Data, starts nothing,
        // and finishes only after the positive button is pressed.
        Activity receiver = start(UrlReceiverActivity.class, tag.setData(Uri.parse("http://example.org/?bookId=102#page=1023")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid NFC Data", shadowOf(dialog).getTitle());
        assertNull(shadowOf(receiver).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void qrIntentOpensTheGuideAtItsPageAndSecond() {
        Activity receiver = start(QRCodeIntentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertPageShown(launch(handedOn(receiver)), "Turning speed", 1023, 20);
    }

    @Test
    public void libraryMenuQrReaderScansAndOpensTheGuide() {
        MainGuideActivity library = launch(null);
        shadowOf(library).getOptionsMenu().performIdentifierAction(R.id.action_library_menu, 0);
        ArrayList<View> buttons = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the
        // string, ignoring case.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
                .findViewsWithText(buttons, "QR Code Reader", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();

        Activity reader = scan(shadowOf(library).getNextStartedActivity(), LINK);
        assertPageShown(launch(handedOn(reader)), "Turning speed", 1023, 20);
    }

    @Test
    public void scannedQrForAnotherHostShowsInvalidQrCode() {
        Activity reader = scan(new Intent(RuntimeEnvironment.getApplication(), BundledQRCodeActivity.class),
                "https://example.org/?bookId=102#page=1023&seek=20");
        assertEquals("Invalid QR Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void scannedQrWithoutGuideIdOpensTheLibrary() {
        // A link without bookId is still handed on and opens the library, with the same three
        // guides as a plain launch.
        Activity reader = scan(new Intent(RuntimeEnvironment.getApplication(), BundledQRCodeActivity.class),
                "http://127.0.0.1:8089/?libId=1#page=1023&seek=20");
        final MainGuideActivity activity = launch(handedOn(reader));
        assertTrue(settleUntil(() -> ((ListView) activity.findViewById(R.id.library_guides_grid)).getCount() == 3));
    }

    @Test
    public void homeScreenShortcutOpensItsRemoteGuide() {
        MainGuideActivity first = launch(null);
        final boolean[] linked = {false};
        // Links the partner library first and waits for the success handler, so the shortcut's
        // remote account exists before the shortcut is opened.
        LibraryService.getInstance(first).putRemoteLibrary(new PutRemoteLibraryRequest(first)
                .withSitePrefix("partner").withUsername("learner@partner.test").withPassword("partner-pass")
                .withSuccessCallback(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        linked[0] = true;
                    }
                }));
        assertTrue(settleUntil(() -> linked[0]));

        // The shortcut carries guide 301, the site prefix and the username, and launching its
        // intent must open the remote guide under the partner account.
        ShortcutHelper.addToHome(first, "Partner Onboarding", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                301, "partner", "learner@partner.test");
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        final MainGuideActivity activity = launch(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        assertTrue(settleUntil(() -> "Partner Onboarding".contentEquals(((TextView) activity.findViewById(R.id.cover_header_title)).getText())));
        ListView pages = (ListView) activity.findViewById(R.id.list_drawer_pages_listview);
        assertTrue(settleUntil(() -> "Welcome partner".equals(((NavDrawerItem) pages.getItemAtPosition(1)).getTitle())));
    }

    private static Activity start(Class<? extends Activity> type, Intent intent) {
        // setup runs create, start, post-create, resume and visible before the looper is advanced.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // the hand-off runs 200 ms after onCreate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return activity;
    }

    /** Starts the bundled reader, which hands off to the scanner app; the scanner answers with the text. */
    private static Activity scan(Intent intent, String text) {
        Activity reader = start(BundledQRCodeActivity.class, intent);
        Intent scan = shadowOf(reader).getNextStartedActivity();
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // Delivers the scanner's answer to the reader as the result of the request it started.
        shadowOf(reader).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        return reader;
    }

    private static Intent handedOn(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Every accepted input must reach MainGuideActivity through an explicit component.
        assertEquals(MainGuideActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void assertPageShown(final MainGuideActivity activity, final String title, int pageId, int second) {
        assertTrue(settleUntil(() -> title.contentEquals(activity.getActionBar().getTitle())));
        // VideoView's position is in milliseconds, so a second of 20 is compared as 20000.
        assertEquals(second * 1000, ((VideoView) activity.findViewById(R.id.page_videoview)).getCurrentPosition());
        assertEquals(pageId, KnowledgeApp.getInstance(activity).getLastPageViewedForCurrentGuide());
    }

    @Test
    public void scannedPlainTextShowsInvalidQrCode() {
        // Text that is not a URL is rejected in the same way as a URL for another host.
        Activity reader = scan(new Intent(RuntimeEnvironment.getApplication(), BundledQRCodeActivity.class),
                "hello world");
        assertEquals("Invalid QR Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(reader).getNextStartedActivity());
    }
}
