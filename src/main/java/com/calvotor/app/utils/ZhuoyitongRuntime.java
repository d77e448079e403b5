/*
 * Tells whether the app runs inside the Zhuoyitong Android compatibility runtime. matchDetail
 * looks for "zhuoyitong" (any case) in the device's Build fields and returns the first match as
 * "field=value", or "none" when nothing matches.
 */
package com.calvotor.app.utils;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class ZhuoyitongRuntime {

    private static final String MARKER = "zhuoyitong";

    public static String matchDetail(Context context) {
        String[][] fields = {
                {"brand", Build.BRAND}, {"manufacturer", Build.MANUFACTURER}, {"model", Build.MODEL},
                {"product", Build.PRODUCT}, {"device", Build.DEVICE}, {"hardware", Build.HARDWARE},
                {"fingerprint", Build.FINGERPRINT},
        };
        for (String[] field : fields) {
            if (field[1] != null && field[1].toLowerCase(Locale.ROOT).contains(MARKER)) {
                return field[0] + "=" + field[1];
            }
        }
        return "none";
    }
}
