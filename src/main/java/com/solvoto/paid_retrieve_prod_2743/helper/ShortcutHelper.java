/*
 * Asks a launcher, through the INSTALL_SHORTCUT broadcast, for a home screen shortcut to
 * MainGuideActivity, then confirms with a long toast. The one-argument overload uses the app name
 * and cover drawable, and tracks the ADDED_TO_HOME_SCREEN preference through the shared
 * PreferencesManager. The other overload takes a guide's name and bitmap, puts the guide id and
 * remote library values on the launch intent, and touches no preference.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.solvoto.paid_retrieve_prod_2743.MainGuideActivity;
import com.solvoto.paid_retrieve_prod_2743.R;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManager;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;

public class ShortcutHelper {
    /**
     * This overload sets the ADDED_TO_HOME_SCREEN flag. If the flag is already set, the call
     * clears it and runs again, so every call installs the shortcut.
     */
    public static void addToHome(Context context) {
        PreferencesManager<RetrievePref> prefs = PreferencesManagerFactory.getSharedInstance();
        boolean addedToHomeScreen = prefs.getBoolean(RetrievePref.ADDED_TO_HOME_SCREEN, context);

        if (addedToHomeScreen) {
            // Clearing the flag first means the nested call takes the else branch, so there is
            // never more than one level of recursion.
            prefs.put(RetrievePref.ADDED_TO_HOME_SCREEN, false, context);
            // the user may have removed the first shortcut, so it is added again
            addToHome(context);
        } else {
            // The icon goes as a reference to a drawable in this package, for the launcher to load
            // itself, rather than as pixels.
            Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), R.drawable.cover);

            //Intent hinting application launch
            Intent shortcutIntent = new Intent(context.getApplicationContext(), MainGuideActivity.class)
                    .setAction(Intent.ACTION_MAIN);

            //Inform launcher to create a shortcut
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // The broadcast gets no reply, so the toast and the stored flag follow whether or not
            // a launcher created the shortcut.
            context.getApplicationContext().sendBroadcast(addIntent);

            String message = String.format("Added %s to your Home Screen", context.getString(R.string.app_name));
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            // Set only after the broadcast, so the next call sees true and takes the
            // clear-and-retry path.
            prefs.put(RetrievePref.ADDED_TO_HOME_SCREEN, true, context);
        }
    }

    public static void addToHome(Context context, String guideName, Bitmap guidePicture, int guideId, String remoteLibPrefix, String remoteLibUsername) {
        //Intent hinting application launch
        Intent shortcutIntent = new Intent(context.getApplicationContext(), MainGuideActivity.class)
                .setAction(Intent.ACTION_MAIN);
        // These extras ride on the launch intent, so MainGuideActivity finds them in its starting
        // intent when the shortcut opens it.
        shortcutIntent.putExtra("android.intent.extra.SHORTCUT_GUIDE_ID", guideId);
        shortcutIntent.putExtra("android.intent.extra.SHORTCUT_REMOTE_LIB_PREFIX", remoteLibPrefix);
        shortcutIntent.putExtra("android.intent.extra.SHORTCUT_REMOTE_LIB_USERNAME", remoteLibUsername);

        //Inform launcher to create a shortcut
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, guideName);
        addIntent.putExtra(Intent.EXTRA_TITLE, guideName);
        // The bitmap itself travels inside the broadcast, unlike the resource reference used by
        // the other overload.
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, guidePicture);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.getApplicationContext().sendBroadcast(addIntent);

        String message = String.format("Added %s to your Home Screen", guideName);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
