/*
 * Plays a PAG animation loaded from app assets inside a React Native view, either once per play
 * token or in a loop. The prop setters only record state and mark the asset dirty. After each prop
 * batch, applyProps loads the .pag file on a shared background thread and applies it on the UI
 * thread, keeping a result only if its load version is still current. updatePlayback decides
 * whether to play: the view must be attached, have a non-zero size, be unpaused and not hidden,
 * and have its asset ready; it runs again on attach, on size changes and when a load finishes.
 * When the system animator duration scale is 0, a posted runnable steps the frames from elapsed
 * uptime in place of the library player, and a finished one-shot run sends topAnimationEnd with
 * its token.
 */
package com.calvotor.app.rn;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.libpag.PAGFile;
import org.libpag.PAGImageView;

public class MiniTaskPAGViewManager extends SimpleViewManager<MiniTaskPAGViewManager.MiniTaskPAGView> {

    private static final String TAG = "MiniTaskPAGView";
    private static final String REACT_CLASS = "MiniTaskPAGView";
    private static final String DEFAULT_ASSET = "mini_task_medal_celebration";
    /**
     * One thread is shared by every view instance, so asset loads run one at a time in the order
     * they were submitted.
     */
    private static final ExecutorService ASSET_LOADER = Executors.newSingleThreadExecutor();

    @Override
    protected MiniTaskPAGView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new MiniTaskPAGView(reactContext);
    }

    /**
     * Only records the asset name; the file is loaded later in applyProps, once the whole prop
     * batch has been applied.
     */
    @ReactProp(name = "source")
    public void setSource(MiniTaskPAGView view, String source) {
        view.setAssetSource(source);
    }

    @ReactProp(name = "loop", defaultBoolean = false)
    public void setLoop(MiniTaskPAGView view, boolean loop) {
        view.setLoopEnabled(loop);
    }

    /**
     * A token that differs from the last played one makes the next non-looping updatePlayback
     * restart the animation from frame 0.
     */
    @ReactProp(name = "playToken")
    public void setPlayToken(MiniTaskPAGView view, int playToken) {
        view.setPlayToken(playToken);
    }

    /**
     * The view ignores values of 0 or less and keeps the previous rate; a real change forces a
     * reload, because the rate is passed to setComposition.
     */
    @ReactProp(name = "maxFrameRate", defaultFloat = 30f)
    public void setMaxFrameRate(MiniTaskPAGView view, float maxFrameRate) {
        view.setMaxFrameRate(maxFrameRate);
    }

    @ReactProp(name = "renderScale", defaultFloat = 1f)
    public void setRenderScale(MiniTaskPAGView view, float renderScale) {
        // Values outside (0, 1] fall back to 1: 0 or 1.5 become 1, while 0.5 is kept.
        view.setRenderScale(renderScale > 0f && renderScale <= 1f ? renderScale : 1f);
    }

    /**
     * Any value other than "cover", including null, selects mode 2.
     */
    @ReactProp(name = "resizeMode")
    public void setResizeMode(MiniTaskPAGView view, String resizeMode) {
        // PAG scale modes: 3 = zoom (cover), 2 = letterbox
        view.setScaleMode("cover".equals(resizeMode) ? 3 : 2);
    }

    @ReactProp(name = "paused", defaultBoolean = false)
    public void setPaused(MiniTaskPAGView view, boolean paused) {
        view.setPausedImmediate(paused);
    }

    @ReactProp(name = "ignoreSystemAnimatorScale", defaultBoolean = false)
    public void setIgnoreSystemAnimatorScale(MiniTaskPAGView view, boolean ignoreSystemAnimatorScale) {
        view.setIgnoreSystemAnimatorScale(ignoreSystemAnimatorScale);
    }

    @ReactProp(name = "coverHidden", defaultBoolean = false)
    public void setCoverHidden(MiniTaskPAGView view, boolean coverHidden) {
        view.setCoverHiddenImmediate(coverHidden);
    }

    /**
     * This runs once after each batch of setters, so the reload and playback decisions see all the
     * new values together.
     */
    @Override
    protected void onAfterUpdateTransaction(@NonNull MiniTaskPAGView view) {
        super.onAfterUpdateTransaction(view);
        view.applyProps();
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the native name sent by dispatchAnimationEnd to the JS onAnimationEnd prop.
        return MapBuilder.of(
                "topAnimationEnd",
                MapBuilder.of("registrationName", "onAnimationEnd")
        );
    }

    @Override
    public void onDropViewInstance(@NonNull MiniTaskPAGView view) {
        // release bumps the load version, so a load still running on the executor is thrown away
        // when it returns.
        view.release();
        super.onDropViewInstance(view);
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * The view whose state is all read and written on the UI thread; only the PAGFile.Load call
     * runs on ASSET_LOADER.
     */
    public static final class MiniTaskPAGView extends PAGImageView implements PAGImageView.PAGImageViewListener {

        private String assetName = DEFAULT_ASSET;
        private boolean loop = false;
        private float maxFrameRate = 30f;
        private boolean paused = false;
        private boolean coverHidden = false;
        /**
         * Starts true so the first applyProps loads DEFAULT_ASSET even when no source prop was
         * given.
         */
        private boolean assetDirty = true;
        private boolean assetReady = false;
        private boolean released = false;
        /**
         * Incremented for each load and on release; a finished load is applied only if its
         * captured number still equals this.
         */
        private int loadVersion = 0;
        /**
         * Both tokens start at MIN_VALUE, so a non-looping view with no playToken prop never
         * auto-plays, because playOnceIfNeeded sees the two as equal.
         */
        private int playToken = Integer.MIN_VALUE;
        private int lastPlayedToken = Integer.MIN_VALUE;
        /**
         * pagFile.duration() divided by 1000, with a floor of 1 when loaded; only manual stepping
         * uses it.
         */
        private long compositionDurationMs = 0;

        private boolean manualPlaying = false;
        private long manualStartedAtMs = 0;
        // Steps frames by elapsed time when the system animator scale is 0
        private final Runnable manualFrameRunner = new Runnable() {
            @Override
            public void run() {
                // Any stop condition ends the manual loop without rescheduling it, so a later call
                // to startManualPlayback is needed to resume.
                if (!manualPlaying || released || paused || coverHidden || !assetReady || !isReadyToRender()) {
                    manualPlaying = false;
                    return;
                }

                int totalFrames = numFrames();
                if (totalFrames <= 0) {
                    manualPlaying = false;
                    return;
                }

                // Example: duration 2000 ms and 500 ms elapsed give progress 0.25; with 61 frames,
                // round(60 × 0.25) selects frame 15. The max(1, …) guards against division by
                // zero.
                double progress = Math.min(1.0, (double) Math.max(0, SystemClock.uptimeMillis() - manualStartedAtMs) / (double) Math.max(1, compositionDurationMs));
                int frame = Math.min(totalFrames - 1, (int) Math.round((totalFrames - 1) * progress));
                setCurrentFrame(frame);

                if (progress >= 1.0) {
                    if (loop) {
                        manualStartedAtMs = SystemClock.uptimeMillis();
                        setCurrentFrame(0);
                        // The delay is 1000 / maxFrameRate rounded, with a floor of 16 ms: 30 fps
                        // gives 33 ms and 120 fps gives 16 ms.
                        postDelayed(this, Math.max(16, Math.round(1000f / maxFrameRate)));
                        return;
                    }
                    manualPlaying = false;
                    // The manual path reports completion through the same dispatch that
                    // onAnimationEnd uses.
                    dispatchAnimationEnd();
                    return;
                }

                postDelayed(this, Math.max(16, Math.round(1000f / maxFrameRate)));
            }
        };

        /**
         * Posted after a size change, so playback starts only once the view has real dimensions; a
         * one-shot view that is not playing still flushes to draw its current frame.
         */
        private final Runnable renderAfterLayout = () -> {
            if (!isReadyToRender() || paused || coverHidden || !assetReady) {
                return;
            }
            if (loop) {
                playLoopIfNeeded();
            } else {
                playOnceIfNeeded();
                if (!isPlaying()) {
                    flush();
                }
            }
        };

        MiniTaskPAGView(Context context) {
            super(context);
            setBackgroundColor(0);
            // Starts as a one-shot run; applyProps sets 0 when loop is on.
            setRepeatCount(1);
            addListener(this);
        }

        /**
         * Pausing stops playback at once, but unpausing only clears the flag and waits for
         * applyProps to resume through updatePlayback.
         */
        void setPausedImmediate(boolean value) {
            paused = value;
            if (value) {
                stopManualPlayback();
                pause();
            }
        }

        void setCoverHiddenImmediate(boolean hidden) {
            // A repeated true still stops playback and hides the view again; a repeated false does
            // nothing.
            if (coverHidden == hidden) {
                if (hidden) {
                    stopManualPlayback();
                    pause();
                    setVisibility(View.GONE);
                }
                return;
            }
            coverHidden = hidden;
            if (hidden) {
                stopManualPlayback();
                pause();
                setVisibility(View.GONE);
            } else {
                // Showing the view again does not start playback; that waits for updatePlayback.
                setVisibility(View.VISIBLE);
            }
        }

        void setAssetSource(String value) {
            // A null, empty or blank source falls back to DEFAULT_ASSET; ".pag" is appended at
            // load time.
            String nextAsset = value == null ? "" : value.trim();
            if (TextUtils.isEmpty(nextAsset)) {
                nextAsset = DEFAULT_ASSET;
            }
            if (nextAsset.equals(assetName)) {
                return;
            }
            assetName = nextAsset;
            assetDirty = true;
        }

        void setMaxFrameRate(float value) {
            if (value <= 0 || maxFrameRate == value) {
                return;
            }
            maxFrameRate = value;
            assetDirty = true;
        }

        void applyProps() {
            if (released) {
                return;
            }
            // Set again on every transaction, so a change to loop takes effect without a reload.
            setRepeatCount(loop ? 0 : 1);

            if (!assetDirty) {
                updatePlayback();
                return;
            }
            assetDirty = false;
            assetReady = false;
            // Playback stays stopped while the new asset loads; the updatePlayback at the end of
            // this method sees assetReady false and keeps it stopped.
            stopManualPlayback();
            pause();

            // Snapshots are taken so the background task uses the values in force when it was
            // scheduled.
            int currentLoadVersion = ++loadVersion;
            String currentAssetName = assetName;
            float currentMaxFrameRate = maxFrameRate;
            ASSET_LOADER.execute(() -> {
                // Runs on the executor thread; a null result is treated below as a failed load
                // that leaves assetReady false.
                PAGFile pagFile = PAGFile.Load(getContext().getAssets(), currentAssetName + ".pag");
                UiThreadUtil.runOnUiThread(() -> {
                    // A newer applyProps or a release has changed loadVersion, so this result is
                    // out of date and is dropped.
                    if (released || currentLoadVersion != loadVersion) {
                        return;
                    }
                    setComposition(pagFile, currentMaxFrameRate);
                    assetReady = pagFile != null;
                    compositionDurationMs = pagFile == null ? 0 : Math.max(1, pagFile.duration() / 1000);
                    Log.i(TAG, "asset=" + currentAssetName
                            + " loaded=" + assetReady
                            + " size=" + (pagFile == null ? "0x0" : pagFile.width() + "x" + pagFile.height())
                            + " frames=" + numFrames()
                            + " videos=" + (pagFile == null ? 0 : pagFile.numVideos())
                            + " durationMs=" + compositionDurationMs
                            + " animatorScale=" + getAnimatorDurationScale()
                            + " device=" + Build.MANUFACTURER + "/" + Build.MODEL);
                    // Resetting the last token lets a one-shot asset play once for the current
                    // token after every load.
                    lastPlayedToken = Integer.MIN_VALUE;
                    updatePlayback();
                });
            });
            updatePlayback();
        }

        void setLoopEnabled(boolean value) {
            if (loop == value) {
                return;
            }
            // Only records the value; applyProps applies it through the repeat count and
            // updatePlayback.
            loop = value;
        }

        void setIgnoreSystemAnimatorScale(boolean value) {
        }

        void setPlayToken(int value) {
            playToken = value;
        }

        private float getAnimatorDurationScale() {
            try {
                // Reads the global animator duration scale and returns 1 when the setting is
                // missing or cannot be read.
                return Settings.Global.getFloat(
                        getContext().getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE,
                        1f
                );
            } catch (Exception error) {
                Log.w(TAG, "read animator duration scale failed", error);
                return 1f;
            }
        }

        private boolean shouldPlayManually() {
            // Only an exact 0 switches to manual stepping; any other scale uses the library
            // player.
            return getAnimatorDurationScale() == 0f;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            updatePlayback();
        }

        private void updatePlayback() {
            // Any blocking condition stops both the manual runner and the library player.
            if (released || paused || coverHidden || !assetReady || !isReadyToRender()) {
                stopManualPlayback();
                pause();
                return;
            }
            if (loop) {
                playLoopIfNeeded();
            } else {
                playOnceIfNeeded();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancels the pending layout render and the manual stepping so neither runs on a
            // detached view.
            removeCallbacks(renderAfterLayout);
            stopManualPlayback();
            pause();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            removeCallbacks(renderAfterLayout);
            // A change to zero width or height only cancels the pending render.
            if (w > 0 && h > 0) {
                post(renderAfterLayout);
            }
        }

        private boolean isReadyToRender() {
            return isAttachedToWindow() && getWidth() > 0 && getHeight() > 0;
        }

        private void playLoopIfNeeded() {
            if (!isReadyToRender()) {
                return;
            }
            if (shouldPlayManually()) {
                // Pauses only when switching from library playback to manual; a manual loop that
                // is already running is left alone, since startManualPlayback then returns early.
                if (!manualPlaying) {
                    pause();
                }
                startManualPlayback();
                return;
            }
            if (isPlaying()) {
                return;
            }
            play();
        }

        private void playOnceIfNeeded() {
            // Each token plays once; an equal token means this run has already happened.
            if (!isReadyToRender() || lastPlayedToken == playToken) {
                return;
            }
            lastPlayedToken = playToken;
            pause();
            // Every new token restarts from the first frame.
            setCurrentFrame(0);
            if (shouldPlayManually()) {
                startManualPlayback();
            } else {
                play();
            }
        }

        private void startManualPlayback() {
            if (manualPlaying) {
                return;
            }
            Log.w(TAG, "system animator scale is 0, use manual frames asset=" + assetName + " loop=" + loop);
            manualPlaying = true;
            // The start time is reset so progress is counted from now.
            manualStartedAtMs = SystemClock.uptimeMillis();
            // Removing any queued runner first keeps at most one in the queue.
            removeCallbacks(manualFrameRunner);
            post(manualFrameRunner);
        }

        private void stopManualPlayback() {
            manualPlaying = false;
            removeCallbacks(manualFrameRunner);
        }

        void release() {
            released = true;
            loadVersion += 1;
            removeCallbacks(renderAfterLayout);
            stopManualPlayback();
            removeListener(this);
            pause();
            // The listener is removed before the composition is cleared, so no end event can
            // follow a release.
            setComposition(null);
        }

        @Override
        public void onAnimationStart(PAGImageView pagImageView) {
        }

        @Override
        public void onAnimationEnd(PAGImageView pagImageView) {
            dispatchAnimationEnd();
        }

        private void dispatchAnimationEnd() {
            // End events are sent only for one-shot runs that are still attached and unpaused.
            if (loop || paused || released || !isAttachedToWindow()) {
                return;
            }
            WritableMap event = Arguments.createMap();
            // Carries the token of the run that just ended, so JS can match it to the request that
            // started it.
            event.putInt("playToken", lastPlayedToken);
            ((ReactContext) getContext())
                    .getJSModule(RCTEventEmitter.class)
                    .receiveEvent(getId(), "topAnimationEnd", event);
        }

        @Override
        public void onAnimationCancel(PAGImageView pagImageView) {
        }

        @Override
        public void onAnimationRepeat(PAGImageView pagImageView) {
        }

        @Override
        public void onAnimationUpdate(PAGImageView pagImageView) {
        }
    }
}
