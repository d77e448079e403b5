/*
 * Drives IoTRTCCallController through a video call to a device and checks three things: the
 * listener callbacks, the "videoCallTracking" events sent to JS, and the foreground service held
 * during the call. setUp attaches RnHost to a fresh context, logs the engine out and clears the
 * emitted events, so each test chooses whether to log in. call builds and starts a controller
 * whose listener appends to heard. tracking turns the emitted tracking payloads into short strings
 * that are easy to compare.
 */
package com.calvotor.app.iot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.calvotor.app.host.RnHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.liteav.iot.TXIoTEngine;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rnbridge.ShadowReactContext;

/** A video call to a device through the controller, with its tracking events and foreground service. */
@RunWith(RobolectricTestRunner.class)
public class IoTRTCCallControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks in arrival order, such as "connected" or "error:" followed by the
     * message.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        RnHost.attach(new ReactApplicationContext(app));
        TXIoTEngine.getInstance(app).logout();
        ShadowReactContext.EMITTED.clear();
    }

    private IoTRTCCallController call(String deviceName) {
        IoTRTCCallController controller = new IoTRTCCallController(true, new TXCloudVideoView(app),
                new TXCloudVideoView(app), new IoTRTCCallController.Listener() {
                    public void onConnected() { heard.add("connected"); }
                    public void onEnded() { heard.add("ended"); }
                    public void onError(String message) { heard.add("error:" + message); }
                });
        controller.start(app, "prodX42", deviceName);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private List<String> tracking() {
        List<String> events = new ArrayList<>();
        for (Object[] e : ShadowReactContext.EMITTED) {
            // e[2] holds the event name and e[3] its payload map.
            if (!"videoCallTracking".equals(e[2])) continue;
            ReadableMap p = (ReadableMap) e[3];
            String action = p.getString("action");
            // A toggle payload with toggle_type "mic" and operate_state "off" gives "toggle mic
            // off". An end payload gives its end_type and its two toggle counts, for example
            // "mic=1 camera=1". Any other action is kept as the bare action string.
            events.add(action.equals("toggle") ? "toggle " + p.getString("toggle_type") + " " + p.getString("operate_state")
                    : action.equals("end") ? "end " + p.getString("end_type") + " mic=" + p.getInt("mic_toggle_cnt")
                    + " camera=" + p.getInt("camera_toggle_cnt") : action);
        }
        return events;
    }

    @Test
    public void aCallConnectsIsTrackedAndHoldsTheForegroundServiceUntilClosed() {
        RnHost.login(app, "user7", "app1", "sig");
        IoTRTCCallController controller = call("robot-arm-7");
        assertEquals(List.of("connected"), heard);
        // The call started RTCCallForegroundService.
        assertEquals(RTCCallForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.setMicrophoneOpen(false);
        controller.setCameraOpen(false);
        // The second camera-off call repeats the same state. The expected events below hold one
        // camera toggle and camera=1, so the repeat is not counted.
        controller.setCameraOpen(false);
        controller.close();

        // The end event carries the end_type string exactly as emitted, plus one toggle each for
        // microphone and camera.
        assertEquals(List.of("start", "toggle mic off", "toggle camera off", "end 用户主动挂断 mic=1 camera=1"), tracking());
        // Closing the call stops the same service.
        assertEquals(RTCCallForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void closingACallWithTheMicrophoneOpenStopsLocalAudio() throws Exception {
        RnHost.login(app, "user7", "app1", "sig");
        IoTRTCCallController controller = call("robot-arm-7");
        // Reads the localAudio field of the shared TRTCCloud instance through reflection, as the
        // capture state before and after close.
        java.lang.reflect.Field capturing = TRTCCloud.class.getDeclaredField("localAudio");
        capturing.setAccessible(true);
        assertEquals(true, capturing.get(TRTCCloud.sharedInstance(app)));
        controller.close();
        assertEquals(false, capturing.get(TRTCCloud.sharedInstance(app)));
    }

    @Test
    public void aCallWithoutALoginOrADeviceNameFails() {
        // With no login, 3 s of looper time lets the authentication failure arrive.
        call("robot-arm-7");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        RnHost.login(app, "user7", "app1", "sig");
        // Once logged in, a device name that is only a space fails as incomplete device
        // information.
        call(" ");

        assertEquals(List.of("error:RTC 未认证", "error:RTC 设备信息不完整"), heard);
        // Neither failed call emitted any tracking event.
        assertEquals(List.of(), tracking());
    }
}
