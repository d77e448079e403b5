/*
 * Stand-in for the XP2P SDK's app configuration (the XP2P SDK is not served by any registry).
 */
package com.tencent.xnet;

public class XP2PAppConfig {
    public String appKey;
    public String appSecret;
    public boolean autoConfigFromDevice;
    public int type;
}
