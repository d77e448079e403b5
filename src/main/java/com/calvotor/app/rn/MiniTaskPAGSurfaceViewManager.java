/*
 * Exposes a React Native view that plays a PAG animation from the app's assets. The file is loaded
 * on a background thread and applied on the UI thread. The prop setters only store values on the
 * view; onAfterUpdateTransaction then calls applyProps, which reloads the asset if its name
 * changed and otherwise re-evaluates playback. The view stays transparent until a frame has been
 * flushed or drawn, and only then is revealed. When the system animator duration scale is 0, a
 * posted runnable steps progress instead of PAGView's own playback, and a non-looping run ends
 * with an onAnimationEnd event carrying its play token.
 */
package com.calvotor.app.rn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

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
import org.libpag.PAGView;

public class MiniTaskPAGSurfaceViewManager extends SimpleViewManager<MiniTaskPAGSurfaceViewManager.SurfacePAGView> {
  private static final String TAG = "MiniTaskPAGSurface";
  /**
   * Asset base name used when the source prop is null or blank; ".pag" is appended when loading.
   */
  private static final String DEFAULT_ASSET = "mini_task_medal_celebration";
  /**
   * Shared by every view instance, so asset loads run one at a time in submission order; a stale
   * result is dropped by the version check in applyProps.
   */
  private static final ExecutorService ASSET_LOADER = Executors.newSingleThreadExecutor();

  @Override
  public String getName() {
    return "MiniTaskPAGSurfaceView";
  }

  @Override
  protected SurfacePAGView createViewInstance(ThemedReactContext reactContext) {
    return new SurfacePAGView(reactContext);
  }

  @ReactProp(name = "source")
  public void setSource(SurfacePAGView view, String source) {
    view.setAssetSource(source);
  }

  @ReactProp(name = "loop", defaultBoolean = false)
  public void setLoop(SurfacePAGView view, boolean loop) {
    view.setLoopEnabled(loop);
  }

  @ReactProp(name = "playToken")
  public void setPlayToken(SurfacePAGView view, int playToken) {
    view.setPlayToken(playToken);
  }

  @ReactProp(name = "maxFrameRate", defaultFloat = 30f)
  public void setMaxFrameRate(SurfacePAGView view, float maxFrameRate) {
    // Non-positive rates fall back to 30, which keeps the 1000f / maxFrameRate delay in the manual
    // runner finite.
    view.assignMaxFrameRate(maxFrameRate > 0 ? maxFrameRate : 30f);
  }

  @ReactProp(name = "ignoreSystemAnimatorScale", defaultBoolean = false)
  public void setIgnoreSystemAnimatorScale(SurfacePAGView view, boolean ignoreSystemAnimatorScale) {
    view.setIgnoreSystemAnimatorScale(ignoreSystemAnimatorScale);
  }

  @ReactProp(name = "renderScale", defaultFloat = 1f)
  public void setRenderScale(SurfacePAGView view, float renderScale) {
    // Values outside (0, 1] become 1, so 0 or 1.5 both render at full scale.
    view.setCacheScale(renderScale > 0 && renderScale <= 1 ? renderScale : 1f);
  }

  @ReactProp(name = "resizeMode")
  public void setResizeMode(SurfacePAGView view, String resizeMode) {
    // PAG scale modes: 3 = zoom (cover), 2 = letter box
    view.setScaleMode("cover".equals(resizeMode)
      ? 3
      : 2);
  }

  @ReactProp(name = "paused", defaultBoolean = false)
  public void setPaused(SurfacePAGView view, boolean paused) {
    view.setPausedImmediate(paused);
  }

  @ReactProp(name = "coverHidden", defaultBoolean = false)
  public void setCoverHidden(SurfacePAGView view, boolean coverHidden) {
    view.setCoverHiddenImmediate(coverHidden);
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // Maps the native event name sent by dispatchAnimationEnd to the onAnimationEnd JS callback.
    return MapBuilder.<String, Object>of(
      "topAnimationEnd",
      MapBuilder.of("registrationName", "onAnimationEnd")
    );
  }

  @Override
  protected void onAfterUpdateTransaction(SurfacePAGView view) {
    super.onAfterUpdateTransaction(view);
    // Runs once after each batch of prop updates, so the setters can record values without a
    // reload or restart per prop.
    view.applyProps();
  }

  @Override
  public void onDropViewInstance(SurfacePAGView view) {
    // Releasing first drops pending loads, posted frames and the composition before React discards
    // the view.
    view.release();
    super.onDropViewInstance(view);
  }

  /**
   * PAGView that registers itself as its own listener, so its end and update callbacks drive event
   * dispatch and frame reveal.
   */
  public static final class SurfacePAGView extends PAGView implements PAGView.PAGViewListener {
    private String assetName = DEFAULT_ASSET;
    private boolean loop = false;
    private float maxFrameRate = 30f;
    private boolean paused = false;
    private volatile boolean coverHidden = false;
    /**
     * Starts true so the first transaction loads an asset; set again only when the source name
     * actually changes.
     */
    private boolean assetDirty = true;
    private volatile boolean assetReady = false;
    private volatile boolean released = false;
    private volatile boolean contentFlushed = false;
    private volatile boolean frameReady = false;
    /**
     * Incremented for each load and on release; a load result is applied only if its captured
     * version still matches.
     */
    private int loadVersion = 0;
    /**
     * Both tokens start at Integer.MIN_VALUE, so a non-looping view plays nothing until a token
     * prop is set; each load resets lastPlayedToken, so the current token plays again.
     */
    private int playToken = Integer.MIN_VALUE;
    private int lastPlayedToken = Integer.MIN_VALUE;
    /**
     * Composition length in milliseconds, at least 1 once loaded; used as the denominator of
     * manual progress.
     */
    private long compositionDurationMs = 0;
    private boolean manualPlaying = false;
    private long manualStartedAtMs = 0;
    /**
     * syncNextPlay and forceRestartPlay are one-shot flags consumed by updatePlayback after the
     * view is shown again, resumed or reattached.
     */
    private boolean syncNextPlay = false;
    private boolean forceRestartPlay = false;
    // Drives progress frame by frame when the system animator scale is 0
    private final Runnable manualFrameRunner = new Runnable() {
      @Override
      public void run() {
        // Any unmet condition ends the manual run without rescheduling; updatePlayback starts a
        // new one later.
        if (!manualPlaying || released || paused || coverHidden || !assetReady || !isReadyToRender()) {
          manualPlaying = false;
          return;
        }
        // Elapsed time over duration, clamped to [0, 1]; 750 ms into a 1500 ms composition gives
        // 0.5, and Math.max(1, ...) avoids dividing by zero.
        double progress = Math.min(
          1.0,
          Math.max(0, SystemClock.uptimeMillis() - manualStartedAtMs) / (double) Math.max(1, compositionDurationMs)
        );
        setProgress(progress);
        if (progress >= 1.0) {
          if (loop) {
            manualStartedAtMs = SystemClock.uptimeMillis();
            setProgress(0);
            // The delay is 1000 / maxFrameRate rounded, never below 16 ms: 30 fps gives 33 ms,
            // while 120 fps is clamped to 16.
            postDelayed(this, Math.max(16, Math.round(1000f / maxFrameRate)));
          } else {
            manualPlaying = false;
            // Manual runs never call play(), so the end event is raised here rather than from
            // onAnimationEnd.
            dispatchAnimationEnd();
          }
          return;
        }
        postDelayed(this, Math.max(16, Math.round(1000f / maxFrameRate)));
      }
    };

    SurfacePAGView(Context context) {
      super(context);
      // Starts transparent and non-opaque, so nothing shows until revealFrame sets alpha to 1.
      setOpaque(false);
      setBackgroundColor(Color.TRANSPARENT);
      setAlpha(0f);
      setSync(false);
      setUseDiskCache(false);
      setCacheEnabled(true);
      // A repeat count of 1 plays once; applyProps switches it to 0 when looping.
      setRepeatCount(1);
      addListener(this);
    }

    void setAssetSource(String source) {
      // Null, empty or whitespace-only sources map to the default asset; an unchanged name leaves
      // assetDirty as is, so nothing reloads.
      String normalized = source == null ? "" : source.trim();
      if (TextUtils.isEmpty(normalized)) {
        normalized = DEFAULT_ASSET;
      }
      if (normalized.equals(assetName)) {
        return;
      }
      assetName = normalized;
      assetDirty = true;
    }

    void setLoopEnabled(boolean nextLoop) {
      loop = nextLoop;
    }

    void setPlayToken(int nextPlayToken) {
      playToken = nextPlayToken;
    }

    void assignMaxFrameRate(float nextMaxFrameRate) {
      maxFrameRate = nextMaxFrameRate;
    }

    void setIgnoreSystemAnimatorScale(boolean ignoreSystemAnimatorScale) {
    }

    void setPausedImmediate(boolean nextPaused) {
      boolean wasPaused = paused;
      paused = nextPaused;
      // Pausing stops manual and native playback at once; resuming only flags a restart, which the
      // next applyProps carries out.
      if (paused) {
        stopManualPlayback();
        pause();
      } else if (wasPaused) {
        forceRestartPlay = true;
      }
    }

    void setCoverHiddenImmediate(boolean nextCoverHidden) {
      boolean wasCoverHidden = coverHidden;
      coverHidden = nextCoverHidden;
      // Hiding clears the reveal state, so a new frame must be flushed before the view becomes
      // visible again.
      if (coverHidden) {
        stopManualPlayback();
        pause();
        syncNextPlay = false;
        setSync(false);
        frameReady = false;
        contentFlushed = false;
        setAlpha(0f);
        setVisibility(GONE);
      } else {
        // Only a hidden-to-shown change requests a synchronous play and a restart; a repeated
        // false keeps the current state.
        if (wasCoverHidden) {
          syncNextPlay = true;
          forceRestartPlay = true;
          frameReady = false;
          contentFlushed = false;
        }
        if (frameReady) {
          setAlpha(1f);
          setVisibility(VISIBLE);
        } else {
          setAlpha(0f);
          // Without a ready frame the view stays transparent; it is made INVISIBLE only if the
          // surface texture already exists, and is otherwise left VISIBLE.
          setVisibility(isAvailable() ? INVISIBLE : VISIBLE);
        }
      }
    }

    void applyProps() {
      if (released) {
        return;
      }

      // 0 repeats forever
      setRepeatCount(loop ? 0 : 1);
      // Repeat count and frame rate are pushed on every transaction, even when only playback state
      // changed.
      super.setMaxFrameRate(maxFrameRate);
      if (!assetDirty) {
        updatePlayback();
        return;
      }

      // Readiness is cleared and playback stopped before loading, so the old composition does not
      // keep playing during the load.
      assetDirty = false;
      assetReady = false;
      stopManualPlayback();
      pause();
      // Captures the version and name, so a later prop change or release makes this result stale.
      final int version = ++loadVersion;
      final String requestedAsset = assetName;
      ASSET_LOADER.execute(() -> {
        // Runs off the UI thread; a null result leaves assetReady false and the duration at 0.
        PAGFile pagFile = PAGFile.Load(getContext().getAssets(), requestedAsset + ".pag");
        UiThreadUtil.runOnUiThread(() -> {
          if (released || version != loadVersion) {
            return;
          }
          setComposition(pagFile);
          assetReady = pagFile != null;
          // PAG reports duration in microseconds, so 2,000,000 becomes 2000 ms.
          compositionDurationMs = pagFile == null ? 0 : Math.max(1, pagFile.duration() / 1000);
          lastPlayedToken = Integer.MIN_VALUE;
          Log.i(
            TAG,
            "asset="
              + requestedAsset
              + " loaded="
              + assetReady
              + " cacheScale="
              + cacheScale()
              + " frameRate="
              + maxFrameRate
              + " animatorScale="
              + animatorDurationScale()
              + " diskCache=false"
          );
          updatePlayback();
        });
      });
    }

    private void updatePlayback() {
      // Any unmet precondition stops playback; the attach, size and surface callbacks call this
      // again later.
      if (released || paused || coverHidden || !assetReady || !isReadyToRender()) {
        stopManualPlayback();
        pause();
        return;
      }

      // Before the first reveal, one synchronous flush is tried; if it succeeds, the frame shows
      // at once instead of waiting for onSurfaceTextureUpdated.
      if (!frameReady) {
        setSync(true);
        boolean flushed = flush();
        setSync(false);
        if (flushed) {
          revealFrame();
        }
      }

      if (loop) {
        boolean shouldSync = syncNextPlay;
        syncNextPlay = false;
        // Sync mode is on only around the first loop play after the cover is shown again.
        if (shouldSync) {
          setSync(true);
        }
        playLoopIfNeeded();
        if (shouldSync) {
          setSync(false);
        }
      } else {
        playOnceIfNeeded();
      }
    }

    private void playLoopIfNeeded() {
      boolean shouldRestart = forceRestartPlay;
      forceRestartPlay = false;
      // Under a 0 animator scale, the manual runner is restarted only when none is running or a
      // restart was requested.
      if (shouldPlayManually()) {
        if (!manualPlaying || shouldRestart) {
          stopManualPlayback();
          pause();
          startManualPlayback();
        }
        return;
      }
      // Native playback is left alone while it is already playing, unless a restart was requested.
      if (!shouldRestart && isPlaying()) {
        return;
      }
      pause();
      play();
    }

    private void playOnceIfNeeded() {
      // A non-looping asset plays once per distinct token: tokens 3 then 3 play once, while 3 then
      // 4 play twice.
      if (lastPlayedToken == playToken) {
        return;
      }
      lastPlayedToken = playToken;
      stopManualPlayback();
      pause();
      // Rewinds so that each new token replays from the start.
      setProgress(0);
      if (shouldPlayManually()) {
        startManualPlayback();
        return;
      }
      play();
    }

    private boolean shouldPlayManually() {
      // Reads the global setting on every call, so a change applies at the next playback decision.
      return animatorDurationScale() == 0;
    }

    private void startManualPlayback() {
      if (manualPlaying) {
        return;
      }
      Log.w(TAG, "system animator scale is 0, use manual frames asset=" + assetName + " loop=" + loop);
      manualPlaying = true;
      manualStartedAtMs = SystemClock.uptimeMillis();
      // Removing any queued runner before posting keeps a single chain of frames scheduled.
      removeCallbacks(manualFrameRunner);
      post(manualFrameRunner);
    }

    private float animatorDurationScale() {
      try {
        // Falls back to 1 when the setting is absent or reading it throws, which selects native
        // playback.
        return Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
      } catch (Exception ignored) {
        return 1f;
      }
    }

    private boolean isReadyToRender() {
      return isAttachedToWindow() && getWidth() > 0 && getHeight() > 0;
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Reattaching hides the view until a new frame is drawn and forces a restart; updatePlayback
      // is posted so it runs on a later pass of the UI thread.
      frameReady = false;
      contentFlushed = false;
      setAlpha(0f);
      forceRestartPlay = true;
      post(this::updatePlayback);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // Only a non-empty size can make isReadyToRender true, so zero sizes are ignored.
      if (width > 0 && height > 0) {
        post(this::updatePlayback);
      }
    }

    @Override
    public void onAnimationStart(PAGView pagView) {
    }

    @Override
    public void onAnimationEnd(PAGView pagView) {
      // Native end callback for non-looping play; dispatchAnimationEnd drops it while looping or
      // paused.
      dispatchAnimationEnd();
    }

    @Override
    public void onAnimationCancel(PAGView pagView) {
    }

    @Override
    public void onAnimationRepeat(PAGView pagView) {
    }

    @Override
    public void onAnimationUpdate(PAGView pagView) {
      if (!assetReady || coverHidden || released) {
        return;
      }
      // Marks that rendered content exists, so the next surface update may reveal the frame.
      contentFlushed = true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
      super.onSurfaceTextureAvailable(surfaceTexture, width, height);
      // If nothing ends up playing or revealed after updatePlayback, the view is kept transparent
      // and INVISIBLE.
      post(() -> {
        if (released || coverHidden || frameReady) {
          return;
        }
        updatePlayback();
        if (!released && !coverHidden && !frameReady && !isPlaying() && !manualPlaying) {
          setAlpha(0f);
          setVisibility(INVISIBLE);
        }
      });
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
      super.onSurfaceTextureUpdated(surfaceTexture);
      // A frame is revealed only on a surface update after content was flushed, and never while
      // hidden or released.
      if (!contentFlushed || frameReady || coverHidden || released) {
        return;
      }
      revealFrame();
    }

    private void dispatchAnimationEnd() {
      // No event is sent while looping, paused, released or detached; the payload carries the
      // token of the run that ended.
      if (loop || paused || released || !isAttachedToWindow()) {
        return;
      }
      WritableMap event = Arguments.createMap();
      event.putInt("playToken", lastPlayedToken);
      ((ReactContext) getContext())
        .getJSModule(RCTEventEmitter.class)
        .receiveEvent(getId(), "topAnimationEnd", event);
    }

    private void revealFrame() {
      if (frameReady || released || coverHidden) {
        return;
      }
      frameReady = true;
      contentFlushed = false;
      setAlpha(1f);
      setVisibility(VISIBLE);
      // A looping view that is not yet playing starts as soon as its first frame is visible.
      if (loop && !paused && !isPlaying()) {
        play();
      }
    }

    private void stopManualPlayback() {
      manualPlaying = false;
      removeCallbacks(manualFrameRunner);
    }

    void release() {
      // Setting released and bumping loadVersion makes pending load results, posted callbacks and
      // the manual runner return early.
      released = true;
      loadVersion++;
      stopManualPlayback();
      removeListener(this);
      pause();
      stop();
      // Frees cached frames and detaches the composition once playback has stopped.
      freeCache();
      setComposition(null);
    }
  }
}
