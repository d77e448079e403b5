/*
 * Drives one outgoing audio or video call to an IoT device, doing its work on the main thread and
 * reporting connected, ended or error to a Listener. start closes any other active controller,
 * waits for the media transport coordinator to stop monitoring, then polls every 200 ms for up to
 * 3 s for a logged-in call session before dialing the device. When the call begins, the stored
 * microphone, speaker and camera choices are applied to the session. Terminal callbacks go through
 * finishWithError or finishEnded into closeOnMainThread, which hangs up and resets state. The
 * static activeController lets other code stop or query the current call. From start to close,
 * RTCCallForegroundService keeps the app in the foreground, and one VideoCallTracking.Session
 * reports the call's start, the user's camera and microphone toggles and its end to JS.
 */
package com.calvotor.app.iot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.liteav.iot.TXIoTCallSession;
import com.tencent.liteav.iot.TXIoTEngine;
import com.tencent.liteav.iot.TXIoTEngineDef;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.calvotor.app.rn.AndroidModule;
import com.calvotor.app.rn.VideoCallTracking;
import com.calvotor.app.utils.LogFileWriter;

import java.util.List;

public final class IoTRTCCallController implements TXIoTCallSession.TXIoTCallListener {
    private static final long RTC_LOGIN_WAIT_MS = 3000L;
    private static final long RTC_LOGIN_RETRY_INTERVAL_MS = 200L;
    /**
     * The controller that owns the current call. start replaces it, closeOnMainThread clears it,
     * and the static stop and query methods read it.
     */
    private static IoTRTCCallController activeController;

    public interface Listener {
        void onConnected();

        void onEnded();

        void onError(String message);
    }

    private final TXIoTCallSession.TXIoTCallMediaType mediaType;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TXCloudVideoView remoteView;
    private final TXCloudVideoView localView;
    private final VideoCallTracking.Session tracking = new VideoCallTracking.Session();
    private Context appContext;
    private TXIoTCallSession session;
    private TXIoTCallSession.TXIoTCallUser remoteUser;
    /**
     * The retry posted by tryStartSession, kept so closeOnMainThread can cancel it. It is null
     * when no retry is queued.
     */
    private Runnable loginRetryAction;
    private LogFileWriter logWriter;
    private String rtcTraceId = "";
    private long rtcStartedAtMs;
    private boolean loginWaitLogged;
    private boolean closed;
    /**
     * Desired states, recorded even before a session exists and replayed by onCallBegin.
     * remoteAudioMuted is true while this controller has muted all remote audio on the shared
     * TRTCCloud, so close can undo it.
     */
    private boolean microphoneOpen = true;
    private boolean remoteAudioEnabled = true;
    private boolean cameraOpen = true;
    private boolean remoteAudioMuted;

    public IoTRTCCallController(
        boolean enableVideo,
        TXCloudVideoView remoteView,
        TXCloudVideoView localView,
        Listener listener
    ) {
        this.mediaType = enableVideo
            ? TXIoTCallSession.TXIoTCallMediaType.VIDEO
            : TXIoTCallSession.TXIoTCallMediaType.AUDIO;
        this.remoteView = remoteView;
        this.localView = localView;
        this.listener = listener;
    }

    /**
     * The monitor must stop before a call is attempted. startAfterMonitorStopped rechecks
     * ownership because this controller may have been closed or replaced in the meantime.
     */
    public void start(Context context, String productId, String deviceName) {
        runOnMainThread(() -> {
            appContext = context.getApplicationContext();
            logWriter = LogFileWriter.getInstance(appContext);
            // The trace id is the boot-relative clock in hex, so 1234567 ms gives "c-12d687".
            // logRTC writes nothing until this is set.
            rtcTraceId = "c-" + Long.toHexString(SystemClock.elapsedRealtime());
            rtcStartedAtMs = SystemClock.elapsedRealtime();
            loginWaitLogged = false;
            logRTC("start device=" + maskIdentifier(productId) + "/" + maskIdentifier(deviceName)
                + " mediaType=" + mediaType);
            // forceClose closes the previous controller synchronously and sends onEnded to its
            // listener before this controller takes over.
            if (activeController != null && activeController != this) {
                logRTC("replace active call");
                activeController.forceClose("replaced_by_other_call");
            }
            activeController = this;
            RTCCallForegroundService.start(appContext);
            IoTMediaTransportCoordinator.getInstance().stopMonitorAndThen(() ->
                startAfterMonitorStopped(context.getApplicationContext(), productId, deviceName));
        });
    }

    private void startAfterMonitorStopped(Context context, String productId, String deviceName) {
        if (closed || activeController != this) {
            return;
        }
        if (isEmpty(productId) || isEmpty(deviceName)) {
            logRTC("validation failed productId=" + !isEmpty(productId)
                + " deviceName=" + !isEmpty(deviceName));
            finishWithError("RTC 设备信息不完整");
            return;
        }

        // uptimeMillis is the clock Handler.postDelayed uses. A 3000 ms window with 200 ms retries
        // allows about 15 attempts.
        long deadlineMs = SystemClock.uptimeMillis() + RTC_LOGIN_WAIT_MS;
        tryStartSession(context, productId, deviceName, deadlineMs);
    }

    private void tryStartSession(Context context, String productId, String deviceName, long deadlineMs) {
        if (closed || activeController != this) {
            return;
        }
        TXIoTEngine engine = TXIoTEngine.getInstance(context.getApplicationContext());
        // A session counts only once the engine reports a logged-in user. Until then the code
        // keeps retrying.
        session = engine.getLoginUserInfo() != null ? engine.getCallSession() : null;
        if (session == null) {
            if (SystemClock.uptimeMillis() >= deadlineMs) {
                logRTC("authentication wait timed out elapsedMs=" + elapsedMs());
                finishWithError("RTC 未认证");
                return;
            }
            // The wait is logged once per start, not on every retry.
            if (!loginWaitLogged) {
                loginWaitLogged = true;
                logRTC("waiting for authenticated call session timeoutMs=" + RTC_LOGIN_WAIT_MS);
            }
            loginRetryAction = () -> tryStartSession(context, productId, deviceName, deadlineMs);
            mainHandler.postDelayed(loginRetryAction, RTC_LOGIN_RETRY_INTERVAL_MS);
            return;
        }
        loginRetryAction = null;
        logRTC("call session acquired elapsedMs=" + elapsedMs());

        TXIoTEngineDef.TXIoTDeviceId deviceId = new TXIoTEngineDef.TXIoTDeviceId();
        deviceId.productId = productId;
        deviceId.deviceName = deviceName;

        // The listener is registered before dialing, so callbacks from this call reach this
        // controller.
        session.addListener(this);
        logRTC("callDevice mediaType=" + mediaType);
        session.callDevice(deviceId, mediaType);
    }

    /**
     * The flag is stored right away, so a change made before the call begins still takes effect
     * when onCallBegin calls this again. Opening starts local audio capture before opening the
     * session microphone, and closing does the reverse.
     */
    public void setMicrophoneOpen(boolean open) {
        if (open != microphoneOpen) {
            tracking.onUserToggle("mic", open);
        }
        microphoneOpen = open;
        runOnMainThread(() -> {
            if (session == null || closed || appContext == null) {
                return;
            }
            logRTC("microphone open=" + open);
            TRTCCloud trtcCloud = TRTCCloud.sharedInstance(appContext);
            if (open) {
                trtcCloud.startLocalAudio(2);
                session.openMicrophone();
            } else {
                session.closeMicrophone();
                trtcCloud.stopLocalAudio();
            }
        });
    }

    public void setRemoteAudioEnabled(boolean enabled) {
        remoteAudioEnabled = enabled;
        runOnMainThread(() -> {
            if (session == null || closed) {
                return;
            }
            applyRemoteAudioState();
        });
    }

    /**
     * Speaker routing is chosen only when enabling. Muting is set on the shared TRTCCloud and
     * remembered in remoteAudioMuted.
     */
    private void applyRemoteAudioState() {
        if (session == null || appContext == null || closed) {
            return;
        }
        logRTC("remote audio enabled=" + remoteAudioEnabled);
        if (remoteAudioEnabled) {
            session.selectAudioPlaybackDevice(TXIoTCallSession.TXIoTAudioPlaybackDevice.SPEAKER_PHONE);
        }
        TRTCCloud.sharedInstance(appContext).muteAllRemoteAudio(!remoteAudioEnabled);
        remoteAudioMuted = !remoteAudioEnabled;
    }

    /**
     * Needs a localView. onCallBegin replays this only for VIDEO calls.
     */
    public void setCameraOpen(boolean open) {
        if (open != cameraOpen) {
            tracking.onUserToggle("camera", open);
        }
        cameraOpen = open;
        runOnMainThread(() -> {
            if (session == null || localView == null || closed) {
                return;
            }
            logRTC("camera open=" + open);
            if (open) {
                session.openCamera(TXIoTCallSession.TXIoTCamera.FRONT, localView);
            } else {
                session.closeCamera();
            }
        });
    }

    public void close() {
        runOnMainThread(this::closeOnMainThread);
    }

    /**
     * The closed flag makes repeat calls do nothing. Session and user are taken into locals and
     * the fields nulled before teardown, so a callback that lands in between finds them null or
     * closed and returns. The listener is removed before hangup.
     */
    private void closeOnMainThread() {
        if (closed) {
            return;
        }
        logRTC("close session=" + (session != null) + " elapsedMs=" + elapsedMs());
        closed = true;
        if (loginRetryAction != null) {
            mainHandler.removeCallbacks(loginRetryAction);
            loginRetryAction = null;
        }
        TXIoTCallSession currentSession = session;
        TXIoTCallSession.TXIoTCallUser currentUser = remoteUser;
        session = null;
        remoteUser = null;
        if (activeController == this) {
            activeController = null;
        }
        tracking.onEnd(true);
        if (currentSession != null) {
            currentSession.removeListener(this);
            if (currentUser != null) {
                currentSession.stopRemoteView(currentUser);
            }
            currentSession.closeCamera();
            currentSession.closeMicrophone();
            if (microphoneOpen && appContext != null) {
                TRTCCloud.sharedInstance(appContext).stopLocalAudio();
            }
            currentSession.hangup();
        }
        // Undoes this controller's remote mute on the shared engine, so the next user of TRTCCloud
        // is not left muted.
        if (remoteAudioMuted && appContext != null) {
            TRTCCloud.sharedInstance(appContext).muteAllRemoteAudio(false);
            remoteAudioMuted = false;
        }
        if (appContext != null) {
            RTCCallForegroundService.stop(appContext);
        }
        // With the trace id cleared, later logRTC calls write nothing.
        appContext = null;
        rtcTraceId = "";
        rtcStartedAtMs = 0L;
    }

    /**
     * Package-private entry point that uses a default reason.
     */
    static void stopActiveCall() {
        stopActiveCall("replaced_by_other_transport");
    }

    public static void stopActiveCall(String reason) {
        IoTRTCCallController controller = activeController;
        if (controller != null) {
            controller.forceClose(reason);
        }
    }

    static boolean hasActiveCall() {
        return activeController != null;
    }

    /**
     * Unlike finishEnded, this closes directly on the calling thread and calls onEnded even if
     * already closed. The reason is logged first, because close clears the trace id.
     */
    private void forceClose(String reason) {
        logRTC("force close reason=" + reason);
        closeOnMainThread();
        listener.onEnded();
    }

    /**
     * The SDK may call back on any thread, so the body is posted to the main thread and checks
     * whether the call is still open.
     */
    @Override
    public void onCallBegin(TXIoTCallSession.TXIoTCallMediaType type) {
        runOnMainThread(() -> {
            if (closed || session == null) {
                return;
            }
            logRTC("call begin type=" + type + " elapsedMs=" + elapsedMs());
            setMicrophoneOpen(microphoneOpen);
            setRemoteAudioEnabled(remoteAudioEnabled);
            if (mediaType == TXIoTCallSession.TXIoTCallMediaType.VIDEO) {
                setCameraOpen(cameraOpen);
            }
            tracking.onChannelReady(mediaType == TXIoTCallSession.TXIoTCallMediaType.VIDEO && cameraOpen,
                microphoneOpen);
            listener.onConnected();
        });
    }

    /**
     * finishEnded moves to the main thread and ignores the event if the call is already closed.
     */
    @Override
    public void onCallEnd(
        TXIoTCallSession.TXIoTCallMediaType type,
        TXIoTCallSession.TXIoTCallEndReason reason
    ) {
        logRTC("call end type=" + type + " reason=" + reason + " elapsedMs=" + elapsedMs());
        finishEnded();
    }

    /**
     * Each refusal callback maps to its own user-facing message through finishWithError.
     */
    @Override
    public void onCallRejected(TXIoTCallSession.TXIoTCallUser userInfo) {
        logRTC("call rejected");
        finishWithError("设备拒绝通话");
    }

    @Override
    public void onCallNoResponse(TXIoTCallSession.TXIoTCallUser userInfo) {
        logRTC("call no response");
        finishWithError("设备未响应");
    }

    @Override
    public void onCallLineBusy(TXIoTCallSession.TXIoTCallUser userInfo) {
        logRTC("call line busy");
        finishWithError("设备正在通话中");
    }

    @Override
    public void onCallUserOffline(TXIoTCallSession.TXIoTCallUser userInfo) {
        logRTC("call user offline");
        finishWithError("设备离线");
    }

    /**
     * The remote user is stored even when no session exists, so close can stop its view later.
     * Audio state is applied only when audio becomes available.
     */
    @Override
    public void onCallUserAudioAvailable(TXIoTCallSession.TXIoTCallUser remoteUser, boolean available) {
        runOnMainThread(() -> {
            logRTC("remote audio available=" + available);
            if (closed) {
                return;
            }
            this.remoteUser = remoteUser;
            if (available) {
                applyRemoteAudioState();
            }
        });
    }

    @Override
    public void onCallUserVideoAvailable(TXIoTCallSession.TXIoTCallUser remoteUser, boolean available) {
        runOnMainThread(() -> {
            if (closed || session == null || remoteView == null) {
                return;
            }
            logRTC("remote video available=" + available);
            this.remoteUser = remoteUser;
            if (available) {
                session.startRemoteView(remoteUser, remoteView);
            } else {
                session.stopRemoteView(remoteUser);
            }
        });
    }

    /**
     * Uses the SDK message if there is one, otherwise the error code's text.
     */
    @Override
    public void onError(TXIoTEngineDef.TXIoTErrorCode errorCode, String message) {
        logRTC("sdk error code=" + errorCode + " message=" + safeLogValue(message));
        finishWithError(message != null ? message : String.valueOf(errorCode));
    }

    @Override
    public void onCallNetworkQualityChanged(
        TXIoTCallSession.TXIoTQuality localQuality,
        List<TXIoTCallSession.TXIoTQuality> remoteQualities
    ) {
    }

    /**
     * Checking closed means the first terminal event wins and later ones are dropped. The listener
     * hears of the error only after teardown.
     */
    private void finishWithError(String message) {
        runOnMainThread(() -> {
            if (closed) {
                return;
            }
            logRTC("failed message=" + safeLogValue(message) + " elapsedMs=" + elapsedMs());
            tracking.onEnd(false);
            closeOnMainThread();
            listener.onError(message);
        });
    }

    private void finishEnded() {
        runOnMainThread(() -> {
            if (closed) {
                return;
            }
            logRTC("ended elapsedMs=" + elapsedMs());
            closeOnMainThread();
            listener.onEnded();
        });
    }

    /**
     * On the main thread the action runs at once, so callers there see its effects immediately.
     * From other threads it is queued.
     */
    private void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        mainHandler.post(action);
    }

    private boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * RuntimeExceptions from the file writer or the bridge are caught, so a logging failure does
     * not stop call handling.
     */
    private void logRTC(String message) {
        if (logWriter == null || rtcTraceId.isEmpty()) {
            return;
        }
        try {
            String line = "[RTC][CALL][" + rtcTraceId + "] " + safeLogValue(message);
            logWriter.writeLog(line);
            AndroidModule.sendIoTRTCDevLog(line);
        } catch (RuntimeException error) {
            Log.w("IoTRTCCall", "Failed to write RTC log", error);
        }
    }

    /**
     * Returns 0 before start or after close, when rtcStartedAtMs is 0.
     */
    private long elapsedMs() {
        return rtcStartedAtMs != 0L ? SystemClock.elapsedRealtime() - rtcStartedAtMs : 0L;
    }

    /**
     * The replacements keep the length, so value.length() is a valid end index. A 500-character
     * message is cut to 300 characters. null becomes "-".
     */
    private static String safeLogValue(String value) {
        if (value == null) {
            return "-";
        }
        return value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').substring(
            0,
            Math.min(value.length(), 300)
        );
    }

    /**
     * "ABCDEFGH" becomes "***EFGH", any value of up to four characters becomes "****", and null or
     * empty becomes "-".
     */
    private static String maskIdentifier(String value) {
        if (value == null || value.isEmpty()) {
            return "-";
        }
        if (value.length() <= 4) {
            return "****";
        }
        return "***" + value.substring(value.length() - 4);
    }
}
