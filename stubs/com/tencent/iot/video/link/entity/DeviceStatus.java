/*
 * Stand-in for the IoT Video SDK's device status entry (the SDK is not served by any registry),
 * parsed from a device's status reply.
 */
package com.tencent.iot.video.link.entity;

public class DeviceStatus {
    public int status;
}
