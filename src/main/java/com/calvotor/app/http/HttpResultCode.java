/*
 * Holds HTTP and local error code constants, plus a check that treats only the strings "0" and
 * "200" as success.
 */
package com.calvotor.app.http;

public class HttpResultCode {

    // 业务状态码
    public static final int SUCCESS = 200;
    public static final int FAIL = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int INTERNAL_ERROR = 500;
    public static final int SERVICE_UNAVAILABLE = 503;

    // 自定义状态码
    public static final int NETWORK_ERROR = -1;  // 网络错误
    public static final int TIMEOUT = -2;        // 请求超时
    public static final int UNKNOWN_ERROR = -3;  // 未知错误

    /**
     * Null or any other string, including "200" with surrounding spaces, returns false; the int
     * constants are not consulted.
     */
    public static boolean isSuccess(String resultCode) {
        if ("0".equals(resultCode) || "200".equals(resultCode)) {
            return true;
        }
        return false;
    }
}
