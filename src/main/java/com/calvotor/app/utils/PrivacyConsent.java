package com.calvotor.app.utils;

import android.app.Activity;
import android.content.Context;

/**
 * The user's consent to the privacy policy, kept in the preference file that LoadingActivity names.
 */
public final class PrivacyConsent {
    private static final String PREF = "privacy_policy_pref";
    private static final String KEY = "agreed";

    private PrivacyConsent() {
    }

    public static boolean isGranted(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void grant(Context context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply();
    }

    /** Leaves the app: finishes every activity of the task. */
    public static void exitApp(Activity activity) {
        activity.finishAffinity();
    }
}
