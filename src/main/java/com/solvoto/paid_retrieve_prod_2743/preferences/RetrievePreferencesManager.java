/*
 * Stores each RetrievePref under its enum name in one private SharedPreferences file, reached
 * through the application context when there is one. Reads fall back to the enum's default, and
 * writes commit before returning the manager for chaining. Each access records the context it
 * used, which getRetrievePreferencesFile later needs to locate the XML file.
 */
package com.solvoto.paid_retrieve_prod_2743.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Keeps the app's preferences in one SharedPreferences file; a missing value reads as the
 * default its RetrievePref names.
 */
public class RetrievePreferencesManager implements PreferencesManager<RetrievePref> {

    public static final String PREFERENCES_NAME = "RetrievePreferences";

    /**
     * Set by every read and write and null until the first one, so getRetrievePreferencesFile
     * needs an access before it.
     */
    private Context lastContext;

    private SharedPreferences getPreferences(Context context) {
        // The application context is kept when available, so no activity is held in lastContext.
        lastContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return lastContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getString(RetrievePref pref, Context context) {
        return getPreferences(context).getString(pref.name(), (String) pref.getDefaultValue());
    }

    @Override
    public int getInt(RetrievePref pref, Context context) {
        return getPreferences(context).getInt(pref.name(), (Integer) pref.getDefaultValue());
    }

    @Override
    public boolean getBoolean(RetrievePref pref, Context context) {
        return getPreferences(context).getBoolean(pref.name(), (Boolean) pref.getDefaultValue());
    }

    @Override
    public RetrievePreferencesManager put(RetrievePref pref, String value, Context context) {
        // commit writes synchronously, so a read right after sees the new value.
        getPreferences(context).edit().putString(pref.name(), value).commit();
        return this;
    }

    @Override
    public RetrievePreferencesManager put(RetrievePref pref, int value, Context context) {
        getPreferences(context).edit().putInt(pref.name(), value).commit();
        return this;
    }

    @Override
    public RetrievePreferencesManager put(RetrievePref pref, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(pref.name(), value).commit();
        return this;
    }

    /**
     * The file behind the preferences, as the last context used sees it.
     */
    public File getRetrievePreferencesFile() {
        // Resolves to dataDir/shared_prefs/RetrievePreferences.xml for the last context's
        // application.
        return new File(new File(lastContext.getApplicationInfo().dataDir, "shared_prefs"), PREFERENCES_NAME + ".xml");
    }
}
