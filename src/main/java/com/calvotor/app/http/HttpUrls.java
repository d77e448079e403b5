/*
 * Relative endpoint paths, each beginning with a slash, for the login, device pairing, command,
 * status and log calls.
 */
package com.calvotor.app.http;

public class HttpUrls {

    public static final String loginPhoneAuth = "/user/login/phone_auth";

    /**
     * 获取p2p配对信息
     */
    public static final String deviceP2PInfo = "/device/p2p/info";

    /**
     * 给设备发送命令
     */
    public static final String deviceCmd = "/device/interaction/cmd";

    /**
     * 获取设备仓的状态
     */
    public static final String deviceStatus = "/device/system/status/v1";

    /**
     * app 写入后后台日志
     */
    public static final String appLog = "/app/log";
}
