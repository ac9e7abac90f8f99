package com.solvoto.paid_retrieve_prod_2743.preferences;

/**
 * Hands out the one preferences manager the app shares.
 */
public class PreferencesManagerFactory {

    private static final PreferencesManager<RetrievePref> SHARED_INSTANCE = new RetrievePreferencesManager();

    public static PreferencesManager<RetrievePref> getSharedInstance() {
        return SHARED_INSTANCE;
    }
}
