/*
 * Stand-in for the WeChat React Native module (its WeChat SDK sign-in and share service is not
 * rebuilt): handleIntent receives the intent WeChat would deliver to WXEntryActivity and logs it;
 * no response is ever produced, as no WeChat app is present.
 */
package com.theweflex.react;

import android.content.Intent;
import android.util.Log;

public class WeChatModule {

    public static void handleIntent(Intent intent) {
        Log.i("WeChatModule", "handleIntent " + (intent == null ? "null" : intent.toUri(0)));
    }
}
