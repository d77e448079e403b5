/*
 * Drives a native monitoring session for one device. The constructor asks native code for a
 * session handle, each control method passes that handle plus its converted arguments to a
 * matching static native function, and the finalizer releases the handle. Public enums and
 * parameter objects are turned into ints or Jni structs through IoTEnumConvertor and
 * IoTStructConvertor on the way down. Native events come back up through the private on* methods,
 * which convert codes back and fan each event out to every registered listener. The listener set
 * is the only state shared between the listener methods and event dispatch, and every access to it
 * happens under its own lock.
 */
package com.tencent.liteav.iot;

import android.graphics.Bitmap;

import com.tencent.liteav.base.annotations.JNINamespace;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashSet;
import java.util.Set;

@JNINamespace("liteav::iot")
public class IoTMonitorSessionImpl implements TXIoTMonitorSession {
    /**
     * Opaque native handle returned by nativeCreate; every native call receives it, and zero marks
     * it as already released by finalize.
     */
    private long mNativeMediaSession;
    /**
     * Being a HashSet, adding the same listener twice keeps one entry, so each event reaches it
     * once; the set also serves as the lock object.
     */
    private final Set<TXIoTMonitorSessionListener> mCallbacks = new HashSet<>();

    /**
     * Passing this gives native code the Java object whose on* methods it calls; the handle is
     * created here, so every other method runs with it already set.
     */
    public IoTMonitorSessionImpl() {
        mNativeMediaSession = nativeCreate(this);
    }

    @Override
    protected void finalize() throws Throwable {
        // The zero check and reset make the release happen at most once, even if finalize were
        // reached again; the handle is freed only here, when the garbage collector finalizes this
        // object.
        if (mNativeMediaSession != 0) {
            nativeDestroy(mNativeMediaSession);
            mNativeMediaSession = 0;
        }
        super.finalize();
    }

    @Override
    public void addListener(TXIoTMonitorSessionListener listener) {
        synchronized (mCallbacks) {
            // Null listeners are ignored rather than stored, so dispatch never meets a null entry.
            if (listener != null) {
                mCallbacks.add(listener);
            }
        }
    }

    @Override
    public void removeListener(TXIoTMonitorSessionListener listener) {
        synchronized (mCallbacks) {
            if (listener != null) {
                mCallbacks.remove(listener);
            }
        }
    }

    @Override
    public void startSession(TXIoTEngineDef.TXIoTDeviceId deviceId) {
        // The public device id is copied into a DeviceIdJni before crossing into native code.
        nativeStartSession(mNativeMediaSession, new IoTStructConvertor.DeviceIdJni(deviceId));
    }

    @Override
    public void stopSession() {
        nativeStopSession(mNativeMediaSession);
    }

    @Override
    public void startRemoteView(int channel, TXIoTStreamType streamType, TXCloudVideoView view) {
        // The stream type enum is sent as the int from streamTypeToInt, the same mapping
        // switchRemoteStream uses.
        nativeStartRemoteView(mNativeMediaSession, channel, IoTEnumConvertor.streamTypeToInt(streamType), view);
    }

    @Override
    public void stopRemoteView(int channel) {
        nativeStopRemoteView(mNativeMediaSession, channel);
    }

    @Override
    public void switchRemoteStream(int channel, TXIoTStreamType streamType) {
        nativeSwitchRemoteStream(mNativeMediaSession, channel, IoTEnumConvertor.streamTypeToInt(streamType));
    }

    @Override
    public void muteRemoteAudio(int channel, boolean isMute) {
        nativeMuteRemoteAudio(mNativeMediaSession, channel, isMute);
    }

    @Override
    public void muteAllRemoteAudio(boolean isMute) {
        nativeMuteAllRemoteAudio(mNativeMediaSession, isMute);
    }

    @Override
    public void startLocalAudio() {
        nativeStartLocalAudio(mNativeMediaSession);
    }

    @Override
    public void stopLocalAudio() {
        nativeStopLocalAudio(mNativeMediaSession);
    }

    @Override
    public void muteLocalAudio(boolean isMute) {
        nativeMuteLocalAudio(mNativeMediaSession, isMute);
    }

    @Override
    public void startLocalVideo(TXCloudVideoView view, TXIoTVideoEncoderParams params) {
        nativeStartLocalVideo(mNativeMediaSession, view, new IoTStructConvertor.VideoEncoderParamsJni(params));
    }

    @Override
    public void stopLocalVideo() {
        nativeStopLocalVideo(mNativeMediaSession);
    }

    @Override
    public void sendPTZCommand(int channel, TXIoTPTZCommand command, int value) {
        // The PTZ command enum travels as an int from ptzCommandToInt, while value is passed
        // through untouched.
        nativeSendPTZCommand(mNativeMediaSession, channel, IoTEnumConvertor.ptzCommandToInt(command), value);
    }

    @Override
    public void takeSnapshot(int channel) {
        nativeTakeSnapshot(mNativeMediaSession, channel);
    }

    @Override
    public void startLocalRecording(int channel, TXIoTLocalRecordingParams params) {
        nativeStartLocalRecording(mNativeMediaSession, channel, new IoTStructConvertor.LocalRecordingParamsJni(params));
    }

    @Override
    public void stopLocalRecording(int channel) {
        nativeStopLocalRecording(mNativeMediaSession, channel);
    }

    /**
     * Copies the set while holding the lock, so the dispatch loops iterate outside it. A listener
     * can therefore add or remove listeners during its callback without a
     * ConcurrentModificationException, and no listener code runs while the lock is held. A
     * listener removed during dispatch may still receive the current event, because the copy was
     * taken first.
     */
    private Set<TXIoTMonitorSessionListener> duplicateEngineListeners() {
        synchronized (mCallbacks) {
            return new HashSet<TXIoTMonitorSessionListener>(mCallbacks);
        }
    }

    // The following callbacks are invoked from native code.
    private void onError(int channel, int code, String message) {
        // The native int code is turned into the public error type through createErrorCode, once
        // for each listener.
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onError(channel, IoTEnumConvertor.createErrorCode(code), message);
        }
    }

    private void onSessionEstablished() {
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onSessionEstablished();
        }
    }

    private void onSessionReconnecting() {
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onSessionReconnecting();
        }
    }

    private void onSessionRecovery() {
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onSessionRecovery();
        }
    }

    private void onRemoteStreamAvailable(int channel, boolean available) {
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onRemoteStreamAvailable(channel, available);
        }
    }

    private void onRenderFirstFrame(int channel) {
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onRenderFirstFrame(channel);
        }
    }

    private void onPlayStateChanged(int channel, int playState) {
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onPlayStateChanged(channel, IoTEnumConvertor.createPlayState(playState));
        }
    }

    /**
     * Every listener receives the same Bitmap reference rather than its own copy, and the
     * snapshot's result code is converted like any error code.
     */
    private void onSnapshotComplete(int channel, Bitmap bitmap, int code) {
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onSnapshotComplete(channel, bitmap, IoTEnumConvertor.createErrorCode(code));
        }
    }

    private void onLocalRecordBegin(int channel, int code, String url) {
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onLocalRecordBegin(channel, IoTEnumConvertor.createErrorCode(code), url);
        }
    }

    /**
     * Unlike the begin and complete events, this progress event carries no code and passes
     * duration through as received.
     */
    private void onLocalRecording(int channel, long duration, String url) {
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onLocalRecording(channel, duration, url);
        }
    }

    private void onLocalRecordComplete(int channel, int code, String url) {
        for (TXIoTMonitorSessionListener cb : duplicateEngineListeners()) {
            cb.onLocalRecordComplete(channel, IoTEnumConvertor.createErrorCode(code), url);
        }
    }

    /**
     * The static natives take the handle as an argument instead of reading it from the object, and
     * nativeCreate is where that handle comes from.
     */
    native public static long nativeCreate(IoTMonitorSessionImpl instance);

    /**
     * In this class it is called only from finalize.
     */
    native public static void nativeDestroy(long nativeMediaSession);

    native public static void nativeStartSession(long nativeMediaSession, IoTStructConvertor.DeviceIdJni deviceId);

    native public static void nativeStopSession(long nativeMediaSession);

    native public static void nativeStartRemoteView(
            long nativeMediaSession, int channel, int streamType, TXCloudVideoView view);

    native public static void nativeStopRemoteView(long nativeMediaSession, int channel);

    native public static void nativeSwitchRemoteStream(long nativeMediaSession, int channel, int streamType);

    native public static void nativeMuteRemoteAudio(long nativeMediaSession, int channel, boolean mute);

    native public static void nativeMuteAllRemoteAudio(long nativeMediaSession, boolean mute);

    native public static void nativeStartLocalAudio(long nativeMediaSession);

    native public static void nativeStopLocalAudio(long nativeMediaSession);

    native public static void nativeMuteLocalAudio(long nativeMediaSession, boolean mute);

    native public static void nativeStartLocalVideo(
            long nativeMediaSession, TXCloudVideoView view, IoTStructConvertor.VideoEncoderParamsJni params);

    native public static void nativeStopLocalVideo(long nativeMediaSession);

    native public static void nativeSendPTZCommand(long nativeMediaSession, int channel, int command, int value);

    native public static void nativeTakeSnapshot(long nativeMediaSession, int channel);

    native public static void nativeStartLocalRecording(
            long nativeMediaSession, int channel, IoTStructConvertor.LocalRecordingParamsJni params);

    native public static void nativeStopLocalRecording(long nativeMediaSession, int channel);
}
