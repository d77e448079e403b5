/*
 * Checks that consent starts out false in a fresh Robolectric application, that grant makes
 * isGranted true, and that the value lands as the boolean "agreed" in the private preference file
 * "privacy_policy_pref".
 */
package com.calvotor.app.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {

    @Test
    public void consentIsKeptInThePreferenceFileLoadingActivityReads() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(PrivacyConsent.isGranted(context));
        PrivacyConsent.grant(context);
        assertTrue(PrivacyConsent.isGranted(context));
        assertTrue(context.getSharedPreferences("privacy_policy_pref", Context.MODE_PRIVATE)
                .getBoolean("agreed", false));
    }
}
