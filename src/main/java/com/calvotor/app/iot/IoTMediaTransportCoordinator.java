/*
 * Runs one Tencent IoT monitor session and keeps all of its state on the main thread. A start
 * first polls the engine until an authenticated monitor session appears. It then attaches the
 * listener, binds the remote view, starts signaling and arms a first-frame timeout. SDK callbacks
 * that change state are posted to the main handler: the first rendered frame marks the session
 * active and fires the ready action once, while errors and timeouts go through failRTC, which
 * tears down and fires the failure action once. Snapshot, recording, audio, stream and PTZ
 * requests are posted to the same handler and checked against rtcActive and monitorSession.
 */
package com.calvotor.app.iot;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.liteav.iot.TXIoTEngine;
import com.tencent.liteav.iot.TXIoTEngineDef;
import com.tencent.liteav.iot.TXIoTMonitorSession;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.calvotor.app.rn.AndroidModule;
import com.calvotor.app.utils.LogFileWriter;

/**
 * Manages a single Tencent IoT RTC monitor session.
 */
public final class IoTMediaTransportCoordinator {

    /**
     * Counted from the moment startSession returns; if no frame renders within 8 s, the start
     * fails with reason first_frame_timeout.
     */
    private static final long RTC_FIRST_FRAME_TIMEOUT_MS = 8_000L;
    /**
     * Total time budget for an authenticated monitor session to appear, measured on the
     * uptimeMillis clock from the start request.
     */
    private static final long RTC_LOGIN_WAIT_MS = 3_000L;
    /**
     * Poll period during the login wait, so a 3000 ms budget allows about 15 polls before
     * authentication_timeout.
     */
    private static final long RTC_LOGIN_RETRY_INTERVAL_MS = 200L;
    /**
     * Single shared instance, so starting a new monitor always tears down whatever the previous
     * start left behind.
     */
    private static final IoTMediaTransportCoordinator INSTANCE = new IoTMediaTransportCoordinator();

    /**
     * Every state transition runs on this handler, which is why most fields are plain rather than
     * volatile.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TXIoTMonitorSession monitorSession;
    private LogFileWriter logWriter;
    /**
     * Becomes true only on the first rendered frame for the current channel. It gates snapshots,
     * recording, PTZ and starting local audio.
     */
    private boolean rtcActive;
    /**
     * True only while stopMonitorOnMainThread runs, so failure and first-frame handling triggered
     * during teardown become no-ops.
     */
    private boolean stopping;
    /**
     * Makes the login-wait message appear once per start instead of on every 200 ms poll.
     */
    private boolean loginWaitLogged;
    private boolean startSessionReturned;
    /**
     * Written directly from the SDK callback without a handler post, hence volatile. It is read
     * only for the first-frame timeout diagnostics.
     */
    private volatile boolean sessionEstablished;
    /**
     * Kept so the mute choice can be reapplied when the first frame renders and after later calls
     * to muteRemoteAudio.
     */
    private boolean remoteAudioMuted;
    /**
     * Zero means no run is in progress, and elapsedMs then reports 0.
     */
    private long rtcStartedAtMs;
    /**
     * Tags every log line of one start; logRTC drops messages while it is cleared, which happens
     * at the end of each stop.
     */
    private String rtcTraceId = "";
    private int channelId;
    private TXIoTMonitorSession.TXIoTStreamType streamType = TXIoTMonitorSession.TXIoTStreamType.HD;
    private TXCloudVideoView remoteView;
    /**
     * These three diagnostic strings are written from SDK callbacks without posting and only ever
     * appear in log lines.
     */
    private volatile String lastRemoteStreamState = "unknown";
    private volatile String lastPlayState = "unknown";
    private volatile String lastSdkError = "none";
    /**
     * The ready and failure actions are one-shot; a non-null failure action is what tryStartRTC
     * and failRTCOnMainThread treat as a start still in progress.
     */
    private Runnable rtcReadyAction;
    private Runnable rtcFailureAction;
    private Runnable timeoutAction;
    /**
     * Held so a stop can remove a pending login poll from the handler.
     */
    private Runnable loginRetryAction;
    private SnapshotCallback snapshotCallback;
    private RecordingCallback recordingCallback;

    private final TXIoTMonitorSession.TXIoTMonitorSessionListener monitorListener =
            new TXIoTMonitorSession.TXIoTMonitorSessionListener() {
                @Override
                public void onError(int channel, TXIoTEngineDef.TXIoTErrorCode errorCode, String message) {
                    // Any SDK error fails the whole start. failRTC hops to the main thread when
                    // this callback arrives elsewhere.
                    lastSdkError = safeLogValue(errorCode + ":" + message);
                    logRTC("sdk error channel=" + channel
                            + " code=" + errorCode
                            + " message=" + safeLogValue(message));
                    failRTC("sdk_error");
                }

                @Override
                public void onSessionEstablished() {
                    sessionEstablished = true;
                    logRTC("session established elapsedMs=" + elapsedMs());
                }

                @Override
                public void onSessionReconnecting() {
                    logRTC("session reconnecting elapsedMs=" + elapsedMs());
                }

                @Override
                public void onSessionRecovery() {
                    logRTC("session recovered elapsedMs=" + elapsedMs());
                }

                @Override
                public void onRemoteStreamAvailable(int channel, boolean available) {
                    lastRemoteStreamState = String.valueOf(available);
                    logRTC("remote stream channel=" + channel + " available=" + available);
                }

                @Override
                public void onRenderFirstFrame(int channel) {
                    // Posted so the state change happens on the main thread. Frames for another
                    // channel, frames after a stop, and frames during teardown are ignored.
                    mainHandler.post(() -> {
                        if (stopping || monitorSession == null || channel != channelId) {
                            return;
                        }
                        // Mute is applied again here, in addition to right after startRemoteView,
                        // so the stored choice holds once audio is flowing.
                        monitorSession.muteRemoteAudio(channelId, remoteAudioMuted);
                        rtcActive = true;
                        cancelTimeout();
                        logRTC("first frame rendered channel=" + channel
                                + " elapsedMs=" + elapsedMs());
                        // The field is cleared before running the action, so ready fires at most
                        // once even if the action starts or stops a monitor.
                        Runnable action = rtcReadyAction;
                        rtcReadyAction = null;
                        if (action != null) {
                            action.run();
                        }
                    });
                }

                @Override
                public void onPlayStateChanged(int channel, TXIoTMonitorSession.TXIoTPlayState state) {
                    lastPlayState = String.valueOf(state);
                    logRTC("play state channel=" + channel + " state=" + state);
                }

                @Override
                public void onSnapshotComplete(
                    int channel,
                    Bitmap bitmap,
                    TXIoTEngineDef.TXIoTErrorCode errorCode
                ) {
                    mainHandler.post(() -> {
                        // One-shot: the callback is cleared before it is invoked. A second
                        // snapshot request made before completion replaces the first callback, so
                        // only the later one is told.
                        if (channel != channelId) {
                            return;
                        }
                        SnapshotCallback callback = snapshotCallback;
                        snapshotCallback = null;
                        logRTC("snapshot complete channel=" + channel + " code=" + errorCode);
                        if (callback != null) {
                            callback.onComplete(bitmap, errorCode);
                        }
                    });
                }

                @Override
                public void onLocalRecordBegin(
                    int channel,
                    TXIoTEngineDef.TXIoTErrorCode errorCode,
                    String storePath
                ) {
                    // Begin and progress leave the callback in place; only onLocalRecordComplete
                    // clears it.
                    mainHandler.post(() -> {
                        RecordingCallback callback = recordingCallback;
                        if (channel != channelId || callback == null) {
                            return;
                        }
                        logRTC("record begin channel=" + channel + " code=" + errorCode);
                        callback.onBegin(errorCode, storePath);
                    });
                }

                @Override
                public void onLocalRecording(int channel, long durationMs, String storePath) {
                    mainHandler.post(() -> {
                        RecordingCallback callback = recordingCallback;
                        if (channel != channelId || callback == null) {
                            return;
                        }
                        callback.onProgress(durationMs, storePath);
                    });
                }

                @Override
                public void onLocalRecordComplete(
                    int channel,
                    TXIoTEngineDef.TXIoTErrorCode errorCode,
                    String storePath
                ) {
                    mainHandler.post(() -> {
                        if (channel != channelId) {
                            return;
                        }
                        // Cleared before invoking, so a completion handler may start a new
                        // recording without losing its callback.
                        RecordingCallback callback = recordingCallback;
                        recordingCallback = null;
                        logRTC("record complete channel=" + channel + " code=" + errorCode);
                        if (callback != null) {
                            callback.onComplete(errorCode, storePath);
                        }
                    });
                }
            };

    private IoTMediaTransportCoordinator() {
    }

    public static IoTMediaTransportCoordinator getInstance() {
        return INSTANCE;
    }

    /**
     * Always reports RTC as the chosen transport.
     */
    public boolean isRtcTransportSelected() {
        return true;
    }

    public void startPreferredMonitor(
        Context context,
        String productId,
        String deviceName,
        int channel,
        TXIoTMonitorSession.TXIoTStreamType type,
        TXCloudVideoView view,
        Runnable onRtcReady,
        Runnable onRtcFailure
    ) {
        // Shortcut that starts with remote audio unmuted.
        startPreferredMonitor(
            context,
            productId,
            deviceName,
            channel,
            type,
            view,
            false,
            onRtcReady,
            onRtcFailure
        );
    }

    public void startPreferredMonitor(
        Context context,
        String productId,
        String deviceName,
        int channel,
        TXIoTMonitorSession.TXIoTStreamType type,
        TXCloudVideoView view,
        boolean muteRemoteAudio,
        Runnable onRtcReady,
        Runnable onRtcFailure
    ) {
        // Only the application context is passed on, so the logger and the login retry closures
        // never capture the caller's context.
        runOnMainThread(() -> startPreferredMonitorOnMainThread(
            context.getApplicationContext(),
            productId,
            deviceName,
            channel,
            type,
            view,
            muteRemoteAudio,
            onRtcReady,
            onRtcFailure
        ));
    }

    public void stopMonitor() {
        runOnMainThread(() -> stopMonitorOnMainThread(true));
    }

    /**
     * Stops with callbacks cleared, so neither the ready nor the failure action runs, and then
     * runs afterStop on the main thread.
     */
    void stopMonitorAndThen(Runnable afterStop) {
        runOnMainThread(() -> {
            stopMonitorOnMainThread(true);
            afterStop.run();
        });
    }

    /**
     * Stops only if the given view is the one currently bound, so a screen that lost ownership
     * cannot end a newer session.
     */
    public void stopMonitor(TXCloudVideoView targetView) {
        runOnMainThread(() -> {
            if (targetView == null || targetView != remoteView) {
                return;
            }
            stopMonitorOnMainThread(true);
        });
    }

    public boolean isRtcActive() {
        return rtcActive;
    }

    /**
     * Starting local audio needs a rendered stream, while stopping only needs a session, so a stop
     * is never refused.
     */
    public void startLocalAudio() {
        mainHandler.post(() -> {
            if (!rtcActive || monitorSession == null) {
                return;
            }
            logRTC("local audio start");
            monitorSession.startLocalAudio();
        });
    }

    public void stopLocalAudio() {
        mainHandler.post(() -> {
            if (monitorSession == null) {
                return;
            }
            logRTC("local audio stop");
            monitorSession.stopLocalAudio();
        });
    }

    /**
     * The value is stored even without a session, so the next start's first frame and
     * startRemoteView path respect it.
     */
    public void muteRemoteAudio(boolean muted) {
        runOnMainThread(() -> {
            remoteAudioMuted = muted;
            logRTC("remote audio muted=" + muted);
            if (monitorSession != null) {
                monitorSession.muteRemoteAudio(channelId, muted);
            }
        });
    }

    /**
     * Without an active stream, the callback is answered at once with a null bitmap and
     * ERR_FAILED; a null callback makes the rejection silent.
     */
    public void takeSnapshot(SnapshotCallback callback) {
        mainHandler.post(() -> {
            if (!rtcActive || monitorSession == null) {
                if (callback != null) {
                    logRTC("snapshot rejected reason=rtc_not_active");
                    callback.onComplete(null, TXIoTEngineDef.TXIoTErrorCode.ERR_FAILED);
                }
                return;
            }
            snapshotCallback = callback;
            logRTC("snapshot start channel=" + channelId);
            monitorSession.takeSnapshot(channelId);
        });
    }

    /**
     * Rejection is reported through onBegin with ERR_FAILED, and the recording callback is not
     * stored.
     */
    public void startLocalRecording(String storePath, RecordingCallback callback) {
        mainHandler.post(() -> {
            if (!rtcActive || monitorSession == null) {
                logRTC("record rejected reason=rtc_not_active");
                if (callback != null) {
                    callback.onBegin(TXIoTEngineDef.TXIoTErrorCode.ERR_FAILED, storePath);
                }
                return;
            }
            recordingCallback = callback;
            logRTC("record start channel=" + channelId);
            TXIoTMonitorSession.TXIoTLocalRecordingParams params =
                new TXIoTMonitorSession.TXIoTLocalRecordingParams();
            params.filePath = storePath;
            monitorSession.startLocalRecording(channelId, params);
        });
    }

    public void stopLocalRecording() {
        mainHandler.post(() -> {
            if (monitorSession == null) {
                return;
            }
            logRTC("record stop channel=" + channelId);
            monitorSession.stopLocalRecording(channelId);
        });
    }

    /**
     * Storing the type matters during the login wait: tryStartRTC passes streamType to
     * startRemoteView, so a switch made before the session exists still takes effect.
     */
    public void switchRemoteStream(TXIoTMonitorSession.TXIoTStreamType type) {
        mainHandler.post(() -> {
            streamType = type;
            logRTC("switch stream type=" + type);
            if (monitorSession != null) {
                monitorSession.switchRemoteStream(channelId, type);
            }
        });
    }

    /**
     * PTZ commands are dropped silently until the first frame has rendered.
     */
    public void sendPTZCommand(TXIoTMonitorSession.TXIoTPTZCommand command, int speed) {
        mainHandler.post(() -> {
            if (!rtcActive || monitorSession == null) {
                return;
            }
            monitorSession.sendPTZCommand(channelId, command, speed);
        });
    }

    private void startPreferredMonitorOnMainThread(
        Context appContext,
        String productId,
        String deviceName,
        int channel,
        TXIoTMonitorSession.TXIoTStreamType type,
        TXCloudVideoView view,
        boolean muteRemoteAudio,
        Runnable onRtcReady,
        Runnable onRtcFailure
    ) {
        // Any active call and the previous monitor are stopped first. Passing false keeps the old
        // actions, but the assignments below replace them without running either one.
        IoTRTCCallController.stopActiveCall();
        stopMonitorOnMainThread(false);

        logWriter = LogFileWriter.getInstance(appContext);
        // The new trace id is set before the first log so the start line is captured; the stop log
        // above was written under the previous id.
        rtcTraceId = "m-" + Long.toHexString(SystemClock.elapsedRealtime());
        rtcStartedAtMs = SystemClock.elapsedRealtime();
        loginWaitLogged = false;
        startSessionReturned = false;
        sessionEstablished = false;
        lastRemoteStreamState = "unknown";
        lastPlayState = "unknown";
        lastSdkError = "none";
        remoteAudioMuted = muteRemoteAudio;
        rtcReadyAction = onRtcReady;
        rtcFailureAction = onRtcFailure;
        this.channelId = channel;
        this.streamType = type;
        this.remoteView = view;
        logRTC("start device=" + maskIdentifier(productId)
            + "/" + maskIdentifier(deviceName)
            + " channel=" + channel
            + " stream=" + type
            + " remoteAudioMuted=" + muteRemoteAudio);
        // Validation runs after the actions are stored, so invalid input still reaches
        // onRtcFailure through failRTC.
        if (productId == null
            || productId.isEmpty()
            || deviceName == null
            || deviceName.isEmpty()
            || view == null) {
            logRTC("validation failed productId=" + (productId != null && !productId.isEmpty())
                + " deviceName=" + (deviceName != null && !deviceName.isEmpty())
                + " remoteView=" + (view != null));
            failRTC("invalid_parameters");
            return;
        }

        // The deadline uses uptimeMillis, the same clock Handler.postDelayed uses. For example, a
        // start at uptime 10000 waits until 13000.
        tryStartRTC(
            appContext,
            productId,
            deviceName,
            SystemClock.uptimeMillis() + RTC_LOGIN_WAIT_MS
        );
    }

    private void tryStartRTC(
        Context appContext,
        String productId,
        String deviceName,
        long authDeadlineUptimeMs
    ) {
        // A stop or an earlier failure nulls the failure action, which ends a pending poll chain
        // here.
        if (stopping || rtcFailureAction == null) {
            return;
        }

        TXIoTEngine engine = TXIoTEngine.getInstance(appContext);
        boolean hasLoginUserInfo = engine.getLoginUserInfo() != null;
        // A monitor session counts only when login user info is present; otherwise it is treated
        // as absent.
        TXIoTMonitorSession authenticatedMonitorSession = hasLoginUserInfo
            ? engine.getMonitorSession()
            : null;
        if (authenticatedMonitorSession == null) {
            long now = SystemClock.uptimeMillis();
            if (now < authDeadlineUptimeMs) {
                if (!loginWaitLogged) {
                    loginWaitLogged = true;
                    logRTC("waiting for authenticated monitor session"
                        + " timeoutMs=" + RTC_LOGIN_WAIT_MS
                        + " loginUserInfoPresent=" + hasLoginUserInfo
                        + " monitorSessionPresent=false");
                }
                // With deadline 13000, polls run near 10200, 10400 and so on, and the first poll
                // at or after 13000 fails with authentication_timeout.
                loginRetryAction = () -> tryStartRTC(
                    appContext,
                    productId,
                    deviceName,
                    authDeadlineUptimeMs
                );
                mainHandler.postDelayed(loginRetryAction, RTC_LOGIN_RETRY_INTERVAL_MS);
                return;
            }

            logRTC("authentication wait timed out elapsedMs=" + elapsedMs()
                + " loginUserInfoPresent=" + hasLoginUserInfo
                + " monitorSessionPresent=false");
            failRTC("authentication_timeout");
            return;
        }

        loginRetryAction = null;
        logRTC("monitor session acquired elapsedMs=" + elapsedMs()
            + " loginUserInfoPresent=" + hasLoginUserInfo
            + " monitorSessionPresent=true");
        monitorSession = authenticatedMonitorSession;
        stopping = false;
        // The listener is attached before the view and session start, so no early SDK callback is
        // missed.
        monitorSession.addListener(monitorListener);
        monitorSession.startRemoteView(channelId, streamType, remoteView);
        monitorSession.muteRemoteAudio(channelId, remoteAudioMuted);

        TXIoTEngineDef.TXIoTDeviceId deviceId = new TXIoTEngineDef.TXIoTDeviceId();
        deviceId.productId = productId;
        deviceId.deviceName = deviceName;
        logRTC("startSession channel=" + channelId + " firstFrameTimeoutMs=" + RTC_FIRST_FRAME_TIMEOUT_MS);
        // A runtime exception from startSession fails the start; failRTC's teardown removes the
        // listener already added.
        try {
            monitorSession.startSession(deviceId);
            startSessionReturned = true;
            logRTC("startSession returned signalingOutcome=pending_sdk_callback");
        } catch (RuntimeException exception) {
            lastSdkError = safeLogValue(exception.getClass().getSimpleName()
                + ":" + exception.getMessage());
            logRTC("startSession threw error=" + lastSdkError);
            failRTC("start_session_exception");
            return;
        }

        // Armed only after startSession returns. onRenderFirstFrame is posted to this same
        // handler, so it cannot run before this timeout exists and can always cancel it.
        timeoutAction = () -> {
            logRTC("first frame timed out elapsedMs=" + elapsedMs()
                + " startSessionReturned=" + startSessionReturned
                + " sessionEstablished=" + sessionEstablished
                + " remoteStreamAvailable=" + lastRemoteStreamState
                + " playState=" + lastPlayState
                + " lastSdkError=" + lastSdkError);
            failRTC("first_frame_timeout");
        };
        mainHandler.postDelayed(timeoutAction, RTC_FIRST_FRAME_TIMEOUT_MS);
    }

    private void failRTC(String reason) {
        // Runs synchronously when already on the main thread, so callers there see the teardown
        // finished on return. A posted failure is dropped if a new start has replaced the action.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            failRTCOnMainThread(reason);
        } else {
            Runnable failureAction = rtcFailureAction;
            mainHandler.post(() -> {
                if (rtcFailureAction == failureAction) failRTCOnMainThread(reason);
            });
        }
    }

    private void failRTCOnMainThread(String reason) {
        // Only the first failure per start gets through, because the failure action is nulled
        // below.
        if (stopping || rtcFailureAction == null) {
            return;
        }
        logRTC("failed reason=" + reason + " elapsedMs=" + elapsedMs());
        Runnable callback = rtcFailureAction;
        rtcFailureAction = null;
        rtcReadyAction = null;
        // Teardown finishes before the callback runs, so the failure callback may start a new
        // monitor right away.
        stopMonitorOnMainThread(false);
        callback.run();
    }

    /**
     * clearCallbacks is true for caller-requested stops, which must not later fire ready or
     * failure. Internal stops pass false because they manage the actions themselves.
     */
    private void stopMonitorOnMainThread(boolean clearCallbacks) {
        // Skips the log when no run is in progress, since the trace id is cleared at the end of
        // every stop.
        if (!rtcTraceId.isEmpty()) {
            logRTC("stop requested=" + clearCallbacks
                + " active=" + rtcActive
                + " session=" + (monitorSession != null)
                + " elapsedMs=" + elapsedMs());
        }

        stopping = true;
        cancelTimeout();
        cancelLoginRetry();

        // The field is nulled before the SDK calls, so handler tasks that run afterwards see no
        // session and return early.
        TXIoTMonitorSession session = monitorSession;
        monitorSession = null;
        rtcActive = false;
        snapshotCallback = null;
        recordingCallback = null;
        if (clearCallbacks) {
            rtcFailureAction = null;
            rtcReadyAction = null;
        }

        if (session != null) {
            // The listener is removed first so the stop calls below cannot feed callbacks back
            // into this object.
            session.removeListener(monitorListener);
            session.stopLocalRecording(channelId);
            session.stopRemoteView(channelId);
            session.stopLocalAudio();
            session.stopLocalVideo();
            session.stopSession();
        }

        // Resets the view, the trace id and the start time, so later logRTC calls are dropped and
        // elapsedMs returns 0 until the next start.
        remoteView = null;
        stopping = false;
        rtcTraceId = "";
        rtcStartedAtMs = 0;
    }

    private void cancelTimeout() {
        if (timeoutAction != null) {
            // Removes the pending task as well as clearing the field, so the timeout cannot fire
            // once the first frame arrives.
            mainHandler.removeCallbacks(timeoutAction);
            timeoutAction = null;
        }
    }

    private void cancelLoginRetry() {
        if (loginRetryAction != null) {
            mainHandler.removeCallbacks(loginRetryAction);
            loginRetryAction = null;
        }
    }

    private void runOnMainThread(Runnable action) {
        // Inline on the main thread and posted otherwise, so main-thread callers get synchronous
        // behaviour.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Each line goes both to the log file and to AndroidModule. A runtime exception from either
     * goes to logcat and does not reach the caller.
     */
    private void logRTC(String message) {
        if (logWriter == null || rtcTraceId.isEmpty()) {
            return;
        }
        try {
            // Messages are passed through safeLogValue, so each log entry stays on one line of at
            // most 300 characters after the prefix.
            String line = "[RTC][MONITOR][" + rtcTraceId + "] " + safeLogValue(message);
            logWriter.writeLog(line);
            AndroidModule.sendIoTRTCDevLog(line);
        } catch (RuntimeException exception) {
            Log.w("IoTRTCMonitor", "Failed to write RTC log", exception);
        }
    }

    private long elapsedMs() {
        // Elapsed time since the start, on the elapsedRealtime clock, so time in deep sleep is
        // counted.
        return rtcStartedAtMs == 0 ? 0 : SystemClock.elapsedRealtime() - rtcStartedAtMs;
    }

    /**
     * Null becomes "-", and newlines, carriage returns and tabs become spaces, so "a\nb" becomes
     * "a b". The result is cut to 300 characters.
     */
    private static String safeLogValue(String value) {
        if (value == null) {
            return "-";
        }
        String sanitized = value
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace('\t', ' ');
        return sanitized.length() > 300 ? sanitized.substring(0, 300) : sanitized;
    }

    /**
     * Shows only the last four characters: "ABCDEFGH" becomes "***EFGH", a value of four or fewer
     * characters becomes "****", and null or empty becomes "-".
     */
    private static String maskIdentifier(String value) {
        if (value == null || value.isEmpty()) {
            return "-";
        }
        return value.length() <= 4 ? "****" : "***" + value.substring(value.length() - 4);
    }

    /**
     * Receives one snapshot result on the main thread, either from the SDK or as an immediate
     * rejection with a null bitmap and ERR_FAILED.
     */
    public interface SnapshotCallback {
        void onComplete(
            Bitmap bitmap,
            TXIoTEngineDef.TXIoTErrorCode errorCode
        );
    }

    /**
     * Recording events arrive on the main thread: onBegin once, onProgress repeatedly while
     * recording, then onComplete, after which the callback is released. A rejected start calls
     * only onBegin.
     */
    public interface RecordingCallback {
        void onBegin(
            TXIoTEngineDef.TXIoTErrorCode errorCode,
            String storePath
        );

        void onProgress(long durationMs, String storePath);

        void onComplete(TXIoTEngineDef.TXIoTErrorCode errorCode, String storePath);
    }
}
