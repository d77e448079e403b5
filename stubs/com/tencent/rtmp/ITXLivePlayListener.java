/* Stand-in for the Tencent LiteAV SDK's live player listener (not served by any registry). */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
