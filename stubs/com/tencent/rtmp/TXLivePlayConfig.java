/* Stand-in for the Tencent LiteAV SDK's live play config (not served by any registry). */
package com.tencent.rtmp;

public class TXLivePlayConfig {
    float cacheTime;
    float maxAutoAdjustCacheTime;

    public void setCacheTime(float seconds) {
        cacheTime = seconds;
    }

    public void setMaxAutoAdjustCacheTime(float seconds) {
        maxAutoAdjustCacheTime = seconds;
    }
}
