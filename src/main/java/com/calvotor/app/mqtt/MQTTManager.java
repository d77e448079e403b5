/*
 * Keeps one MQTT client connected for an app session while the app is in the foreground, and
 * builds a brand-new client on every connect, loss, timeout or failed liveness check. Public calls
 * (connect, disconnect, release, subscribe, publish) and system signals (process start/stop,
 * default-network changes) all end up on one main-looper handler. That handler schedules and
 * cancels a single reconnect runnable, a 15 s connecting timeout, a 10 s heartbeat probe, a 1 s
 * network stabilize delay and a 3 s app-ping loop. A connect generation counter, bumped under
 * mClientLock whenever a client is started or abandoned, lets late callbacks from an abandoned
 * client be ignored. Subscriptions are remembered in a list, replayed after each successful
 * connect, and also choose the app-ping target topic. A disconnect is reported to the listener
 * only after a reported connect.
 */
package com.calvotor.app.mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cloud.deepblue.mqttfix.mqtt.MqttAndroidClient;

import com.calvotor.app.MainApplication;
import com.calvotor.app.utils.LogFileWriter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTManager {
    /**
     * After this many app-ping successes, one summary line goes to the file log instead of one
     * line per success.
     */
    private static final int APP_PING_FILE_LOG_EVERY = 10;

    private static final String TAG = "MQTTManager";

    
    /**
     * Guards mConnecting, mConnectGeneration and the detaching of mClient, so a connect start and
     * a teardown cannot both claim the same client; closing the detached client always happens
     * outside this lock.
     */
    private final Object mClientLock = new Object();

    
    /**
     * Every timer in this class is posted to this main-looper handler, so the timer bodies run one
     * at a time on one thread; removeCallbacks on it is how each timer is cancelled.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Context mContext;
    private MqttConfig mConfig;
    /**
     * Replaced by a new instance on each connectInternal and set to null whenever detached;
     * readers copy it into a local first because another path may null it in the middle of their
     * work.
     */
    private volatile MqttAndroidClient mClient; 

    
    private volatile MQTTCallbackListener mCallbackListener;

    /**
     * Topics requested by the caller, kept across reconnects and replayed by resubscribeTopics;
     * also the source of the app-ping target. Access is synchronized on the list itself, and a
     * topic is never added twice.
     */
    private final List<String> subscribedTopics = new ArrayList<>();

    
    /**
     * True from connect() until disconnect(); every automatic reconnect path requires it.
     */
    private volatile boolean mSessionActive = false;

    
    /**
     * Set by disconnect() and cleared by connect(); while set, lost connections, network events
     * and scheduled reconnects do not start a new connection.
     */
    private volatile boolean mIsManualDisconnect = false;

    
    /**
     * True from the start of connectInternal until success, failure, timeout or teardown; while
     * true, connectInternal returns early and canAutoReconnect refuses.
     */
    private volatile boolean mConnecting = false;

    
    /**
     * Incremented when an attempt starts and whenever its client is abandoned, and compared with
     * the value captured by that attempt's callbacks. Example: attempt 5 times out and the counter
     * becomes 6, then attempt 7 starts; a late onSuccess carrying 5 is dropped.
     */
    private volatile int mConnectGeneration = 0;

    
    /**
     * True once the current client is known to be dead (lost, failed or torn down); isConnected(),
     * subscribe and publish then treat it as unusable even while mClient still points at it.
     */
    private volatile boolean mClientClosed = false;

    
    /**
     * Follows process ON_START/ON_STOP; reconnects, probes and network recovery run only while
     * true. Starts true, so a connect before the first lifecycle event is allowed.
     */
    private volatile boolean mAppForeground = true;

    
    /**
     * True while mReconnectRunnable is posted; cleared when it runs or is cancelled.
     */
    private volatile boolean mReconnectScheduled = false;

    
    /**
     * True while the 10 s probe timer is pending; a message on a heartbeatup topic during that
     * window proves the link is alive.
     */
    private volatile boolean mProbingHeartbeat = false;

    
    private volatile boolean isConnected = false;

    /**
     * Remembers whether the listener was last told onConnected, so that onDisconnected fires at
     * most once per connected report.
     */
    private volatile boolean mJsNotifiedConnected = false;

    
    private volatile boolean mLifecycleRegistered = false;

    private volatile boolean mNetworkCallbackRegistered = false;

    
    /**
     * Set by release() and never cleared in this class; afterwards connect(), the lifecycle
     * handlers and the network handlers return early.
     */
    private volatile boolean mReleased = false;

    
    /**
     * Set on going to background or on a loss while in background; recoverIfNeeded clears it, but
     * it reconnects whether or not the flag was set.
     */
    private volatile boolean mNeedsForegroundRecover = false;

    
    /**
     * elapsedRealtime of the last deliberate teardown; a connectionLost arriving within 3000 ms
     * after it is treated as an echo of that teardown and does not trigger a reconnect.
     */
    private volatile long mTeardownTimestamp = 0;

    private volatile boolean mNetworkStabilizeScheduled = false;

    /**
     * Mask from transportMaskOf for the last validated network, where 0 means unknown; it is
     * compared with the next mask to spot a switch, such as Wi-Fi (1) to cellular (2).
     */
    private volatile int mLastNetworkTransportMask = 0;

    /**
     * Set when a pending stabilize was triggered by a transport switch; performNetworkRecover
     * consumes it to force a reconnect even if the client still looks connected.
     */
    private volatile boolean mNetworkStabilizeRunnableTransportChanged = false;

    private ConnectivityManager.NetworkCallback mNetworkCallback;

    
    /**
     * Counts reconnect-runnable firings since the last budget reset; canAutoReconnect stops at 30.
     */
    private int mForegroundReconnectAttempts = 0;

    
    /**
     * Index passed to MqttReconnectPolicy.computeBackoffDelayMs. It rises with each fired
     * reconnect and is reset by budget resets, by network recovery and by a successful heartbeat
     * probe.
     */
    private int mBackoffAttemptIndex = 0;

    /**
     * elapsedRealtime of the last connect success, read by the 3000 ms quick-drop check in
     * handleConnectionLost.
     */
    private long mLastConnectSuccessAt = 0L;
    /**
     * elapsedRealtime of the last forced connect; debounced reasons are dropped within 2000 ms of
     * it.
     */
    private long mLastForceAt = 0L;
    /**
     * elapsedRealtime of the last network-driven reconnect; a new one is refused within 2000 ms
     * unless the transport changed.
     */
    private long mLastNetworkRecoverAt = 0L;

    private String mCurrentClientId = "";

    private LifecycleEventObserver mLifecycleObserver;

    
    private final Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before the gate because canAutoReconnect() with no argument refuses while a
            // reconnect is marked scheduled, which would otherwise always block this runnable.
            mReconnectScheduled = false;
            if (!canAutoReconnect()) {
                Log.d(TAG, "scheduled reconnect skipped: not allowed");
                return;
            }
            // 每次调度真正发起物理连接前，递增 attempts 与退避指数
            mForegroundReconnectAttempts++;
            mBackoffAttemptIndex++;
            Log.d(TAG, "auto reconnect fire reason=" + MqttReconnectReason.SCHEDULED
                    + " attempts=" + mForegroundReconnectAttempts + "/30"
                    + " backoffIndex=" + mBackoffAttemptIndex);
            // Skips the debounce and backoff in scheduleAutoReconnect (both were already applied
            // when this runnable was posted) and connects directly after the checks in
            // forceReconnectNow.
            forceReconnectNow(MqttReconnectReason.SCHEDULED);
        }
    };

    /**
     * Fires 15000 ms after armConnectingTimeout if neither connect callback has cleared
     * mConnecting first.
     */
    private final Runnable mConnectingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mConnecting) return;
            Log.e(TAG, "connecting timeout (15000ms), force fail clientId=" + mCurrentClientId);
            synchronized (mClientLock) {
                mConnecting = false;
                // Bumping the generation under the lock makes any later onSuccess/onFailure for
                // this attempt stale, so the timed-out attempt cannot succeed after being declared
                // failed.
                mConnectGeneration++;
            }
            isConnected = false;
            mClientClosed = true;
            notifyError("connect timeout");
            // teardownClient bumps the generation again, stamps the teardown time so the resulting
            // connectionLost is suppressed, and closes the client; its disconnect notice reaches
            // the listener only if onConnected had been reported.
            teardownClient(true);
            if (canAutoReconnect()) scheduleAutoReconnect(MqttReconnectReason.CONNECTING_TIMEOUT);
        }
    };

    // === 连接成功/网络恢复后的心跳探活 ===
    private final Runnable mHeartbeatProbeRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag, not the handler queue, decides: a probe that succeeded or was cancelled
            // after this was posted clears it, so a late run does nothing.
            if (!mProbingHeartbeat) return;
            mProbingHeartbeat = false;
            // A timeout that expires in background, after a manual disconnect or outside a session
            // is not treated as a fake connection.
            if (!mAppForeground || mIsManualDisconnect || !mSessionActive) {
                Log.d(TAG, "heartbeat probe timeout ignored (background/manual/inactive)");
                return;
            }
            Log.e(TAG, "FAKE_CONNECTION: no heartbeatup within 10000ms, teardown");
            // Heartbeat silence means the socket may look open with nothing flowing, so the client
            // is destroyed and a FAKE reconnect is scheduled.
            handleFakeConnection();
        }
    };

    private final Runnable mNetworkStabilizeRunnable = new Runnable() {
        @Override
        public void run() {
            // Each network-available signal removes and reposts this runnable, so a burst of
            // callbacks inside 1000 ms leads to a single recovery.
            mNetworkStabilizeScheduled = false;
            performNetworkRecover("stabilize");
        }
    };

    // ================== AppPing ==================

    private static final long APP_PING_INTERVAL_MS = 3000L;
    private static final String APP_PING_PAYLOAD = "{\"type\":\"appping\",\"payload\":{}}";

    /**
     * Derived target for app pings: null when no subscription matches. Written by
     * refreshAppPingTargetFromSubscriptions and by release.
     */
    private volatile String mAppPingTopic = null;

    /**
     * Bumped by every stopAppPing; a tick runs only while mAppPingScheduledGeneration equals it,
     * so stopping voids any tick already queued or about to repost itself.
     */
    private int mAppPingGeneration = 0;
    /**
     * -1 means no ping loop is running; a start copies mAppPingGeneration here.
     */
    private int mAppPingScheduledGeneration = -1;

    private int mAppPingSuccessSinceFileLog = 0;
    private int mAppPingSuccessTotal = 0;

    private final Runnable mAppPingRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick left over from a stopped loop sees a generation mismatch and ends without
            // reposting.
            if (mAppPingScheduledGeneration != mAppPingGeneration) return;
            if (!canSendAppPing()) {
                Log.d(TAG, "AppPing tick skipped: not ready");
                return;
            }

            // 每次 tick 读取当前 topic
            final String topic = mAppPingTopic;

            Log.d(TAG, "AppPing send topic=" + topic);

            // The publish is asynchronous; the next tick is posted without waiting for this
            // result, so pings go every 3000 ms whether earlier ones succeeded or not.
            publish(topic, APP_PING_PAYLOAD, 0, false, new PublishCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "AppPing ok topic=" + topic);

                    mAppPingSuccessSinceFileLog++;
                    mAppPingSuccessTotal++;

                    // Example: on the 10th success the log line reads sample=10 total=10, and only
                    // the sample counter returns to 0; the total keeps growing until stopAppPing
                    // or a new start.
                    if (mAppPingSuccessSinceFileLog >= APP_PING_FILE_LOG_EVERY) {
                        writeAppPingFileLog(
                                "ok sample=" + mAppPingSuccessSinceFileLog
                                        + " total=" + mAppPingSuccessTotal
                                        + " topic=" + topic
                        );
                        mAppPingSuccessSinceFileLog = 0;
                    }
                }

                @Override
                public void onFailure(String error) {
                    Log.w(TAG, "AppPing publish failed topic=" + topic + " err=" + error);
                    writeAppPingFileLog("publish failed topic=" + topic + " err=" + error);
                }
            });

            // 继续下一轮
            if (mAppPingScheduledGeneration == mAppPingGeneration && canSendAppPing()) {
                // Reposts only if the loop is still current and still ready; otherwise the loop
                // ends quietly and only startAppPingIfReady can start it again.
                mMainHandler.postDelayed(this, APP_PING_INTERVAL_MS);
            }
        }
    };

    /**
     * Stores the application context, which outlives any Activity passed in, and registers the
     * lifecycle and network observers at once. Their handlers return early until connect()
     * activates a session.
     */
    public MQTTManager(Context context, MqttConfig config) {
        this.mContext = context.getApplicationContext();
        this.mConfig = config;

        Log.d(TAG, "MQTTManager initialized broker=" + mConfig.getBroker());

        registerLifecycleObserver();
        registerNetworkCallback();
    }

    /**
     * The next connectInternal and createSSLContext use the new config; an existing client keeps
     * its old broker until it is rebuilt.
     */
    public void setConfig(MqttConfig config) {
        this.mConfig = config;
        Log.d(TAG, "MQTT config changed broker=" + mConfig.getBroker());
    }

    public String getBroker() {
        // Yields an empty string when there is no config or the broker is null.
        return (mConfig != null && mConfig.getBroker() != null) ? mConfig.getBroker() : "";
    }

    public void setCallbackListener(MQTTCallbackListener listener) {
        this.mCallbackListener = listener;
    }

    // ================== 生命周期 ==================

    /**
     * JS Service start: 显式 connect()
     */
    public void connect() {
        if (mReleased) {
            Log.w(TAG, "connect() ignored: released");
            return;
        }
        // The manual flag and the session flag are set before anything else because every
        // reconnect gate called below reads them.
        mIsManualDisconnect = false;
        mSessionActive = true;
        resetForegroundReconnectBudget(MqttReconnectReason.JS_CONNECT);
        // Queued reconnects and probes are dropped so only this explicit attempt runs;
        // clearConnectingStuck aborts an in-flight attempt, otherwise connectInternal would return
        // early on mConnecting.
        cancelReconnectTask();
        cancelHeartbeatProbe();
        clearConnectingStuck(MqttReconnectReason.JS_CONNECT);
        connectInternal(MqttReconnectReason.JS_CONNECT);
    }

    public void disconnect() {
        // The flags change before timers are cancelled, so a timer body already running sees the
        // session as ended and backs out.
        mIsManualDisconnect = true;
        mSessionActive = false;
        stopAppPing();
        cancelNetworkStabilize();
        cancelReconnectTask();
        cancelHeartbeatProbe();
        cancelConnectingTimeout();

        MqttAndroidClient oldClient;
        synchronized (mClientLock) {
            mConnecting = false;
            // The generation bump makes callbacks from an in-flight connect stale, so they cannot
            // revive the session after this point.
            mConnectGeneration++;
            oldClient = detachClientLocked();
            // mClientClosed goes back to false because no client is left; isConnected() still
            // returns false since mClient is null.
            mClientClosed = false;
        }
        isConnected = false;
        mProbingHeartbeat = false;
        notifyDisconnected();
        // Closing happens after the listener is told and outside the lock, because it may call
        // disconnect on the old client.
        closeClientNoLock(oldClient);
    }

    /**
     * JS Service stop: release
     */
    public void release() {
        // Set first so that lifecycle or network events arriving during teardown return early;
        // disconnect() then stops every timer.
        mReleased = true;
        disconnect();
        unregisterLifecycleObserver();
        unregisterNetworkCallback();
        synchronized (subscribedTopics) {
            subscribedTopics.clear();
        }
        // Clearing the target makes canSendAppPing false, and the extra stopAppPing bumps the ping
        // generation once more.
        mAppPingTopic = null;
        stopAppPing();
    }

    /**
     * 重置前台重连计数与退避指数
     */
    public void resetForegroundReconnectBudget(MqttReconnectReason reason) {
        // Gives automatic reconnection a fresh budget of 30 attempts, and backoff restarts from
        // index 0.
        mForegroundReconnectAttempts = 0;
        mBackoffAttemptIndex = 0;
        Log.d(TAG, "reconnect budget reset reason=" + reason);
    }

    // ================== 回前台 ==================

    public void onAppForeground() {
        // Called on process ON_START; resets the budget, aborts a stuck attempt and schedules a
        // reconnect even when the current client reports connected.
        if (mReleased) return;
        mAppForeground = true;
        Log.d(TAG, "onAppForeground needRecover=" + mNeedsForegroundRecover
                + " connected=" + isConnected());
        resetForegroundReconnectBudget(MqttReconnectReason.FOREGROUND);
        clearConnectingStuck(MqttReconnectReason.FOREGROUND);
        recoverIfNeeded(MqttReconnectReason.FOREGROUND);
    }

    public void onAppBackground() {
        if (mReleased) return;
        mAppForeground = false;
        // 进后台不自动 disconnect
        mNeedsForegroundRecover = true;
        Log.d(TAG, "onAppBackground disconnectOnBg=false connected=" + isConnected());
        // Pending timers are cancelled so nothing reconnects or probes while in background.
        cancelNetworkStabilize();
        cancelHeartbeatProbe();
        cancelReconnectTask();
        cancelConnectingTimeout();
    }

    public void onActivityResume() {
        // Acts only for an active, non-manual session, and sets mAppForeground true without
        // waiting for the process lifecycle event.
        if (mReleased || !mSessionActive || mIsManualDisconnect) return;
        mAppForeground = true;
        resetForegroundReconnectBudget(MqttReconnectReason.RESUME);
        clearConnectingStuck(MqttReconnectReason.RESUME);
        recoverIfNeeded(MqttReconnectReason.RESUME);
    }

    private void recoverIfNeeded(MqttReconnectReason reason) {
        if (mNeedsForegroundRecover) {
            mNeedsForegroundRecover = false;
        }
        // 回前台先断再连，避免假死连接
        Log.d(TAG, "recoverIfNeeded force reconnect reason=" + reason
                + " connected=" + isConnected());
        // Schedules a reconnect whether or not recovery was flagged; the reason decides the delay,
        // and scheduleAutoReconnect may still debounce or refuse it.
        scheduleAutoReconnect(reason);
    }

    // ================== 网络 ==================

    private void onNetworkAvailable(int transportMask) {
        // Network recovery is only attempted for a live foreground session; in background the next
        // foreground event reconnects instead.
        if (mReleased || !mSessionActive || mIsManualDisconnect || !mAppForeground) return;
        // A switch counts only when both masks are known and differ. Example: stored 1 (Wi-Fi),
        // new 2 (cellular) gives true. onAvailable passes 0, which never counts as a switch and
        // never overwrites the stored mask.
        boolean transportChanged = transportMask != 0
                && mLastNetworkTransportMask != 0
                && transportMask != mLastNetworkTransportMask;
        if (transportMask != 0) {
            mLastNetworkTransportMask = transportMask;
        }
        Log.d(TAG, "onNetworkAvailable: schedule stabilize ms=1000"
                + " transportMask=" + transportMask
                + " transportChanged=" + transportChanged
                + " connected=" + isConnected());
        mMainHandler.removeCallbacks(mNetworkStabilizeRunnable);
        mNetworkStabilizeScheduled = true;
        if (transportChanged) {
            // Only ever set here, never cleared, so a switch seen earlier in the same 1 s window
            // survives a later same-transport repost.
            mNetworkStabilizeRunnableTransportChanged = true;
        }
        mMainHandler.postDelayed(mNetworkStabilizeRunnable, 1000L);
    }

    private void onNetworkLost() {
        // Nothing is rescheduled while offline; the next validated network triggers recovery. The
        // current client is not torn down here.
        if (mReleased || mIsManualDisconnect) return;
        Log.d(TAG, "onNetworkLost: cancel stabilize + pending reconnect");
        cancelNetworkStabilize();
        // Do not scheduleAutoReconnect while offline.
        cancelReconnectTask();
        cancelConnectingTimeout();
    }

    private void performNetworkRecover(String from) {
        if (mReleased || !mSessionActive || mIsManualDisconnect || !mAppForeground) return;
        boolean transportForced = mNetworkStabilizeRunnableTransportChanged;
        // Consumed once, so a later stabilize without a fresh switch is treated normally.
        mNetworkStabilizeRunnableTransportChanged = false;
        boolean connected = isConnected() && !mClientClosed && mClient != null;
        long now = SystemClock.elapsedRealtime();
        // Example: last recover at 10000 ms and now 11500 gives 1500 < 2000, so it is too soon and
        // skipped unless the transport changed.
        boolean tooSoon = mLastNetworkRecoverAt > 0L
                && (now - mLastNetworkRecoverAt) < MqttReconnectPolicy.NETWORK_RECOVER_MIN_INTERVAL_MS;
        Log.d(TAG, "performNetworkRecover from=" + from
                + " connected=" + connected
                + " transportChanged=" + transportForced
                + " tooSoon=" + tooSoon);

        // Still connected on the same transport: instead of reconnecting, a heartbeat probe checks
        // the link, and a silent probe leads to teardown.
        if (connected && !transportForced) {
            // heartbeatup within 10s -> no teardown
            if (!mProbingHeartbeat) {
                startHeartbeatProbe();
            }
            return;
        }

        if (tooSoon && !transportForced) {
            Log.d(TAG, "performNetworkRecover skipped: min interval");
            return;
        }
        mLastNetworkRecoverAt = now;

        // Backoff restarts so the network-triggered attempt is delayed as a first attempt would
        // be.
        mBackoffAttemptIndex = 0;
        cancelReconnectTask();
        // Any queued reconnect is removed so a fresh one is posted, and a stuck attempt is aborted
        // because the gate refuses while mConnecting is true.
        clearConnectingStuck(MqttReconnectReason.NETWORK);
        scheduleAutoReconnect(MqttReconnectReason.NETWORK);
    }

    private void cancelNetworkStabilize() {
        // Also drops a pending transport-switch mark, so the next network signal starts from a
        // clean state.
        mNetworkStabilizeScheduled = false;
        mNetworkStabilizeRunnableTransportChanged = false;
        mMainHandler.removeCallbacks(mNetworkStabilizeRunnable);
    }

    // ================== 对外 API ==================

    public void checkAndReconnect() {
        // Public trigger for an active session; it assumes foreground and schedules a CHECK
        // reconnect, which the debounce and coalescing may still drop.
        if (mReleased || !mSessionActive || mIsManualDisconnect) {
            Log.d(TAG, "checkAndReconnect skipped: inactive");
            return;
        }
        mAppForeground = true;
        scheduleAutoReconnect(MqttReconnectReason.CHECK);
    }

    /**
     * 重连延迟至少 2s，按退避指数计算
     */
    public void scheduleAutoReconnect(MqttReconnectReason reason) {
        if (reason == null) {
            Log.w(TAG, "scheduleAutoReconnect skipped: reason is null");
            return;
        }
        // Passing true lets an already queued reconnect be replaced further down; still refuses
        // while connecting, in background, outside a session or after 30 attempts.
        if (!canAutoReconnect(true)) {
            Log.d(TAG, "scheduleAutoReconnect skipped reason=" + reason
                    + " attempts=" + mForegroundReconnectAttempts + "/30"
                    + " foreground=" + mAppForeground
                    + " connecting=" + mConnecting
                    + " scheduled=" + mReconnectScheduled);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long delayMs;

        // Debounced reasons other than NETWORK are dropped within 2000 ms of the last forced
        // connect. Example: forced at 5000 ms, requested at 6200 ms, gap 1200 < 2000, so the
        // request is dropped.
        if (MqttReconnectPolicy.isDebouncedReason(reason) && reason != MqttReconnectReason.NETWORK) {
            if (mLastForceAt > 0 && (now - mLastForceAt) < MqttReconnectPolicy.FORCE_DEBOUNCE_MS) {
                Log.d(TAG, "scheduleAutoReconnect debounced reason=" + reason
                        + " sinceLastForceMs=" + (now - mLastForceAt));
                return;
            }
        }

        // The same reasons join a reconnect that is already queued instead of pushing its delay
        // back each time they arrive.
        if (MqttReconnectPolicy.isDebouncedReason(reason) && reason != MqttReconnectReason.NETWORK) {
            // 同一等待窗口内不因 onError/checkCallback 无限 removeCallbacks 重置
            if (mReconnectScheduled) {
                Log.d(TAG, "scheduleAutoReconnect coalesced reason=" + reason);
                return;
            }
        }

        long backoff = MqttReconnectPolicy.computeBackoffDelayMs(mBackoffAttemptIndex);
        // Backoff never goes below 2000 ms. Example: a policy value of 500 gives 2000, and 8000
        // stays 8000.
        delayMs = Math.max(MqttReconnectPolicy.MIN_RECONNECT_INTERVAL_MS, backoff);
        // 支持快速首拨的原因，首次尝试立即重连
        if (reason.allowsFastFirstAttempt() && mBackoffAttemptIndex == 0) {
            delayMs = 0L;
        }

        // For reasons that reach here, the newest request replaces a queued one and its delay
        // wins, whether that delay is shorter or longer.
        if (mReconnectScheduled) {
            // 替换已排队的重连
            Log.d(TAG, "scheduleAutoReconnect already scheduled, replace reason=" + reason
                    + " delayMs=" + delayMs);
            mMainHandler.removeCallbacks(mReconnectRunnable);
        }
        mReconnectScheduled = true;

        Log.d(TAG, "scheduleAutoReconnect reason=" + reason
                + " delayMs=" + delayMs
                + " attempts=" + mForegroundReconnectAttempts + "/30"
                + " backoffIndex=" + mBackoffAttemptIndex
                + " clientId=" + mCurrentClientId);
        mMainHandler.postDelayed(mReconnectRunnable, delayMs);
    }

    public boolean isConnected() {
        // Asks the client itself rather than a cached flag; a null or closed client, or any
        // exception, counts as disconnected.
        MqttAndroidClient client = mClient;
        if (client == null || mClientClosed) return false;
        try {
            return client.isConnected();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public void subscribe(String topic, int qos) {
        // The topic is recorded before any network work, so it survives reconnects even when
        // nothing can be sent now; resubscribeTopics later replays it at QoS 0 whatever qos was
        // passed here.
        synchronized (subscribedTopics) {
            if (!subscribedTopics.contains(topic)) subscribedTopics.add(topic);
        }
        // The ping target is recomputed after every change to the list, since a new topic may
        // change the last matching entry.
        refreshAppPingTargetFromSubscriptions();

        MqttAndroidClient client = mClient;
        if (client == null || mClientClosed) {
            Log.d(TAG, "subscribe queued (no client): " + topic);
            return;
        }
        try {
            if (!client.isConnected()) {
                Log.d(TAG, "subscribe queued (not connected): " + topic);
                return;
            }
            client.subscribe(topic, qos);
            Log.d(TAG, "Subscribed to topic: " + topic);
        } catch (MqttException e) {
            Log.e(TAG, "Subscribe failed: " + e.getMessage());
        }
    }

    public void unsubscribe(String topic) {
        MqttAndroidClient client = mClient;
        if (client != null && !mClientClosed) {
            // The broker is asked to unsubscribe only while connected; the local record is removed
            // either way, so the topic is not replayed later.
            try {
                if (client.isConnected()) {
                    client.unsubscribe(topic);
                    Log.d(TAG, "Unsubscribed from topic: " + topic);
                }
            } catch (MqttException e) {
                Log.e(TAG, "Unsubscribe failed: " + e.getMessage());
            }
        }
        synchronized (subscribedTopics) {
            subscribedTopics.remove(topic);
        }
        refreshAppPingTargetFromSubscriptions();
    }

    public void unsubscribeAll() {
        MqttAndroidClient client = mClient;
        // An empty list skips the network call; the topics are copied under the lock so the array
        // matches the list at that moment.
        if (client != null && !mClientClosed && !subscribedTopics.isEmpty()) {
            try {
                if (client.isConnected()) {
                    String[] topicArray;
                    synchronized (subscribedTopics) {
                        topicArray = subscribedTopics.toArray(new String[0]);
                    }
                    client.unsubscribe(topicArray);
                    Log.d(TAG, "Unsubscribed from all topics: " + topicArray.length);
                }
            } catch (MqttException e) {
                Log.e(TAG, "Unsubscribe all failed: " + e.getMessage());
            }
        }
        synchronized (subscribedTopics) {
            subscribedTopics.clear();
        }
        refreshAppPingTargetFromSubscriptions();
    }

    /**
     * Each call from this class is wrapped in a try/catch that swallows exceptions, so an
     * exception thrown by an implementation does not reach MQTT handling.
     */
    public interface MQTTCallbackListener {
        void onMessageReceived(String topic, String message);
        void onConnected();
        void onDisconnected();
        void onError(String error);
    }

    /**
     * For each publish call, at most one of these two methods runs.
     */
    public interface PublishCallback {
        void onSuccess();
        void onFailure(String error);
    }

    /**
     * 主线程回调，且只回调一次
     */
    public void publish(String topic, String payload, int qos, boolean retained, PublishCallback callback) {
        // Shared by every exit of this publish, so only the first outcome reaches the callback.
        AtomicBoolean callbackDone = new AtomicBoolean(false);
        MqttAndroidClient client = mClient;
        // With no usable client the callback gets the failure "MQTT not connected" and nothing is
        // sent.
        if (client == null || mClientClosed || !client.isConnected()) {
            if (callback != null && callbackDone.compareAndSet(false, true)) {
                callback.onFailure("MQTT not connected");
            }
            return;
        }
        try {
            // The payload is sent as UTF-8 bytes with the given QoS and retained flag.
            MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
            message.setQos(qos);
            message.setRetained(retained);

            client.publish(topic, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // The outcome is handed to the main thread through runOnMainThread before the
                    // callback is told.
                    runOnMainThread(() -> {
                        if (callback != null && callbackDone.compareAndSet(false, true)) {
                            Log.d(TAG, "Published message: topic=" + topic);
                            callback.onSuccess();
                        }
                    });
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // A failure without an exception still gives the callback a non-null message.
                    String err = exception == null ? "MQTT publish failed" : exception.getMessage();
                    runOnMainThread(() -> {
                        if (callback != null && callbackDone.compareAndSet(false, true)) {
                            Log.e(TAG, "Publish failed: " + err);
                            callback.onFailure(err);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Publish failed: " + e.getMessage());
            if (callback != null && callbackDone.compareAndSet(false, true)) {
                callback.onFailure(e.getMessage() == null ? "MQTT publish failed" : e.getMessage());
            }
        }
    }

    // ================== 内部：重连 gate ==================

    private boolean canAutoReconnect(boolean allowWhileScheduled) {
        // Checks run in this order: released/manual/inactive, background, connecting, already
        // scheduled (only without allowWhileScheduled), then the budget of 30 fired attempts.
        if (mReleased || mIsManualDisconnect || !mSessionActive) return false;
        if (!mAppForeground) return false;
        if (mConnecting) return false;
        if (!allowWhileScheduled && mReconnectScheduled) return false;
        // Only resetForegroundReconnectBudget lowers the counter, so once exhausted, reconnection
        // waits for connect(), foreground or resume.
        if (mForegroundReconnectAttempts >= MqttReconnectPolicy.MAX_FOREGROUND_RECONNECT) {
            Log.e(TAG, "budget exhausted attempts=" + mForegroundReconnectAttempts + "/30");
            return false;
        }
        return true;
    }

    private boolean canAutoReconnect() {
        return canAutoReconnect(false);
    }

    private String buildClientId() {
        // A new id is built for every connect. Example: with User-Id 42 the id is the fixed
        // prefix, then user-42_, then Paho's generated id. A user id longer than 64 chars is cut
        // to its first 64, and without one only the prefix and generated id remain.
        StringBuilder clientIdBuilder = new StringBuilder("joyin_app_consumer_");

        String userId = resolveUserIdFromHeaders();
        if (!TextUtils.isEmpty(userId)) {
            if (userId.length() > 64) {
                Log.w(TAG, "User-Id too long for clientId, truncated");
                userId = userId.substring(0, 64);
            }
            clientIdBuilder.append("user-").append(userId).append("_");
        }

        clientIdBuilder.append(MqttClient.generateClientId());
        return clientIdBuilder.toString();
    }

    private String resolveHeaderValue(String headerName) {
        // Reads the shared static header map; returns null for a missing name, an empty value, the
        // text null in any case, or a blank value after trim, and any exception also gives null.
        try {
            Map<String, String> headers = MainApplication.headers;
            if (headers != null && !headers.isEmpty() && !TextUtils.isEmpty(headerName)) {
                String value = headers.get(headerName);
                if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value)) {
                    value = value.trim();
                    if (!value.isEmpty()) return value;
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "resolveHeaderValue(" + headerName + ") failed: " + e.getMessage());
        }
        return null;
    }

    private String resolveUserIdFromHeaders() {
        return resolveHeaderValue("User-Id");
    }

    private String resolveTokenFromHeaders() {
        return resolveHeaderValue("Token");
    }

    private void forceReconnectNow(MqttReconnectReason reason) {
        if (mIsManualDisconnect || !mSessionActive || !mAppForeground) {
            Log.d(TAG, "forceReconnectNow skipped reason=" + reason);
            return;
        }
        // Stamped before connecting so the 2000 ms debounce in scheduleAutoReconnect counts from
        // this attempt.
        mLastForceAt = SystemClock.elapsedRealtime();
        // A probe running across a client swap would judge the wrong client, so it is cancelled
        // first.
        cancelHeartbeatProbe(); // 开连这段时间不允许探活
        connectInternal(reason);
    }

    private void connectInternal(MqttReconnectReason reason) {
        String reasonName = reason == null ? "unknown" : reason.tag();
        // Pings target the client that is about to be replaced, so they stop before the swap.
        stopAppPing();

        final int connectGeneration;
        MqttAndroidClient oldClient;

        // Claiming the attempt, bumping the generation and detaching the old client happen
        // together, so two callers cannot both start connecting.
        synchronized (mClientLock) {
            if (mConnecting) {
                Log.d(TAG, "connectInternal ignored (already connecting) reason=" + reasonName);
                return;
            }
            mConnecting = true;
            mConnectGeneration++;
            connectGeneration = mConnectGeneration;
            oldClient = detachClientLocked();
        }

        try {
            // The old client is closed outside the lock because disconnect and close may take a
            // while.
            closeClientNoLock(oldClient);
            mClientClosed = false;

            final String clientId = buildClientId();
            mCurrentClientId = clientId;

            Log.d(TAG, "Connecting reason=" + reasonName
                    + " clientId=" + clientId
                    + " generation=" + connectGeneration
                    + " attempts=" + mForegroundReconnectAttempts + "/30");

            // A new client is built for each attempt with in-memory persistence, so nothing is
            // kept between clients.
            mClient = new MqttAndroidClient(mContext, mConfig.getBroker(), clientId, new MemoryPersistence());

            MqttConnectOptions options = buildConnectOptions();
            // The callback is set before connect so that losses and messages from this client are
            // not missed.
            mClient.setCallback(buildMqttCallback());

            // Armed before connect, so an attempt whose callbacks never arrive is still ended
            // after 15000 ms.
            armConnectingTimeout();

            // Asynchronous; both callbacks carry this attempt's generation and client id and are
            // handed to the main thread.
            mClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    runOnMainThread(() -> handleConnectSuccess(connectGeneration, reasonName, clientId));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    runOnMainThread(() -> handleConnectFailure(
                            connectGeneration, reasonName, clientId, exception));
                }
            });

        } catch (MqttException e) {
            // A synchronous failure clears mConnecting so a later attempt can start; the
            // generation is not bumped because no callback is expected.
            cancelConnectingTimeout();
            synchronized (mClientLock) {
                mConnecting = false;
            }
            mClientClosed = true;
            Log.e(TAG, "MQTT exception: " + e.getMessage());
            notifyError(e.getMessage());
            if (!mIsManualDisconnect && mSessionActive && mAppForeground) {
                scheduleAutoReconnect(MqttReconnectReason.CONNECT_EXCEPTION);
            }
        } catch (Throwable t) {
            cancelConnectingTimeout();
            synchronized (mClientLock) {
                mConnecting = false;
            }
            mClientClosed = true;
            Log.e(TAG, "Unexpected throwable while connecting: " + t.getMessage());
            if (!mIsManualDisconnect && mSessionActive && mAppForeground) {
                scheduleAutoReconnect(MqttReconnectReason.CONNECT_THROWABLE);
            }
        }
    }

    /**
     * Runs inline when already on the main looper, which keeps ordering with the caller; otherwise
     * posts to the main handler.
     */
    private void runOnMainThread(Runnable r) {
        if (r == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mMainHandler.post(r);
    }

    private void handleConnectSuccess(int generation, String reasonTag, String clientId) {
        if (!isCurrentConnectGeneration(generation)) {
            Log.d(TAG, "stale connect onSuccess ignored generation=" + generation
                    + " current=" + mConnectGeneration);
            return;
        }
        // In order: stop the timeout, clear mConnecting, cancel queued reconnects, send
        // resubscribe requests before the listener hears onConnected, then start the probe and the
        // ping loop.
        cancelConnectingTimeout();
        synchronized (mClientLock) {
            mConnecting = false;
        }
        isConnected = true;
        mClientClosed = false;
        mLastConnectSuccessAt = SystemClock.elapsedRealtime();
        cancelReconnectTask();

        Log.d(TAG, "MQTT connected reason=" + reasonTag + " clientId=" + clientId);
        resubscribeTopics();
        notifyConnected();
        startHeartbeatProbe();
        startAppPingIfReady();
    }

    private void handleConnectFailure(int generation, String reasonTag, String clientId, Throwable exception) {
        // A stale result belongs to a client that was already detached or replaced, so it must not
        // touch the current state.
        if (!isCurrentConnectGeneration(generation)) {
            Log.d(TAG, "stale connect onFailure ignored generation=" + generation
                    + " current=" + mConnectGeneration);
            return;
        }
        cancelConnectingTimeout();
        synchronized (mClientLock) {
            mConnecting = false;
        }
        isConnected = false;
        // The failed client stays in mClient but is marked closed; the next connectInternal
        // detaches and closes it.
        mClientClosed = true;

        Log.e(TAG, "MQTT connect failed reason=" + reasonTag
                + " clientId=" + clientId
                + " err=" + (exception == null ? "null" : exception.getMessage()));
        notifyError(exception == null ? "connect failed" : exception.getMessage());

        // Retries only for a live, non-manual foreground session; in background the next
        // foreground event reconnects.
        if (!mIsManualDisconnect && mSessionActive && mAppForeground) {
            scheduleAutoReconnect(MqttReconnectReason.CONNECT_FAILURE);
        }
    }

    private boolean isCurrentConnectGeneration(int gen) {
        return gen == mConnectGeneration;
    }

    private MqttConnectOptions buildConnectOptions() {
        MqttConnectOptions options = new MqttConnectOptions();

        String userId = resolveUserIdFromHeaders();
        String token = resolveTokenFromHeaders();
        // If either header is missing, both username and password are sent empty.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
            Log.w(TAG, "MQTT auth missing User-Id or Token in headers");
            userId = "";
            token = "";
        }

        options.setUserName(userId);
        options.setPassword(token == null ? new char[0] : token.toCharArray());

        // A clean session means the broker keeps no subscriptions between connects, which is why
        // resubscribeTopics replays them every time.
        options.setCleanSession(true);
        // Paho's 10 s connect timeout is shorter than the 15000 ms connecting timeout, so Paho's
        // failure normally arrives first.
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(60);
        // 应用层自管重连，不用 Paho 内置
        options.setAutomaticReconnect(false);

        SSLContext sslContext = createSSLContext();
        // When no SSL context could be built, the options keep Paho's default socket factory.
        if (sslContext != null) {
            options.setSocketFactory(sslContext.getSocketFactory());
            Log.d(TAG, "SSL context configured");
        } else {
            Log.e(TAG, "Failed to create SSL context, connecting without TLS");
        }
        return options;
    }

    private MqttCallback buildMqttCallback() {
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                String err = (cause == null) ? "null" : cause.getMessage();
                runOnMainThread(() -> handleConnectionLost(err));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // The payload is decoded as UTF-8 on the callback thread, and a null message
                // becomes an empty string, before moving to the main thread.
                String payload = message == null ? "" : new String(message.getPayload(), StandardCharsets.UTF_8);
                runOnMainThread(() -> handleMessageArrived(topic, payload));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.d(TAG, "Delivery complete");
            }
        };
    }

    private void handleConnectionLost(String cause) {
        Log.e(TAG, "Connection lost: " + cause + " clientId=" + mCurrentClientId);
        // State is updated and the listener is told before any early return, so even a suppressed
        // loss leaves the client marked dead.
        isConnected = false;
        mClientClosed = true;
        stopAppPing();
        cancelHeartbeatProbe();
        notifyDisconnected();

        // A loss within 3000 ms of a deliberate teardown is an echo of that teardown, and a new
        // reconnect here would race the one already planned.
        if (isConnectionLostSuppressed() || mIsManualDisconnect || !mSessionActive) {
            Log.d(TAG, "connectionLost ignored: suppressed/manual/inactive");
            return;
        }

        if (!mAppForeground) {
            // 不做后台自动重连
            mNeedsForegroundRecover = true;
            Log.d(TAG, "connectionLost in background; wait for foreground force reconnect");
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long sinceConnect = now - mLastConnectSuccessAt;
        // Example: connected at 50000 ms, lost at 52000 ms, gap 2000 < 3000, so the loss counts as
        // QUICK_DROP instead of LOST.
        if (mLastConnectSuccessAt > 0 && sinceConnect < MqttReconnectPolicy.QUICK_DROP_MS) {
            Log.w(TAG, "quick_drop within " + sinceConnect + "ms");
            scheduleAutoReconnect(MqttReconnectReason.QUICK_DROP);
            return;
        }

        scheduleAutoReconnect(MqttReconnectReason.LOST);
    }

    private void handleMessageArrived(String topic, String payload) {
        Log.d(TAG, "Message received: topic=" + topic);
        // During a probe, any message on a heartbeatup topic proves the link is alive; the message
        // is still passed on to the listener.
        if (mProbingHeartbeat && isHeartbeatUpTopic(topic)) {
            onHeartbeatProbeSuccess(topic);
        }
        if (mCallbackListener != null) {
            try {
                mCallbackListener.onMessageReceived(topic, payload);
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean isHeartbeatUpTopic(String topic) {
        // Suffix match: a/b/heartbeatup matches, a/heartbeatup/x does not.
        return topic != null && topic.endsWith(MqttReconnectPolicy.HEARTBEAT_TOPIC_SUFFIX);
    }

    /**
     * 10s 内未收到 heartbeatup 则判定为假连接
     */
    private void startHeartbeatProbe() {
        // Cancelled first so only one probe timer is ever pending and the 10 s window restarts
        // from now.
        cancelHeartbeatProbe();
        if (!mAppForeground || mIsManualDisconnect || !mSessionActive) return;
        mProbingHeartbeat = true;
        Log.d(TAG, "startHeartbeatProbe timeoutMs=10000 clientId=" + mCurrentClientId);
        mMainHandler.postDelayed(mHeartbeatProbeRunnable, MqttReconnectPolicy.HEARTBEAT_PROBE_TIMEOUT_MS);
    }

    private void onHeartbeatProbeSuccess(String topic) {
        mProbingHeartbeat = false;
        cancelHeartbeatProbe();
        // 探活成功清零退避指数
        mBackoffAttemptIndex = 0;
        Log.d(TAG, "HEARTBEAT_PROBE ok topic=" + topic + " clientId=" + mCurrentClientId
                + " attempts=" + mForegroundReconnectAttempts + "/30");
    }

    private void handleFakeConnection() {
        // The teardown stamps its time, so the connectionLost produced by closing this client is
        // suppressed and only the FAKE reconnect stays.
        teardownClient(true);
        scheduleAutoReconnect(MqttReconnectReason.FAKE);
    }

    // ================== 内部：client 生命周期 ==================

    private void teardownClient(boolean clearConnectedFlagNow) {
        stopAppPing();
        cancelHeartbeatProbe();
        cancelConnectingTimeout();

        // Stamped before closing so that the connectionLost caused by this close falls inside the
        // 3000 ms suppression window.
        mTeardownTimestamp = SystemClock.elapsedRealtime();

        MqttAndroidClient oldClient = null;
        try {
            synchronized (mClientLock) {
                mConnecting = false;
                mConnectGeneration++;
                oldClient = detachClientLocked();
                mClientClosed = true;
            }

            isConnected = false;
            // When false, the listener is not told here and keeps its last connected report.
            if (clearConnectedFlagNow) {
                notifyDisconnected();
            }
            closeClientNoLock(oldClient);
            // Nulled after a normal close, so the finally block closes again only if an exception
            // escaped before this line.
            oldClient = null;
        } finally {
            if (oldClient != null) {
                closeClientNoLock(oldClient);
            }
        }
    }

    private boolean isConnectionLostSuppressed() {
        // Zero means no teardown has happened yet, so nothing is suppressed.
        if (mTeardownTimestamp <= 0) return false;
        long now = SystemClock.elapsedRealtime();
        return (now - mTeardownTimestamp) < MqttReconnectPolicy.SUPPRESS_LOST_WINDOW_MS;
    }

    /**
     * Must be called while holding mClientLock; ownership of the returned client passes to the
     * caller, who must close it.
     */
    private MqttAndroidClient detachClientLocked() {
        MqttAndroidClient c = mClient;
        mClient = null;
        return c;
    }

    private void closeClientNoLock(MqttAndroidClient c) {
        if (c == null) return;
        try {
            // disconnect is attempted only on a connected client, but close is always attempted;
            // every failure is logged and ignored.
            if (c.isConnected()) {
                try {
                    c.disconnect();
                } catch (Throwable t) {
                    Log.w(TAG, "Disconnect old client failed (ignored): " + t.getMessage());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "isConnected check failed (ignored): " + e.getMessage());
        }
        try {
            c.close();
        } catch (Exception e) {
            Log.w(TAG, "Close old client failed (ignored): " + e.getMessage());
        }
    }

    private void resubscribeTopics() {
        // Iterates a copy because subscribe() locks and reads the same list; every topic is
        // replayed at QoS 0.
        if (subscribedTopics.isEmpty()) return;
        List<String> topicsSnapshot;
        synchronized (subscribedTopics) {
            topicsSnapshot = new ArrayList<>(subscribedTopics);
        }
        Log.d(TAG, "Resubscribing to " + topicsSnapshot.size() + " topics");
        for (String t : topicsSnapshot) {
            subscribe(t, 0);
        }
    }

    private void armConnectingTimeout() {
        cancelConnectingTimeout();
        // Any earlier timeout is removed first, so only one is ever pending.
        mMainHandler.postDelayed(mConnectingTimeoutRunnable, MqttReconnectPolicy.CONNECTING_TIMEOUT_MS);
    }

    private void cancelConnectingTimeout() {
        mMainHandler.removeCallbacks(mConnectingTimeoutRunnable);
    }

    private void clearConnectingStuck(MqttReconnectReason reason) {
        // Does nothing unless an attempt is in progress; otherwise it voids that attempt's
        // callbacks, stamps the teardown time and closes its client so a new attempt can start.
        if (!mConnecting) return;
        Log.w(TAG, "clear connecting stuck reason=" + reason);
        cancelConnectingTimeout();
        mTeardownTimestamp = SystemClock.elapsedRealtime();
        MqttAndroidClient oldClient;
        synchronized (mClientLock) {
            mConnecting = false;
            mConnectGeneration++;
            oldClient = detachClientLocked();
        }
        mClientClosed = true;
        isConnected = false;
        closeClientNoLock(oldClient);
    }

    private void cancelReconnectTask() {
        // Clearing the flag together with removing the runnable keeps canAutoReconnect's scheduled
        // check accurate.
        mReconnectScheduled = false;
        mMainHandler.removeCallbacks(mReconnectRunnable);
    }

    private void cancelHeartbeatProbe() {
        mProbingHeartbeat = false;
        mMainHandler.removeCallbacks(mHeartbeatProbeRunnable);
    }

    private void notifyConnected() {
        // Set before the listener check, so a later disconnect is reported even if the listener
        // was attached in between.
        mJsNotifiedConnected = true;
        if (mCallbackListener == null) return;
        try {
            mCallbackListener.onConnected();
        } catch (Throwable ignored) {
        }
    }

    private void notifyDisconnected() {
        if (!mJsNotifiedConnected) return;
        mJsNotifiedConnected = false;
        if (mCallbackListener == null) return;
        try {
            mCallbackListener.onDisconnected();
        } catch (Throwable ignored) {
        }
    }

    private void notifyError(String message) {
        if (mCallbackListener == null) return;
        try {
            // A null message becomes the text unknown.
            mCallbackListener.onError(message == null ? "unknown" : message);
        } catch (Throwable ignored) {
        }
    }

    // ================== AppPing 实现 ==================

    private boolean canSendAppPing() {
        // A ping needs a live session, a target topic and a connected client; any change to these
        // stops the loop at its next tick.
        return !mReleased
                && mSessionActive
                && !mIsManualDisconnect
                && !TextUtils.isEmpty(mAppPingTopic)
                && isConnected();
    }

    private static String downTopicFromJoyinSubscription(String subTopic) {
        // Example: prefix/a/b/status gives prefix/a/b/down. Fewer than four segments, another
        // first segment, or an empty second or third segment gives null; prefix/a/b/ also fails,
        // since split drops the trailing empty segment and leaves three.
        if (TextUtils.isEmpty(subTopic)) return null;
        String[] parts = subTopic.split("/");
        if (parts.length < 4) return null;
        if (!"joyin".equals(parts[0])) return null;
        if (TextUtils.isEmpty(parts[1]) || TextUtils.isEmpty(parts[2])) return null;

        // joyin/<a>/<b>/... -> joyin/<a>/<b>/down
        return "joyin/" + parts[1] + "/" + parts[2] + "/down";
    }

    private void refreshAppPingTargetFromSubscriptions() {
        // 取最后一个匹配的 down topic 作为目标
        String newTarget = null;
        synchronized (subscribedTopics) {
            // Scans in list order and keeps the last match, so the most recently added matching
            // subscription sets the target.
            for (String sub : subscribedTopics) {
                String t = downTopicFromJoyinSubscription(sub);
                if (t != null) newTarget = t;
            }
        }

        // A change covers both directions: a new target replacing null or another target, and null
        // replacing a target.
        boolean changed = (newTarget == null) ? (mAppPingTopic != null) : !newTarget.equals(mAppPingTopic);
        mAppPingTopic = newTarget;

        // 目标没了：彻底停
        if (TextUtils.isEmpty(mAppPingTopic)) {
            stopAppPing();
            return;
        }

        // 目标变了：重启计时
        if (changed) {
            Log.d(TAG, "AppPing target -> " + mAppPingTopic);
            stopAppPing();
            startAppPingIfReady();
            return;
        }

        // 未变但未启动：拉起
        if (canSendAppPing() && mAppPingScheduledGeneration != mAppPingGeneration) {
            startAppPingIfReady();
        } else if (!canSendAppPing()) {
            stopAppPing();
        }
    }

    private void stopAppPing() {
        // The bump voids every queued or reposting tick; the success counters also restart from
        // zero.
        mAppPingGeneration++;
        mAppPingScheduledGeneration = -1;
        mMainHandler.removeCallbacks(mAppPingRunnable);

        mAppPingSuccessSinceFileLog = 0;
        mAppPingSuccessTotal = 0;
    }

    private void startAppPingIfReady() {
        // Checked before and after stop, so the generation is bumped only when a new loop can
        // actually start.
        if (!canSendAppPing()) return;

        // 防连按：只有 canSendAppPing 才 bump
        stopAppPing();
        if (!canSendAppPing()) return;

        mAppPingScheduledGeneration = mAppPingGeneration;
        mAppPingSuccessSinceFileLog = 0;
        mAppPingSuccessTotal = 0;

        Log.d(TAG, "AppPing start topic=" + mAppPingTopic + " gen=" + mAppPingScheduledGeneration);
        writeAppPingFileLog("start topic=" + mAppPingTopic);

        // 立刻 tick
        mMainHandler.post(mAppPingRunnable);
    }

    /**
     * 只写“开始 + 每10条成功 + 失败”，不写每条成功，避免刷爆文件
     */
    private void writeAppPingFileLog(String msg) {
        // Any failure in file logging is logged and swallowed, so pinging never fails because of
        // it.
        try {
            if (mContext == null) return;
            if (TextUtils.isEmpty(msg)) return;
            LogFileWriter.getInstance(mContext).writeLog("AppPing", msg);
        } catch (Throwable t) {
            Log.w(TAG, "AppPing file log failed: " + t.getMessage());
        }
    }

    // ================== Lifecycle / NetworkCallback ==================

    private void registerLifecycleObserver() {
        // Marked before the post so a second call does nothing while the first registration is
        // still queued.
        if (mLifecycleRegistered) return;
        mLifecycleRegistered = true;

        mLifecycleObserver = new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_START) onAppForeground();
                else if (event == Lifecycle.Event.ON_STOP) onAppBackground();
            }
        };

        final LifecycleEventObserver localObserver = mLifecycleObserver;

        try {
            // Posted to the main thread because androidx Lifecycle.addObserver must be called
            // there. If release() runs first, the flag or the identity check stops the
            // registration. Adding to a process lifecycle that is already started immediately
            // dispatches ON_START, which runs onAppForeground.
            mMainHandler.post(() -> {
                if (!mLifecycleRegistered) return;
                if (localObserver == null) return;
                if (mLifecycleObserver != localObserver) return;

                try {
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(localObserver);
                    Log.d(TAG, "ProcessLifecycleOwner registered");
                } catch (Throwable t) {
                    mLifecycleRegistered = false;
                    if (mLifecycleObserver == localObserver) mLifecycleObserver = null;
                    Log.e(TAG, "register ProcessLifecycleOwner failed: " + t.getMessage());
                }
            });
        } catch (Throwable t) {
            mLifecycleRegistered = false;
            mLifecycleObserver = null;
            Log.e(TAG, "post register lifecycle failed: " + t.getMessage());
        }
    }

    private void unregisterLifecycleObserver() {
        // Nothing to remove if registration never happened or failed; the flags are cleared even
        // when removal throws.
        if (!mLifecycleRegistered || mLifecycleObserver == null) return;
        try {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(mLifecycleObserver);
        } catch (Throwable t) {
            Log.w(TAG, "unregister lifecycle failed: " + t.getMessage());
        }
        mLifecycleRegistered = false;
        mLifecycleObserver = null;
    }

    private void registerNetworkCallback() {
        if (mNetworkCallbackRegistered) return;
        // Callbacks arrive on a ConnectivityManager thread and are reposted to the main handler so
        // they run in order with the timers.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;

        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // onAvailable can fire before validation, so it passes 0 (unknown transport),
                // which never counts as a transport switch.
                mMainHandler.post(() -> onNetworkAvailable(0));
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // Only networks that are both internet-capable and validated count as available
                // and report their transport.
                if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return;
                if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
                final int transportMask = transportMaskOf(networkCapabilities);
                mMainHandler.post(() -> onNetworkAvailable(transportMask));
            }

            @Override
            public void onLost(Network network) {
                mMainHandler.post(() -> onNetworkLost());
            }
        };

        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            // Default network callback follows the active network, including WiFi<->Cellular switches.
            cm.registerDefaultNetworkCallback(mNetworkCallback);
            // Set only after registration succeeds, so unregisterNetworkCallback skips a callback
            // that was never registered.
            mNetworkCallbackRegistered = true;
            Log.d(TAG, "NetworkCallback registered");
        } catch (Throwable t) {
            Log.e(TAG, "register NetworkCallback failed: " + t.getMessage());
            mNetworkCallback = null;
        }
    }

    private static int transportMaskOf(NetworkCapabilities capabilities) {
        // Wi-Fi 1, cellular 2, ethernet 4, VPN 8. Example: Wi-Fi with a VPN gives 1|8 = 9. A null
        // input gives 0.
        if (capabilities == null) return 0;
        int mask = 0;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) mask |= 1;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) mask |= 2;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) mask |= 4;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) mask |= 8;
        return mask;
    }

    private void unregisterNetworkCallback() {
        // The flags are cleared even when unregistering throws, so a later register starts over.
        if (!mNetworkCallbackRegistered || mNetworkCallback == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(mNetworkCallback);
        } catch (Throwable t) {
            Log.w(TAG, "unregister NetworkCallback failed: " + t.getMessage());
        }
        mNetworkCallbackRegistered = false;
        mNetworkCallback = null;
    }

    private SSLContext createSSLContext() {
        // Builds an in-memory key store holding only the CA certificate read from the asset named
        // by the config, and returns a TLS context whose trust managers come from that store. A
        // missing asset or a parse failure makes it return null.
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream caInput = mContext.getAssets().open(mConfig.getCaCertFile());

            Certificate ca;
            try {
                ca = certificateFactory.generateCertificate(caInput);
                Log.d(TAG, "CA certificate loaded: " + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            Log.e(TAG, "Failed to create SSL context: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
