/*
 * Typed reads and writes of preferences keyed by T, each call given the Context that resolves the
 * storage; every put returns the manager so writes can be chained.
 */
package com.solvoto.paid_retrieve_prod_2743.preferences;

import android.content.Context;

/**
 * Reads and writes stored preferences named by T.
 */
public interface PreferencesManager<T> {

    String getString(T pref, Context context);

    int getInt(T pref, Context context);

    boolean getBoolean(T pref, Context context);

    PreferencesManager<T> put(T pref, String value, Context context);

    PreferencesManager<T> put(T pref, int value, Context context);

    PreferencesManager<T> put(T pref, boolean value, Context context);
}
