/*
 * Part of the libpag stand-in: the playback clock behind PAGView and PAGImageView. It steps the
 * progress of the current composition on the view's handler at the frame rate, counts repeats
 * (0 repeats forever) and reports start, update, repeat, end and cancel. Frames are blank.
 */
package org.libpag;

import android.view.View;

/**
 * Both views share this clock, which keeps its own playing state and advances progress by posting
 * tick on the view, so progress moves only while that view's message queue runs.
 */
final class PlaybackClock {

    interface Events {
        void onStart();

        void onUpdate();

        void onRepeat();

        void onEnd();

        void onCancel();
    }

    private final View view;
    private final Events events;
    PAGFile file;
    float maxFrameRate = PAGFile.STAND_IN_FRAME_RATE;
    int repeatCount = 1;
    double progress;
    boolean playing;
    private int repeats;
    private long startedAtMs;
    private double startProgress;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing || file == null) {
                return;
            }
            double durationMs = file.duration() / 1000.0;
            double p = startProgress + (android.os.SystemClock.uptimeMillis() - startedAtMs) / durationMs;
            if (p >= 1) {
                repeats++;
                if (repeatCount > 0 && repeats >= repeatCount) {
                    progress = 1;
                    playing = false;
                    events.onUpdate();
                    events.onEnd();
                    return;
                }
                startProgress = 0;
                startedAtMs = android.os.SystemClock.uptimeMillis();
                p = 0;
                events.onRepeat();
            }
            progress = p;
            events.onUpdate();
            // The step rate is capped at PAGFile.STAND_IN_FRAME_RATE, whatever higher maxFrameRate
            // is set.
            view.postDelayed(this, (long) (1000 / Math.min(maxFrameRate, PAGFile.STAND_IN_FRAME_RATE)));
        }
    };

    PlaybackClock(View view, Events events) {
        this.view = view;
        this.events = events;
    }

    void setFile(PAGFile next) {
        stop(false);
        file = next;
        progress = 0;
    }

    int numFrames() {
        return file == null ? 0 : (int) (file.duration() / 1_000_000.0 * Math.min(maxFrameRate, PAGFile.STAND_IN_FRAME_RATE));
    }

    void setFrame(int frame) {
        int frames = numFrames();
        progress = frames <= 1 ? 0 : Math.max(0, Math.min(1, frame / (double) (frames - 1)));
    }

    void play() {
        if (playing || file == null) {
            return;
        }
        playing = true;
        repeats = 0;
        startProgress = progress >= 1 ? 0 : progress;
        startedAtMs = android.os.SystemClock.uptimeMillis();
        events.onStart();
        view.post(tick);
    }

    void pause() {
        playing = false;
        view.removeCallbacks(tick);
    }

    void stop(boolean report) {
        boolean wasPlaying = playing;
        pause();
        if (report && wasPlaying) {
            events.onCancel();
        }
    }
}
