/*
 * Stand-in for the Tencent LiteAV SDK's VOD player (not served by any registry). No video is
 * decoded and frames are blank: any URL plays as a blank clip of CLIP_SECONDS on the main looper's
 * clock. It keeps the URL, view, pause, mute and seek state, and reports begin (2004), progress
 * (2005, each second while playing and on a seek) and end (2006), with EVT_PLAY_DURATION and
 * EVT_PLAY_PROGRESS in seconds, to its listener.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXVodPlayer {
    static final int CLIP_SECONDS = 10;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        public void run() {
            position = Math.min(CLIP_SECONDS, position + 1);
            report(2005);
            if (position < CLIP_SECONDS) {
                clock.postDelayed(this, 1000);
            } else {
                paused = true;
                report(2006);
            }
        }
    };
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
        position = 0;
        report(2004);
        resume();
        return 0;
    }

    private void report(int event) {
        Bundle param = new Bundle();
        param.putInt("EVT_PLAY_DURATION", CLIP_SECONDS);
        param.putInt("EVT_PLAY_PROGRESS", (int) position);
        if (listener != null) {
            listener.onPlayEvent(this, event, param);
        }
    }

    public void pause() {
        paused = true;
        clock.removeCallbacks(tick);
    }

    public void resume() {
        clock.removeCallbacks(tick);
        paused = url == null;
        if (!paused) {
            clock.postDelayed(tick, 1000);
        }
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
        report(2005);
    }

    public int stopPlay(boolean clearLastFrame) {
        pause();
        url = null;
        return 0;
    }
}
