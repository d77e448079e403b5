/*
 * Stand-in for the native side of the IoT call session (Robolectric shadow of
 * com.tencent.liteav.iot.IoTCallSessionImpl, named in src/test/resources/robolectric.properties).
 * The device and the renderer are not rebuilt: the called device answers at once. callDevice
 * reports the call begun with its media type, then the device's audio (and, for a video call, its
 * video) available; camera, microphone, playback device and remote view keep their state; hangup
 * ends the call as a local hang-up. Every call is printed and kept in
 * ShadowIoTMonitorSessionImpl.CALLS, in order.
 */
package iotengine;

import com.tencent.liteav.iot.IoTCallSessionImpl;
import com.tencent.liteav.iot.IoTEnumConvertor;
import com.tencent.liteav.iot.IoTStructConvertor;
import com.tencent.liteav.iot.TXIoTCallSession;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(IoTCallSessionImpl.class)
public class ShadowIoTCallSessionImpl {

    private static final AtomicLong NEXT_HANDLE = new AtomicLong();
    private static final Map<Long, Call> CALLS = new ConcurrentHashMap<>();

    private static final class Call {
        final IoTCallSessionImpl owner;
        IoTStructConvertor.CallUserJni device;
        int mediaType;
        boolean microphoneOpen;
        Integer camera;
        int playbackDevice;
        boolean remoteViewShown;
        Call(IoTCallSessionImpl owner) {
            this.owner = owner;
        }
    }

    private static Call call(long handle, String call) {
        ShadowIoTMonitorSessionImpl.log(call);
        return CALLS.get(handle);
    }

    @Implementation
    protected static long nativeCreate(IoTCallSessionImpl instance) {
        long handle = NEXT_HANDLE.incrementAndGet();
        CALLS.put(handle, new Call(instance));
        return handle;
    }

    @Implementation
    protected static void nativeCallDevice(long handle, IoTStructConvertor.DeviceIdJni deviceId, int callMediaType) {
        Call call = call(handle, "callDevice " + deviceId.getProductId() + "/" + deviceId.getDeviceName()
                + " mediaType=" + IoTEnumConvertor.createCallMediaType(callMediaType));
        call.device = new IoTStructConvertor.CallUserJni();
        call.device.setDeviceId(deviceId);
        call.mediaType = callMediaType;
        ShadowIoTMonitorSessionImpl.callBack(call.owner, "onCallBegin", callMediaType);
        ShadowIoTMonitorSessionImpl.callBack(call.owner, "onCallUserAudioAvailable", call.device, true);
        if (IoTEnumConvertor.createCallMediaType(callMediaType) == TXIoTCallSession.TXIoTCallMediaType.VIDEO) {
            ShadowIoTMonitorSessionImpl.callBack(call.owner, "onCallUserVideoAvailable", call.device, true);
        }
    }

    @Implementation
    protected static void nativeHangup(long handle) {
        Call call = call(handle, "hangup");
        if (call.device == null) return;
        call.device = null;
        ShadowIoTMonitorSessionImpl.callBack(call.owner, "onCallEnd", call.mediaType,
                IoTEnumConvertor.callEndReasonToInt(TXIoTCallSession.TXIoTCallEndReason.LOCAL_HANGUP));
    }

    @Implementation
    protected static void nativeStartRemoteView(long handle, IoTStructConvertor.CallUserJni user, TXCloudVideoView view) {
        call(handle, "startRemoteView " + user.getDeviceId().getDeviceName()).remoteViewShown = true;
    }

    @Implementation
    protected static void nativeStopRemoteView(long handle, IoTStructConvertor.CallUserJni user) {
        call(handle, "stopRemoteView " + user.getDeviceId().getDeviceName()).remoteViewShown = false;
    }

    @Implementation
    protected static void nativeOpenMicrophone(long handle) {
        call(handle, "openMicrophone").microphoneOpen = true;
    }

    @Implementation
    protected static void nativeCloseMicrophone(long handle) {
        call(handle, "closeMicrophone").microphoneOpen = false;
    }

    @Implementation
    protected static void nativeOpenCamera(long handle, int camera, TXCloudVideoView view) {
        call(handle, "openCamera " + IoTEnumConvertor.createCamera(camera)).camera = camera;
    }

    @Implementation
    protected static void nativeCloseCamera(long handle) {
        call(handle, "closeCamera").camera = null;
    }

    @Implementation
    protected static void nativeSelectAudioPlaybackDevice(long handle, int device) {
        call(handle, "selectAudioPlaybackDevice " + IoTEnumConvertor.createAudioPlaybackDevice(device)).playbackDevice = device;
    }
}
