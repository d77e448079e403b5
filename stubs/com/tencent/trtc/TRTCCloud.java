/*
 * Stand-in for Tencent TRTC's cloud object (the TRTC SDK is not served by any registry; its media
 * engine is not rebuilt): one shared instance that keeps the local audio and remote mute state.
 */
package com.tencent.trtc;

import android.content.Context;

public class TRTCCloud {

    private static TRTCCloud instance;
    private boolean localAudio;
    private int audioQuality;
    private boolean remoteMuted;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    public void startLocalAudio(int quality) {
        localAudio = true;
        audioQuality = quality;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    public void muteAllRemoteAudio(boolean mute) {
        remoteMuted = mute;
    }
}
