/*
 * Stand-in for the Tencent LiteAV SDK's VOD player (not served by any registry). No video is
 * decoded and frames are blank: it keeps the URL, view, pause, mute and seek state, and reports
 * begin (2004, EVT_PLAY_DURATION 0 as nothing is decoded) and progress (2005) to its listener.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXVodPlayer {
    private TXCloudVideoView view;
    private ITXVodPlayListener listener;
    private String url;
    private boolean paused;
    private boolean mute;
    private int renderMode;
    private float position;

    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    public int startVodPlay(String playUrl) {
        if (playUrl == null || playUrl.isEmpty()) {
            return -1;
        }
        url = playUrl;
        paused = false;
        position = 0;
        Bundle param = new Bundle();
        param.putInt("EVT_PLAY_DURATION", 0);
        if (listener != null) {
            listener.onPlayEvent(this, 2004, param);
        }
        return 0;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPlaying() {
        return url != null && !paused;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    public void seek(float seconds) {
        position = seconds;
        Bundle param = new Bundle();
        param.putInt("EVT_PLAY_DURATION", 0);
        param.putInt("EVT_PLAY_PROGRESS", (int) seconds);
        if (listener != null) {
            listener.onPlayEvent(this, 2005, param);
        }
    }

    public int stopPlay(boolean clearLastFrame) {
        url = null;
        return 0;
    }
}
