/*
 * Stand-in for the Tencent IoT Video SDK's region setting (the SDK is not served by any registry):
 * the process-wide region name that the SDK's cloud calls would use.
 */
package com.tencent.iot.video.link.service;

public class IoTExplorerRegion {
    public static String region = "ap-guangzhou";
}
