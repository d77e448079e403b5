/*
 * Stand-in for the Tencent LiteAV SDK's live player (not served by any registry). No stream is
 * decoded and frames are blank: it keeps the URL, view and mute state, and reports begin (2004)
 * and end (2006) to its listener.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_FLV = 1;

    private TXLivePlayConfig config;
    private TXCloudVideoView view;
    private ITXLivePlayListener listener;
    private String url;
    private boolean mute;

    public TXLivePlayer(Context context) {
    }

    public void setConfig(TXLivePlayConfig config) {
        this.config = config;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    public String getPlayUrl() {
        return url;
    }

    public int startLivePlay(String playUrl, int type) {
        if (playUrl == null || playUrl.isEmpty()) {
            return -1;
        }
        url = playUrl;
        if (listener != null) {
            listener.onPlayEvent(2004, new Bundle());
        }
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        boolean wasPlaying = url != null;
        url = null;
        if (wasPlaying && listener != null) {
            listener.onPlayEvent(2006, new Bundle());
        }
        return 0;
    }
}
