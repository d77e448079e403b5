/*
 * Bridges a Java call session to a native session that is reached through a long handle, which the
 * constructor creates and finalize releases. Each public control method converts its Java
 * arguments into JNI-friendly objects or ints through IoTStructConvertor and IoTEnumConvertor. It
 * then passes them, with the handle, to a static native method. In the other direction,
 * nativeCreate is given this object, and the private on* methods take raw ints and JNI structs,
 * convert them back to Java types and fan each event out to every registered listener. The
 * listener set is the state shared between calling threads and event delivery, so it is guarded by
 * its own monitor.
 */
package com.tencent.liteav.iot;

import com.tencent.liteav.base.annotations.JNINamespace;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Places the native bindings of this class in the liteav::iot namespace, matching the native
 * methods declared at the bottom.
 */
@JNINamespace("liteav::iot")
public class IoTCallSessionImpl implements TXIoTCallSession {
    // 保存listener的集合
    private final Set<TXIoTCallListener> mCallbacks = new HashSet<>();

    // 引擎的jni对象
    private long mNativeCallSession;

    /**
     * Hands this object to nativeCreate so the native session has a Java object to report events
     * to; the returned handle is the nativePtr every later native call receives.
     */
    public IoTCallSessionImpl() {
        // 创建Jni对象
        mNativeCallSession = nativeCreate(this);
    }

    /**
     * Releases the native session when the object is collected, with super.finalize run last.
     */
    @Override
    protected void finalize() throws Throwable {
        // 销毁Jni对象
        if (mNativeCallSession != 0) {
            nativeDestroy(mNativeCallSession);
            // Zeroing the handle after destroy makes a second pass see nothing to release instead
            // of passing the same pointer to nativeDestroy again.
            mNativeCallSession = 0;
        }
        super.finalize();
    }

    @Override
    public void addListener(TXIoTCallListener listener) {
        // Locks the same set that duplicateListeners copies, so an add during dispatch cannot
        // disturb a copy being taken. Null is ignored, and adding an equal listener twice keeps
        // one entry, because a HashSet holds each element once.
        synchronized (mCallbacks) {
            if (listener != null) {
                mCallbacks.add(listener);
            }
        }
    }

    @Override
    public void removeListener(TXIoTCallListener listener) {
        // Removing null or a listener that was never added does nothing. Dispatch walks a copy, so
        // a listener removed from inside a callback still receives the event already in progress.
        synchronized (mCallbacks) {
            if (listener != null) {
                mCallbacks.remove(listener);
            }
        }
    }

    @Override
    public void callDevice(TXIoTEngineDef.TXIoTDeviceId deviceId, TXIoTCallMediaType callMediaType) {
        // A new DeviceIdJni wrapper is built on every call, and the media type enum is mapped to
        // its int code before crossing to native code.
        nativeCallDevice(mNativeCallSession, new IoTStructConvertor.DeviceIdJni(deviceId),
                IoTEnumConvertor.callMediaTypeToInt(callMediaType));
    }

    @Override
    public void hangup() {
        nativeHangup(mNativeCallSession);
    }

    @Override
    public void startRemoteView(TXIoTCallUser callUser, TXCloudVideoView view) {
        // The call user is wrapped in a fresh CallUserJni each time; the view is handed to the
        // native side unchanged.
        nativeStartRemoteView(mNativeCallSession, new IoTStructConvertor.CallUserJni(callUser), view);
    }

    @Override
    public void stopRemoteView(TXIoTCallUser callUser) {
        nativeStopRemoteView(mNativeCallSession, new IoTStructConvertor.CallUserJni(callUser));
    }

    @Override
    public void openMicrophone() {
        nativeOpenMicrophone(mNativeCallSession);
    }

    @Override
    public void closeMicrophone() {
        nativeCloseMicrophone(mNativeCallSession);
    }

    @Override
    public void openCamera(TXIoTCamera camera, TXCloudVideoView view) {
        // The camera enum becomes an int code, and the view that shows the local picture is passed
        // along with it.
        nativeOpenCamera(mNativeCallSession, IoTEnumConvertor.cameraToInt(camera), view);
    }

    @Override
    public void closeCamera() {
        nativeCloseCamera(mNativeCallSession);
    }

    @Override
    public void switchCamera(TXIoTCamera txIoTCamera) {
        nativeSwitchCamera(mNativeCallSession, IoTEnumConvertor.cameraToInt(txIoTCamera));
    }

    @Override
    public void selectAudioPlaybackDevice(TXIoTAudioPlaybackDevice playbackDevice) {
        nativeSelectAudioPlaybackDevice(mNativeCallSession, IoTEnumConvertor.audioPlaybackDeviceToInt(playbackDevice));
    }

    /**
     * 返回listener的集合的副本，该副本可以用来遍历，而不会在某个listener在回调中调用Remove或Add操作时导致crash
     *
     * @return 监听器集合的副本
     */
    private Set<TXIoTCallListener> duplicateListeners() {
        // The copy is made under the lock, but listeners run after the lock is released, so a
        // listener may call addListener or removeListener without blocking on mCallbacks. Delivery
        // order follows HashSet iteration and is unspecified.
        synchronized (mCallbacks) {
            return new HashSet<>(mCallbacks);
        }
    }

    private void onError(int code, String message) {
        for (final TXIoTCallListener listener : duplicateListeners()) {
            // The error int is converted inside the loop, so createErrorCode runs once per
            // listener.
            listener.onError(IoTEnumConvertor.createErrorCode(code), message);
        }
    }

    private void onCallBegin(int callMediaType) {
        for (final TXIoTCallListener listener : duplicateListeners()) {
            listener.onCallBegin(IoTEnumConvertor.createCallMediaType(callMediaType));
        }
    }

    private void onCallEnd(int callMediaType, int callEndReason) {
        for (final TXIoTCallListener listener : duplicateListeners()) {
            listener.onCallEnd(IoTEnumConvertor.createCallMediaType(callMediaType),
                    IoTEnumConvertor.createCallEndReason(callEndReason));
        }
    }

    private void onCallRejected(IoTStructConvertor.CallUserJni callUser) {
        for (final TXIoTCallListener listener : duplicateListeners()) {
            // The JNI struct is unwrapped to the Java call user for each listener; the same
            // pattern repeats in the user-scoped events below.
            listener.onCallRejected(callUser.getCallUser());
        }
    }

    private void onCallNoResponse(IoTStructConvertor.CallUserJni callUser) {
        for (final TXIoTCallListener listener : duplicateListeners()) {
            listener.onCallNoResponse(callUser.getCallUser());
        }
    }

    private void onCallLineBusy(IoTStructConvertor.CallUserJni callUser) {
        for (final TXIoTCallListener listener : duplicateListeners()) {
            listener.onCallLineBusy(callUser.getCallUser());
        }
    }

    private void onCallUserOffline(IoTStructConvertor.CallUserJni callUser) {
        for (final TXIoTCallListener listener : duplicateListeners()) {
            listener.onCallUserOffline(callUser.getCallUser());
        }
    }

    private void onCallUserAudioAvailable(IoTStructConvertor.CallUserJni callUser, boolean available) {
        for (final TXIoTCallListener listener : duplicateListeners()) {
            listener.onCallUserAudioAvailable(callUser.getCallUser(), available);
        }
    }

    private void onCallUserVideoAvailable(IoTStructConvertor.CallUserJni callUser, boolean available) {
        for (final TXIoTCallListener listener : duplicateListeners()) {
            listener.onCallUserVideoAvailable(callUser.getCallUser(), available);
        }
    }

    /**
     * Both quality values are built once, before the loop, so every listener receives the same
     * objects.
     */
    private void onCallNetworkQualityChanged(IoTStructConvertor.QualityJni localQuality,
            IoTStructConvertor.QualityJni[] remoteQuality) {
        // A null local quality reaches listeners as null rather than being skipped.
        final TXIoTQuality ioTLocalQuality = localQuality != null ? localQuality.getIoTQuality() : null;
        final List<TXIoTQuality> ioTRemoteQuality = new ArrayList<>();
        // A null remote array yields an empty list, never null. Entries that are null, or whose
        // getIoTQuality returns null, are dropped; for example, an array of [a, null, b] where b
        // converts to null gives a list holding only a's quality.
        if (remoteQuality != null) {
            for (IoTStructConvertor.QualityJni q : remoteQuality) {
                if (q != null && q.getIoTQuality() != null) {
                    ioTRemoteQuality.add(q.getIoTQuality());
                }
            }
        }
        for (final TXIoTCallListener listener : duplicateListeners()) {
            // Every listener gets the same list instance, so a change one listener makes to it is
            // visible to the listeners after it.
            listener.onCallNetworkQualityChanged(ioTLocalQuality, ioTRemoteQuality);
        }
    }

    /**
     * Returns the handle stored in mNativeCallSession; finalize treats zero as having no native
     * session to destroy.
     */
    public native static long nativeCreate(IoTCallSessionImpl javaObj);

    public native static void nativeDestroy(long nativePtr);

    public native static void nativeCallDevice(long nativePtr, IoTStructConvertor.DeviceIdJni deviceIdJni,
            int callMediaType);

    public native static void nativeHangup(long nativePtr);

    public native static void nativeStartRemoteView(long nativePtr, IoTStructConvertor.CallUserJni callUserJni,
            TXCloudVideoView videoView);

    public native static void nativeStopRemoteView(long nativePtr, IoTStructConvertor.CallUserJni callUserJni);

    public native static void nativeOpenMicrophone(long nativePtr);

    public native static void nativeCloseMicrophone(long nativePtr);

    public native static void nativeOpenCamera(long nativePtr, int camera, TXCloudVideoView videoView);

    public native static void nativeCloseCamera(long nativePtr);

    public native static void nativeSwitchCamera(long nativePtr, int camera);

    public native static void nativeSelectAudioPlaybackDevice(long nativePtr, int audioPlaybackDevice);
}
