/*
 * Stand-in for libpag's PAGImageView (libpag's native renderer does not load on a JVM): a plain
 * View that keeps its composition, scale mode and repeat count, and plays it on PlaybackClock,
 * reporting to its listeners. Frames are blank.
 */
package org.libpag;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback, frame count and listener events all come from PlaybackClock, and the scale mode and
 * render scale are stored but never read.
 */
public class PAGImageView extends View {

    public interface PAGImageViewListener {
        void onAnimationStart(PAGImageView view);

        void onAnimationEnd(PAGImageView view);

        void onAnimationCancel(PAGImageView view);

        void onAnimationRepeat(PAGImageView view);

        void onAnimationUpdate(PAGImageView view);
    }

    private final List<PAGImageViewListener> listeners = new ArrayList<>();
    private final PlaybackClock clock = new PlaybackClock(this, new PlaybackClock.Events() {
        @Override
        public void onStart() {
            for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationStart(PAGImageView.this);
        }

        @Override
        public void onUpdate() {
            for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationUpdate(PAGImageView.this);
        }

        @Override
        public void onRepeat() {
            for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationRepeat(PAGImageView.this);
        }

        @Override
        public void onEnd() {
            for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationEnd(PAGImageView.this);
        }

        @Override
        public void onCancel() {
            for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationCancel(PAGImageView.this);
        }
    });
    private int scaleMode;
    private float renderScale = 1f;

    public PAGImageView(Context context) {
        super(context);
    }

    public void setComposition(PAGFile file) {
        clock.setFile(file);
    }

    public void setComposition(PAGFile file, float maxFrameRate) {
        clock.maxFrameRate = maxFrameRate;
        clock.setFile(file);
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public void setRenderScale(float scale) {
        renderScale = scale;
    }

    public void setRepeatCount(int count) {
        clock.repeatCount = count;
    }

    public void addListener(PAGImageViewListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PAGImageViewListener listener) {
        listeners.remove(listener);
    }

    public void play() {
        clock.play();
    }

    public void pause() {
        clock.pause();
    }

    public boolean isPlaying() {
        return clock.playing;
    }

    public int numFrames() {
        return clock.numFrames();
    }

    public void setCurrentFrame(int frame) {
        clock.setFrame(frame);
    }

    /**
     * Only invalidates the view once a composition is set, whereas libpag's flush renders the
     * current frame, which this stub never draws.
     */
    public boolean flush() {
        if (clock.file == null) {
            return false;
        }
        invalidate();
        return true;
    }
}
