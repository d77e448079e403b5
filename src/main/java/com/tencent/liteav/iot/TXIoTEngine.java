/*
 * Entry point of the SDK. getInstance returns the shared engine held by IoTEngineImpl, and the
 * abstract methods define its account and service API. A caller logs in with a user id, an access
 * token and a TXIoTUserSignature, optionally choosing a TXIoTRegion, and learns the outcome
 * through registered TXIoTEngineListener callbacks rather than from a return value. After that,
 * the engine hands out the device, family, call and monitor interfaces, and a per-device cloud
 * storage interface. Listeners also receive pushed device online and offline messages, and
 * onUserSignatureExpired, which requires a new signature and a fresh call to login.
 */
package com.tencent.liteav.iot;

import android.content.Context;

/**
 * Abstract, so callers work only with this type and all behavior comes from the instance that
 * getInstance returns.
 */
public abstract class TXIoTEngine {

    /**
     * Groups the four values from the user signature response so that login receives them as one
     * object; a new instance is needed after onUserSignatureExpired.
     */
    public static class TXIoTUserSignature {
        /** 用户签名接口返回的 signature */
        public String signature;

        /** 用户签名接口返回的 timestamp */
        public long   timestamp;

        /** 用户签名接口返回的 requestId */
        public String requestId;

        /** 用户签名接口返回的 nonce */
        public int    nonce;
    }

    /**
     * 推送消息主类型
     */
    public enum TXIoTPushMessageType {
        /** 设备状态改变 */
        STATUS_CHANGE,
    }

    /**
     * 推送消息子类型
     */
    public enum TXIoTPushMessageSubType {
        /** 上线 */
        ONLINE,
        /** 下线 */
        OFFLINE,
    }

    /**
     * Payload of onReceivePushMessage; with type STATUS_CHANGE, subType tells whether deviceId
     * went ONLINE or OFFLINE, and messageTime gives when it happened.
     */
    public static class TXIoTPushMessage {
        /* 消息主类型 */
        public TXIoTPushMessageType    type;

        /** 消息子类型 */
        public TXIoTPushMessageSubType subType;

        /** 消息时间戳，单位：毫秒 */
        public long                    messageTime;

        /** 产生消息的设备信息 */
        public TXIoTEngineDef.TXIoTDeviceId   deviceId;
    }

    /**
     * An abstract class rather than an interface, but every callback has an empty body, so a
     * subclass overrides only the events it needs and the others are ignored.
     */
    public abstract static class TXIoTEngineListener {
        /** @brief 登录成功回调 */
        public void onLoginSuccess(){};

        /**
         * @brief 登录失败回调
         *
         * @param errorCode 错误码
         * @param errorMessage 错误信息
         */
        public void onLoginFailure(TXIoTEngineDef.TXIoTErrorCode errorCode, String errorMessage){};

        /** @brief 登出成功回调 */
        public void onLogout(){};

        /**
         * @brief 用户签名过期回调，接收到此回调需要重新请求新的用户签名并调用 `login` 接口重新登录
         */
        public void onUserSignatureExpired(){};

        /**
         * @brief 推送消息到达回调
         *
         * @param pushMessage 推送消息实例
         */
        public void onReceivePushMessage(TXIoTPushMessage pushMessage){};
    }

    /**
     * Region argument of the four-argument login; DEFAULT selects the mainland service and
     * OVERSEAS the overseas one.
     */
    public static enum TXIoTRegion {
        /* 默认大陆业务 */
        DEFAULT,
        /* 海外业务 */
        OVERSEAS,
    }

    /**
     * 获取腾讯连连 Engine 单例。
     *
     * @param context Android Context，需要传入 `ApplicationContext`, 否则会带来内存泄漏的风险
     * @return 腾讯连连 Engine 单例
     */
    public static TXIoTEngine getInstance(Context context) {
        // Delegates to IoTEngineImpl, which owns the shared instance; this class holds no field of
        // its own.
        return IoTEngineImpl.getSharedInstance(context);
    }

    /**
     * @brief   #### 登录 IoT Video 应用服务器
     *
     * @param userId 用户 ID
     * @param accessToken 用户鉴权 Token
     * @param userSignature 用户鉴权 Signature
     */
    @Deprecated
    public abstract void login(String userId, String accessToken, TXIoTUserSignature userSignature);

    /**
     * @brief   #### 登录 IoT Video 应用服务器
     *
     * @param userId 用户 ID
     * @param accessToken 用户鉴权 Token
     * @param userSignature 用户鉴权 Signature
     * @param region 区域，区分国内和国外。腾讯连连默认为国内地区 [TXIoTRegion.DEFAULT]，腾讯 ImotionLink 海外地区为 [TXIoTRegion.OVERSEAS]
     */
    public abstract void login(String userId, String accessToken, TXIoTUserSignature userSignature, TXIoTRegion region);

    /**
     * @brief   #### 登出 IoT Video 应用服务器
     */
    public abstract void logout();

    /**
     * @brief   #### 设置用户信息
     *
     * @param nickname 用户昵称
     * @param avatarUrl 用户头像 Url
     * @param callback 用于接收设置结果
     */
    public abstract void setUserProfile(String nickname, String avatarUrl, TXIoTEngineDef.TXIoTCallback<Void> callback);

    /**
     * @brief   #### 获取与本端用户相关的信息
     *
     * @return 本端用户信息
     */
    public abstract TXIoTEngineDef.TXIoTUserInfo getLoginUserInfo();

    /**
     * @brief   #### 添加 Engine 监听器
     *
     * @param listener Engine 监听器
     */
    public abstract void addListener(TXIoTEngineListener listener);

    /**
     * @brief   #### 移除 Engine 监听器
     *
     * @param listener 之前添加的  Engine 监听器
     */
    public abstract void removeListener(TXIoTEngineListener listener);

    /**
     * @brief   #### 获取设备管理器
     *
     * @return 设备管理器单例对象
     */
    public abstract TXIoTDeviceManager getDeviceManager();

    /**
     * @brief   #### 获取家庭管理器
     *
     * @return 家庭管理器单例对象
     */
    public abstract TXIoTFamilyManager getFamilyManager();

    /**
     * @brief   #### 获取通话会话器
     * @note    通过通话会话器可以对音视频会话进行操作
     *
     * @return 通话会话器单例对象
     */
    public abstract TXIoTCallSession getCallSession();

    /**
     * @brief   #### 获取监看会话器
     *
     * @return 监看会话器单例对象
     */
    public abstract TXIoTMonitorSession getMonitorSession();

    /**
     * @brief   #### 获取云端存储管理器
     *
     * @return 云端存储管理器单例对象
     */
    public abstract TXIoTCloudStorage getCloudStorage(TXIoTEngineDef.TXIoTDeviceId deviceId);

}
