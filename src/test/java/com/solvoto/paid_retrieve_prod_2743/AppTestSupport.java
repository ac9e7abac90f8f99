package com.solvoto.paid_retrieve_prod_2743;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solvoto.paid_retrieve_prod_2743.communication.guide.GuideService;
import com.solvoto.paid_retrieve_prod_2743.communication.library.LibraryService;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app as it starts: the content server stand-in on guide_endpoint's port, caption hosts
 * reached through the JVM's http proxy (the stand-in), and the app's singletons cleared so that
 * each test starts like a fresh launch.
 */
public abstract class AppTestSupport {

    protected static final int PORT = 8089;

    protected ContentServer server;
    protected ActivityController<MainGuideActivity> controller;

    @Before
    public void startServer() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
        server = ContentServer.start(PORT);
        clearSingletons();
        // Robolectric's media player plays only media it is told about: every video lasts a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Forgets the app's singletons, as a new launch of the app's process would. */
    protected static void clearSingletons() throws Exception {
        clear(KnowledgeApp.class, "instance");
        clear(GuideService.class, "instance");
        clear(LibraryService.class, "instance");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Stores the account the app starts with, as an earlier run would have. */
    protected static void useAccount(String email, String auth, int userId) {
        Context app = RuntimeEnvironment.getApplication();
        PreferencesManagerFactory.getSharedInstance()
                .put(RetrievePref.ACCOUNT_EMAIL, email, app)
                .put(RetrievePref.ACCOUNT_AUTH, auth, app)
                .put(RetrievePref.ACCOUNT_USER_ID, userId, app);
    }

    /** The latest shown dialog that holds the view (working() shows its wait dialog over others). */
    protected static Dialog dialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(viewId) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Launches MainGuideActivity with the given intent (null: the launcher's) and lets it settle. */
    protected MainGuideActivity launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), MainGuideActivity.class)
                    .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        controller = Robolectric.buildActivity(MainGuideActivity.class, intent).setup();
        settle(1500);
        return controller.get();
    }

    /** Runs the main looper's posted work for about the given time while background tasks finish. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Settles until the condition holds, at most ten seconds; returns whether it held. */
    protected static boolean settleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            settle(100);
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception notYet) {
            }
        }
        return false;
    }
}
