/*
 * Stand-in for the Tencent LiteAV SDK's licence entry point (not served by any registry). No
 * licence server is reached: setLicence keeps the url and key and reports to the listener that
 * no licence could be verified (result -1).
 */
package com.tencent.rtmp;

import android.content.Context;

public class TXLiveBase {
    private static final TXLiveBase INSTANCE = new TXLiveBase();
    private static TXLiveBaseListener listener;

    public static TXLiveBase getInstance() {
        return INSTANCE;
    }

    public static void setListener(TXLiveBaseListener l) {
        listener = l;
    }

    public void setLicence(Context context, String url, String key) {
        if (listener != null) {
            listener.onLicenceLoaded(-1, "licence not verified: " + url);
        }
    }
}
