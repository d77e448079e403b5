/*
 * Stand-in for the native side of the IoT monitor session (Robolectric shadow of
 * com.tencent.liteav.iot.IoTMonitorSessionImpl, named in src/test/resources/robolectric.properties).
 * The device and the renderer are not rebuilt: each handle keeps its session state (device, viewed
 * channels), and a started session with a viewed channel reports the
 * session established, the remote stream available and a first frame (frames are blank). Every
 * call is printed and kept in CALLS, in order.
 */
package iotengine;

import com.tencent.liteav.iot.IoTMonitorSessionImpl;
import com.tencent.liteav.iot.IoTStructConvertor;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

@Implements(IoTMonitorSessionImpl.class)
public class ShadowIoTMonitorSessionImpl {

    public static final List<String> CALLS = new CopyOnWriteArrayList<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

    private static final class Session {
        final IoTMonitorSessionImpl owner;
        final Set<Integer> viewedChannels = ConcurrentHashMap.newKeySet();
        String device;
        Session(IoTMonitorSessionImpl owner) {
            this.owner = owner;
        }
    }

    /** Prints a native call and keeps it in CALLS. */
    static void log(String call) {
        CALLS.add(call);
        System.out.println("[iot] " + call);
    }

    private static Session call(long handle, String call) {
        log(call);
        return SESSIONS.get(handle);
    }

    /** Calls the private method that native code would call back, with int and boolean arguments. */
    static void callBack(Object owner, String callback, Object... args) {
        for (java.lang.reflect.Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(callback) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(owner, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(callback, e);
                }
            }
        }
        throw new IllegalArgumentException(callback);
    }

    private static void showFirstFrame(Session session, int channel) {
        callBack(session.owner, "onRemoteStreamAvailable", channel, true);
        callBack(session.owner, "onRenderFirstFrame", channel);
    }

    @Implementation
    protected static long nativeCreate(IoTMonitorSessionImpl instance) {
        long handle = NEXT_HANDLE.incrementAndGet();
        SESSIONS.put(handle, new Session(instance));
        return handle;
    }

    @Implementation
    protected static void nativeStartSession(long handle, IoTStructConvertor.DeviceIdJni deviceId) {
        String device = deviceId.getDeviceId().productId + "/" + deviceId.getDeviceId().deviceName;
        Session session = call(handle, "startSession " + device);
        session.device = device;
        callBack(session.owner, "onSessionEstablished");
        for (int channel : session.viewedChannels) showFirstFrame(session, channel);
    }

    @Implementation
    protected static void nativeStopSession(long handle) {
        call(handle, "stopSession").device = null;
    }

    @Implementation
    protected static void nativeStartRemoteView(long handle, int channel, int streamType, TXCloudVideoView view) {
        Session session = call(handle, "startRemoteView channel=" + channel + " streamType=" + streamType);
        session.viewedChannels.add(channel);
        if (session.device != null) showFirstFrame(session, channel);
    }

    @Implementation
    protected static void nativeStopRemoteView(long handle, int channel) {
        call(handle, "stopRemoteView channel=" + channel).viewedChannels.remove(channel);
    }

    @Implementation
    protected static void nativeMuteRemoteAudio(long handle, int channel, boolean mute) {
        call(handle, "muteRemoteAudio channel=" + channel + " mute=" + mute);
    }

    @Implementation
    protected static void nativeStartLocalAudio(long handle) {
        call(handle, "startLocalAudio");
    }

    @Implementation
    protected static void nativeStopLocalAudio(long handle) {
        call(handle, "stopLocalAudio");
    }
}
