/*
 * Stand-in for libpag's PAGView (libpag's native renderer does not load on a JVM): a TextureView
 * that listens to its own surface, keeps its composition and settings, and plays it on
 * PlaybackClock, reporting to its listeners. Frames are blank.
 */
package org.libpag;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback and listener events come from PlaybackClock, and the scale, cache and sync settings are
 * stored but never read.
 */
public class PAGView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface PAGViewListener {
        void onAnimationStart(PAGView view);

        void onAnimationEnd(PAGView view);

        void onAnimationCancel(PAGView view);

        void onAnimationRepeat(PAGView view);

        void onAnimationUpdate(PAGView view);
    }

    private final List<PAGViewListener> listeners = new ArrayList<>();
    private final PlaybackClock clock = new PlaybackClock(this, new PlaybackClock.Events() {
        @Override
        public void onStart() {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationStart(PAGView.this);
        }

        @Override
        public void onUpdate() {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationUpdate(PAGView.this);
        }

        @Override
        public void onRepeat() {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationRepeat(PAGView.this);
        }

        @Override
        public void onEnd() {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationEnd(PAGView.this);
        }

        @Override
        public void onCancel() {
            for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationCancel(PAGView.this);
        }
    });
    private int scaleMode;
    private float cacheScale = 1f;
    private boolean sync;
    private boolean useDiskCache;
    private boolean cacheEnabled;

    public PAGView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    /** As libpag's view does: from Android N on, where TextureView refuses a background, it is ignored. */
    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) super.setBackgroundDrawable(background);
    }

    public void setComposition(PAGFile file) {
        clock.setFile(file);
    }

    public void setMaxFrameRate(float maxFrameRate) {
        clock.maxFrameRate = maxFrameRate;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public void setCacheScale(float scale) {
        cacheScale = scale;
    }

    public float cacheScale() {
        return cacheScale;
    }

    public void setSync(boolean value) {
        sync = value;
    }

    public void setUseDiskCache(boolean value) {
        useDiskCache = value;
    }

    public void setCacheEnabled(boolean value) {
        cacheEnabled = value;
    }

    public void setRepeatCount(int count) {
        clock.repeatCount = count;
    }

    public void setProgress(double progress) {
        clock.progress = Math.max(0, Math.min(1, progress));
    }

    public void addListener(PAGViewListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PAGViewListener listener) {
        listeners.remove(listener);
    }

    public void play() {
        clock.play();
    }

    public void pause() {
        clock.pause();
    }

    public void stop() {
        clock.stop(true);
    }

    public boolean isPlaying() {
        return clock.playing;
    }

    /**
     * Reports true once a composition is set and the surface is available, but draws nothing,
     * whereas libpag's flush renders the frame.
     */
    public boolean flush() {
        return clock.file != null && isAvailable();
    }

    /**
     * Empty here, whereas libpag's freeCache releases the view's cache.
     */
    public void freeCache() {
    }

    /**
     * Does nothing here, whereas libpag's view builds its drawing surface from this texture.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
