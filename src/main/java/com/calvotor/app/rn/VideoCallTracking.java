/*
 * Sends video-call tracking events to JS as the videoCallTracking device event through the current
 * React context. A Session per call tags each event with one call id and an action: start once
 * when the media channel is ready, toggle on each onUserToggle call, and end once with duration
 * and toggle counts. Exceptions in every public method are caught and logged as warnings, so
 * tracking does not throw into the caller.
 */
package com.calvotor.app.rn;

import android.os.SystemClock;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calvotor.app.MainApplication;

/**
 * 视频通话埋点事件，以 {@link #EVENT} 发给 RN。只承载视频通话链路：
 * 建立 / 切换（摄像头·麦克风）/ 挂断（时长 + 主动或异常）。
 */
public final class VideoCallTracking {

    public static final String EVENT = "videoCallTracking";
    private static final String TAG = "VideoCallTracking";

    private VideoCallTracking() {
    }

    /**
     * Drops the event silently when the application, the current React context or an active React
     * instance is missing; events are not queued for later.
     */
    private static void emit(WritableMap params) {
        try {
            MainApplication app = MainApplication.mainApplication;
            if (app == null) {
                return;
            }
            ReactContext rc = app.getReactNativeHost().getReactInstanceManager()
                    .getCurrentReactContext();
            if (rc == null || !rc.hasActiveReactInstance()) {
                return;
            }
            rc.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(EVENT, params);
        } catch (Exception e) {
            Log.w(TAG, "emit failed", e);
        }
    }

    /**
     * 单次视频通话会话。所有方法在原生侧 try/catch 兜底，不影响通话主流程。
     */
    public static final class Session {

        /**
         * Fixed when the Session is constructed, from wall-clock milliseconds; two sessions made
         * in the same millisecond share it.
         */
        private final String callId = "call_" + System.currentTimeMillis();
        /**
         * Taken from elapsedRealtime, a monotonic clock, so wall-clock changes during the call do
         * not skew the duration.
         */
        private long startedAtMs;
        private boolean started;
        private boolean ended;
        private int cameraToggleCount;
        private int micToggleCount;

        /** 媒体通道就绪 → 发 action=start，只发一次。 */
        public void onChannelReady(boolean cameraOn, boolean micOn) {
            try {
                // A second ready signal is ignored, so start is sent and startedAtMs is set only
                // once.
                if (started) {
                    return;
                }
                started = true;
                startedAtMs = SystemClock.elapsedRealtime();
                WritableMap p = baseEvent("start");
                p.putString("camera_state", cameraOn ? "on" : "off");
                p.putString("mic_state", micOn ? "on" : "off");
                emit(p);
            } catch (Exception e) {
                Log.w(TAG, "channel ready failed", e);
            }
        }

        /** 用户主动切换摄像头或麦克风 → 发 action=toggle。toggleType: "camera"|"mic"。 */
        public void onUserToggle(String toggleType, boolean nowOn) {
            try {
                // Only camera and mic are counted, but any other type still sends a toggle event;
                // toggles are sent whether or not the call has started or ended.
                if ("camera".equals(toggleType)) {
                    cameraToggleCount++;
                } else if ("mic".equals(toggleType)) {
                    micToggleCount++;
                }
                WritableMap p = baseEvent("toggle");
                p.putString("toggle_type", toggleType);
                p.putString("operate_state", nowOn ? "on" : "off");
                emit(p);
            } catch (Exception e) {
                Log.w(TAG, "toggle failed", e);
            }
        }

        /**
         * 挂断。{@code userInitiated=true} 为用户主动挂断，{@code false} 为异常退出。
         * 发 action=end，含 duration_s。只在已开始且未结束时发送一次。
         */
        public void onEnd(boolean userInitiated) {
            try {
                // An end event needs a prior start and is sent only once; calling this before
                // onChannelReady does nothing.
                if (!started || ended) {
                    return;
                }
                ended = true;
                // Clamped at zero, then floored to whole seconds: 65,400 ms gives duration_s 65.
                long durationMs = Math.max(0L, SystemClock.elapsedRealtime() - startedAtMs);
                WritableMap p = baseEvent("end");
                p.putInt("duration_s", (int) (durationMs / 1000L));
                p.putString("end_type", userInitiated ? "用户主动挂断" : "异常退出");
                p.putInt("camera_toggle_cnt", cameraToggleCount);
                p.putInt("mic_toggle_cnt", micToggleCount);
                emit(p);
            } catch (Exception e) {
                Log.w(TAG, "end failed", e);
            }
        }

        private WritableMap baseEvent(String action) {
            WritableMap p = Arguments.createMap();
            p.putString("action", action);
            p.putString("call_id", callId);
            return p;
        }
    }
}
