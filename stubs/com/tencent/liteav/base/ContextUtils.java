/*
 * Stand-in for LiteAV's context holder (the LiteAV SDK is not served by any registry): keeps the
 * application context and the data directory suffix.
 */
package com.tencent.liteav.base;

import android.content.Context;

public class ContextUtils {

    private static Context applicationContext;
    private static String dataDirectorySuffix;

    public static void initApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void setDataDirectorySuffix(String suffix) {
        dataDirectorySuffix = suffix;
    }
}
