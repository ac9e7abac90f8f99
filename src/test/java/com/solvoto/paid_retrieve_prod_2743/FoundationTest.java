package com.solvoto.paid_retrieve_prod_2743;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.solvoto.paid_retrieve_prod_2743.auth.encryption.CryptoHelper;
import com.solvoto.paid_retrieve_prod_2743.preferences.PreferencesManagerFactory;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePref;
import com.solvoto.paid_retrieve_prod_2743.preferences.RetrievePreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void preferencesStartAtTheirDefaultsAndKeepWhatIsPut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RetrievePreferencesManager prefs = (RetrievePreferencesManager) PreferencesManagerFactory.getSharedInstance();

        assertEquals("", prefs.getString(RetrievePref.ACCOUNT_EMAIL, context));
        assertEquals(0, prefs.getInt(RetrievePref.LAST_GUIDE_VIEWED, context));
        assertFalse(prefs.getBoolean(RetrievePref.QUALITY_HD, context));
        assertEquals(0, new JSONObject(prefs.getString(RetrievePref.LAST_PAGE_VIEWED_JSON, context)).length());

        prefs.put(RetrievePref.ACCOUNT_EMAIL, "a@b.c", context).put(RetrievePref.LAST_GUIDE_VIEWED, 7, context)
                .put(RetrievePref.QUALITY_HD, true, context);
        assertEquals("a@b.c", prefs.getString(RetrievePref.ACCOUNT_EMAIL, context));
        assertEquals(7, prefs.getInt(RetrievePref.LAST_GUIDE_VIEWED, context));
        assertTrue(prefs.getBoolean(RetrievePref.QUALITY_HD, context));
        assertTrue(prefs.getRetrievePreferencesFile().exists());
    }

    @Test
    public void cryptoRoundTripsAndRefusesForeignText() throws Exception {
        String sealed = new CryptoHelper().encrypt("secret password");
        assertNotEquals("secret password", sealed);
        assertEquals("secret password", new CryptoHelper().decrypt(sealed));
        try {
            new CryptoHelper().decrypt("bwm+vQNRRTFnxaCmnrJ/HLXFpEIOiLmXdT2P0/1eZExjlwUU/u8hwAva0dzn0tlb");
            fail("a text sealed under another key must not decrypt");
        } catch (Exception expected) {
        }
    }
}
