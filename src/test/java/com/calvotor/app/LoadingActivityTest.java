/*
 * Checks the privacy gate of LoadingActivity under Robolectric. On a first start the consent
 * dialog shows and nothing is started. Pressing agree stores the consent and starts MainActivity,
 * and a second LoadingActivity then goes straight to MainActivity without asking.
 */
package com.calvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.calvotor.app.utils.PrivacyConsent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void withoutConsentTheDialogShowsAndAgreeOpensMainActivityAndKeepsConsent() {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.findViewById(R.id.btn_agree).performClick();
        // Runs whatever the click posted to the main looper before the results are checked.
        ShadowLooper.idleMainLooper();

        assertTrue(PrivacyConsent.isGranted(activity));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Consent is kept in preferences, so this fresh activity skips the dialog and starts
        // MainActivity at once.
        LoadingActivity again = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
