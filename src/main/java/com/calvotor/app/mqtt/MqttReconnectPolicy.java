/*
 * Holds fixed tuning values for MQTT reconnection (debounce windows, backoff limits, timeouts and
 * on/off switches) plus two static helpers. The class cannot be instantiated.
 * computeBackoffDelayMs turns a count of consecutive failures into a wait that doubles from 2 s up
 * to a 60 s cap. isDebouncedReason defers to the flag carried by each MqttReconnectReason.
 */
package com.calvotor.app.mqtt;

/**
 * MQTT 重连策略与可调参数。
 *
 * 这里集中定义：
 *  - 各类功能开关（防抖、心跳探测、预算控制等）
 *  - 退避策略和超时时间
 */
public final class MqttReconnectPolicy {

    /**
     * Private so the class is used only as a holder of constants and static methods.
     */
    private MqttReconnectPolicy() {
    }

    /* ========= 防抖相关参数 ========= */
    /** 指数退避的基础（最小）间隔(ms) */
    public static final long MIN_RECONNECT_INTERVAL_MS = 2_000L;
    /** 前台触发“强制重连”时的内部防抖时间(ms) */
    public static final long FORCE_DEBOUNCE_MS = 2_000L;

    /* ========= 指数退避相关参数 ========= */
    /** 指数退避的最大间隔(ms)，避免长时间未连上时等待过久 */
    public static final long MAX_RECONNECT_DELAY_MS = 60_000L;

    /* ========= 控制处理开关 ========= */
    /** 是否启用“重连控制统一入口”（预算、指数退避等） */
    public static final boolean ENABLE_RECONNECT_BUDGET = true;

    /* ========= 网络恢复相关参数 ========= */
    /** 网络恢复后的最小重连间隔(ms)，避免频繁抖动 */
    public static final long NETWORK_RECOVER_MIN_INTERVAL_MS =
            MIN_RECONNECT_INTERVAL_MS;
    /** 网络恢复后触发重连前的延迟(ms) */
    public static final long NETWORK_RECOVER_DELAY_MS = 0L;

    /* ========= 前台恢复相关参数 ========= */
    /** 前台恢复策略总开关 */
    public static final boolean ENABLE_FOREGROUND_FORCE = true;
    /** 每次前台进入时是否强制重连 */
    public static final boolean FORCE_RECONNECT_ON_FOREGROUND = true;

    // 指数退避计算公式：2s,4s,8s... 到上限后恒定为60s

    /** 前台重连次数上限 */
    public static final int MAX_FOREGROUND_RECONNECT = 30;

    /* ========= 心跳探测与进入CONNECTING后守护参数 ========= */
    public static final String HEARTBEAT_TOPIC_SUFFIX = "/heartbeatup";
    public static final long HEARTBEAT_PROBE_TIMEOUT_MS = 10_000L;
    public static final long CONNECTING_TIMEOUT_MS = 15_000L;

    public static final boolean ENABLE_HEARTBEAT_PROBE = true;
    /** 是否在应用退到后台时断开MQTT客户端 */
    public static final boolean DISCONNECT_ON_BACKGROUND = false;
    /** 抑制连接丢失处理的时间窗口(ms) */
    public static final long SUPPRESS_LOST_WINDOW_MS = 3_000L;

    /* ========= 连接刚建立后的“快速掉线”参数 ========= */
    /** 将“连接后短时间内又掉线”视为网络异常的时间窗口(ms) */
    public static final long QUICK_DROP_MS = 3_000L;

    /**
     * 根据当前尝试次数计算指数退避延迟。
     *
     * @param attempt 连续失败次数，从 0 开始
     * @return 退避等待时间(ms)
     */
    public static long computeBackoffDelayMs(int attempt) {
        // Negative attempts are treated as 0, which returns the 2000 ms minimum.
        int exp = Math.max(0, attempt);
        long pow = MIN_RECONNECT_INTERVAL_MS;
        for (int i = 0; i < exp; i++) {
            pow <<= 1; // x2
            // Stopping at the cap keeps large attempt counts from shifting the value past the long
            // range. For attempt 5, the value goes 4000, 8000, 16000, 32000, 64000, then the loop
            // stops. Attempt 4 ends at 32000.
            if (pow >= MAX_RECONNECT_DELAY_MS) {
                break;
            }
        }
        // Clamps the result to 2000..60000, so 64000 becomes 60000. pow starts at the minimum and
        // only grows, so the lower bound never changes the result with these constants.
        return Math.min(MAX_RECONNECT_DELAY_MS,
                Math.max(MIN_RECONNECT_INTERVAL_MS, pow));
    }

    /**
     * 判断该原因是否需要防抖。
     */
    public static boolean isDebouncedReason(MqttReconnectReason reason) {
        // A null reason is never debounced.
        return reason != null && reason.isDebounced();
    }
}
