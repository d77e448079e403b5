/*
 * Stand-in for the IoT Video SDK's talk recorder (the SDK is not served by any registry; the
 * microphone is a device and is not rebuilt): it keeps the device id and audio format, and whether
 * it is recording between start and stop. No audio is captured or sent.
 */
package com.tencent.iot.video.link.util.audio;

import android.content.Context;

public class AudioRecordUtil {

    private final String deviceId;
    private final int sampleRate;
    private final int channel;
    private final int bitDepth;
    private boolean recording;

    public AudioRecordUtil(Context context, String deviceId, int sampleRate, int channel, int bitDepth) {
        this.deviceId = deviceId;
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.bitDepth = bitDepth;
    }

    public void start() {
        recording = true;
    }

    public void stop() {
        recording = false;
    }
}
