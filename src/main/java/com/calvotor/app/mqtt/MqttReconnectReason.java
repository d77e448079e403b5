/*
 * Lists what can trigger an MQTT reconnect. Each constant carries a short tag and two policy
 * flags. FOREGROUND, RESUME, NETWORK, CHECK and LIFECYCLE are the only debounced reasons, and of
 * those only FOREGROUND, RESUME and NETWORK allow a fast first attempt. Every callback, failure,
 * timeout, scheduled and JS reason has both flags false.
 */
package com.calvotor.app.mqtt;

/**
 * 重连触发原因枚举。
 *
 * 用于MQTT模块内部统一路由与策略分流（例如是否需要防抖、是否允许快速首次重连）。
 */
public enum MqttReconnectReason {

    /** 应用进入前台 */
    FOREGROUND("foreground", true, true),

    /** 应用页面Resume */
    RESUME("resume", true, true),

    /** 网络状态恢复 */
    NETWORK("network", true, true),

    /** 定时检查触发 */
    CHECK("check", true, false),

    /** 生命周期触发 */
    LIFECYCLE("lifecycle", true, false),

    /** MQTT连接丢失回调 */
    LOST("lost", false, false),

    /** 心跳伪连接 */
    FAKE("fake", false, false),

    /** 快速断开触发 */
    QUICK_DROP("quick_drop", false, false),

    /** 连接失败回调 */
    CONNECT_FAILURE("connect_failure", false, false),

    /** 连接异常 */
    CONNECT_EXCEPTION("connect_exception", false, false),

    /** 连接Throwable */
    CONNECT_THROWABLE("connect_throwable", false, false),

    /** 连接超时 */
    CONNECTING_TIMEOUT("connecting_timeout", false, false),

    /** 延迟任务触发 */
    SCHEDULED("scheduled", false, false),

    /** JS通道连接触发 */
    JS_CONNECT("js_connect", false, false);

    /**
     * Lower-case label returned by tag() and toString(). name() still returns the constant name.
     */
    private final String tag;

    /**
     * 是否需要执行防抖控制（最小间隔提交）。
     */
    private final boolean debounced;

    /**
     * 是否允许“首次指数退避=0”的快速重连（常用于前台/网络恢复）。
     */
    private final boolean fastFirstAttempt;

    /**
     * Arguments are in the order tag, debounced, fastFirstAttempt, as in every constant above.
     */
    MqttReconnectReason(String tag,
                        boolean debounced,
                        boolean fastFirstAttempt) {
        this.tag = tag;
        this.debounced = debounced;
        this.fastFirstAttempt = fastFirstAttempt;
    }

    public String tag() {
        return tag;
    }

    public boolean isDebounced() {
        return debounced;
    }

    public boolean allowsFastFirstAttempt() {
        return fastFirstAttempt;
    }

    /**
     * String concatenation shows the tag, for example quick_drop rather than QUICK_DROP. valueOf
     * still expects the constant name.
     */
    @Override
    public String toString() {
        return tag;
    }
}
