/*
 * Stand-in for the Tencent LiteAV SDK's video view (not served by any registry). A renderer is
 * not rebuilt: it is a plain FrameLayout that shows nothing; players and sessions bind to it.
 */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onDestroy() {
        removeAllViews();
    }
}
