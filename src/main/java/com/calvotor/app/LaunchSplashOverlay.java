/*
 * Lays a full-screen overlay over the activity's content root, plays a PAG animation from assets
 * in it, and fades it out once the animation has ended or content is reported ready, but never
 * before MIN_DISPLAY_MS after attach. attachAndPlay must run first: it records the start time,
 * schedules a force-dismiss timeout and defers playback until the view has a size. When the system
 * animator duration scale is 0, frames are stepped by a handler loop instead of the view's own
 * playback. The dismissed flag guards the dismissal paths so the fade starts at most once.
 * Afterwards the window background becomes white if content was ready, otherwise the launch
 * drawable.
 */
package com.calvotor.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.libpag.PAGFile;
import org.libpag.PAGImageView;

/**
 * PAG 开机动画淡出覆层；动画结束或 RN 就绪后，满足最短展示时长再淡出。
 */
public final class LaunchSplashOverlay {
    private static final String TAG = "LaunchSplashOverlay";
    private static final String ASSET_NAME = "splash_open.pag";
    private static final float RENDER_SCALE = 0.75f;

    /** 限制 PAG 绘制帧率。 */
    private static final float MAX_FRAME_RATE = 30f;
    /**
     * Integer division gives 1000 / 30 = 33 ms, and max with 16 keeps it at 33 ms between manual
     * frames.
     */
    private static final long MANUAL_FRAME_INTERVAL_MS =
            Math.max(1000L / Math.round(MAX_FRAME_RATE), 16L);

    /** 开屏最短展示时长（ms）：无论动画或 RN 就绪多快，至少停留这么久再淡出。 */
    public static final long MIN_DISPLAY_MS = 5000L;

    /** 最长等待 PAG 动画结束的 buffer（ms），超出则强制淡出避免卡死。 */
    private static final long FORCE_DISMISS_BUFFER_MS = 2000L;

    private static final long FADE_OUT_MS = 280L;

    /**
     * Bound to the main looper, so every posted and delayed runnable here runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;

    /**
     * Set when the fade starts or on release; once true, the later play, step and dismiss calls
     * return early.
     */
    private boolean dismissed;
    private boolean contentReady;
    private boolean animationEnded;
    private boolean manualPlaying;
    private long manualStartedAtMs;
    /**
     * Holds 4000 only until a file loads; it is then replaced by the file's duration in
     * milliseconds.
     */
    private long compositionDurationMs = 4000L;
    /**
     * Stays 0 until attachAndPlay runs, and remainingSinceStart treats 0 as no minimum left.
     */
    private long splashStartedAtMs;

    private FrameLayout overlayRoot;
    private PAGImageView pagView;

    /**
     * Kept as fields so the same instances can be cancelled with removeCallbacks.
     */
    private final Runnable forceDismissRunnable = this::forceDismiss;
    private final Runnable animationEndedFallbackRunnable = this::markAnimationEnded;
    private final Runnable minDisplayDismissRunnable = this::tryDismissWhenAllowed;

    /**
     * Maps elapsed wall time to a frame: with 121 frames, 4000 ms and 1000 ms elapsed, progress is
     * 0.25 and the frame is round(120 * 0.25) = 30; it reposts itself every
     * MANUAL_FRAME_INTERVAL_MS until progress reaches 1.
     */
    private final Runnable manualFrameRunner =
            new Runnable() {
                @Override
                public void run() {
                    if (dismissed || pagView == null || !manualPlaying) {
                        return;
                    }
                    int numFrames = pagView.numFrames();
                    // A composition with no frames has nothing to step through, so it counts as
                    // finished at once.
                    if (numFrames <= 0) {
                        manualPlaying = false;
                        markAnimationEnded();
                        return;
                    }
                    long elapsedMs =
                            Math.max(0L, SystemClock.uptimeMillis() - manualStartedAtMs);
                    // The floor of 1 keeps the divisor non-zero, and progress is capped at 1 so
                    // the frame never passes the last one.
                    double progress = Math.min(1d, elapsedMs / (double) Math.max(1L, compositionDurationMs));
                    int targetFrame = Math.min(numFrames - 1, (int) Math.round((numFrames - 1) * progress));
                    pagView.setCurrentFrame(targetFrame);

                    if (progress >= 1d) {
                        manualPlaying = false;
                        markAnimationEnded();
                        return;
                    }
                    mainHandler.postDelayed(this, MANUAL_FRAME_INTERVAL_MS);
                }
            };

    public LaunchSplashOverlay(Activity activity) {
        this.activity = activity;
    }

    /**
     * With no content root the clock never starts and the animation counts as ended, so a later
     * notifyContentReady dismisses right away with no overlay to fade.
     */
    public void attachAndPlay() {
        ViewGroup decor = activity.findViewById(android.R.id.content);
        if (decor == null) {
            Log.w(TAG, "content root missing, skip splash");
            animationEnded = true;
            return;
        }

        // Taken before any view work so the minimum display time counts from attach.
        splashStartedAtMs = SystemClock.uptimeMillis();

        applyLaunchWindowBackground();

        overlayRoot = new FrameLayout(activity);
        overlayRoot.setBackgroundResource(R.drawable.rn_launch_background);
        // A clickable, focusable root consumes touches so they do not reach the content underneath
        // while the splash shows.
        overlayRoot.setClickable(true);
        overlayRoot.setFocusable(true);

        pagView = new PAGImageView(activity);
        pagView.setScaleMode(3);
        pagView.setRenderScale(RENDER_SCALE);
        pagView.setBackgroundResource(R.drawable.rn_launch_background);
        overlayRoot.addView(pagView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added last to the content root, so it draws above the views already there.
        decor.addView(overlayRoot, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        PAGFile pagFile = PAGFile.Load(activity.getAssets(), ASSET_NAME);
        // On load failure the animation counts as ended at once; dismissal still waits out the
        // minimum display time, and a fixed force dismiss is scheduled as a backstop.
        if (pagFile == null) {
            Log.e(TAG, "failed to load " + ASSET_NAME);
            markAnimationEnded();
            mainHandler.postDelayed(forceDismissRunnable, MIN_DISPLAY_MS + FORCE_DISMISS_BUFFER_MS);
            return;
        }

        // duration() is divided by 1000 and floored at 1, so the timeouts and the manual progress
        // division below stay positive.
        compositionDurationMs = Math.max(1L, pagFile.duration() / 1000L);
        pagView.setComposition(pagFile, MAX_FRAME_RATE);
        pagView.setRepeatCount(1);
        pagView.addListener(new PAGImageView.PAGImageViewListener() {
            @Override
            public void onAnimationStart(PAGImageView view) {
            }

            @Override
            public void onAnimationEnd(PAGImageView view) {
                markAnimationEnded();
            }

            @Override
            public void onAnimationCancel(PAGImageView view) {
                markAnimationEnded();
            }

            @Override
            public void onAnimationRepeat(PAGImageView view) {
            }

            @Override
            public void onAnimationUpdate(PAGImageView view) {
            }
        });
        // Posting to the view defers playback until it has been through layout.
        pagView.post(this::startPlayback);

        // 实际最长展示 = max(动画时长, MIN_DISPLAY_MS) + buffer，兜底保证不会卡死
        long maxSplashMs = Math.max(compositionDurationMs, MIN_DISPLAY_MS) + FORCE_DISMISS_BUFFER_MS;
        // For a 4000 ms file this is max(4000, 5000) + 2000 = 7000 ms before the overlay is forced
        // away.
        mainHandler.postDelayed(forceDismissRunnable, maxSplashMs);

        Log.i(TAG, "splash attached asset=" + ASSET_NAME + " durationMs=" + compositionDurationMs
                + " minDisplayMs=" + MIN_DISPLAY_MS + " maxFps=" + MAX_FRAME_RATE + " renderScale=" + RENDER_SCALE
                + " size=" + pagFile.width() + "x" + pagFile.height());
    }

    /**
     * Reposts itself until the view has a non-zero size, and stops if dismissal or the end of the
     * animation came first.
     */
    private void startPlayback() {
        if (dismissed || pagView == null || animationEnded) {
            return;
        }
        if (pagView.getWidth() <= 0 || pagView.getHeight() <= 0) {
            pagView.post(this::startPlayback);
            return;
        }

        // When the animator scale reads exactly 0, playback switches to time-based manual
        // stepping.
        if (isAnimatorDurationScaleOff()) {
            Log.w(TAG, "animator scale is 0, manual frames durationMs=" + compositionDurationMs);
            startManualPlayback();
            return;
        }

        pagView.play();
        // A backstop 200 ms past the expected end in case the end listener never fires;
        // markAnimationEnded ignores a second call.
        mainHandler.postDelayed(animationEndedFallbackRunnable,
                compositionDurationMs + 200L);
    }

    /** 通知 RN 内容已就绪。 */
    public void notifyContentReady() {
        // If the overlay is already gone, only the window background is switched to white.
        contentReady = true;
        if (dismissed) {
            applyWhiteWindowBackground();
            return;
        }
        Log.i(TAG, "RN content ready, remainMinDisplayMs=" + remainingSinceStart(MIN_DISPLAY_MS));
        tryDismissWhenAllowed();
    }

    /**
     * 确保从启动页开始算起至少 {@code minDisplayMs}，再在主线程执行业务动作。
     */
    public void runAfterStarted(long minDisplayMs, Runnable action) {
        // A null action is dropped; before attach, or for a non-positive minimum, the delay is 0
        // and the action is simply posted. With a 5000 ms minimum and 1200 ms elapsed, it runs
        // 3800 ms later.
        if (action == null) {
            return;
        }
        long delay = remainingSinceStart(minDisplayMs);
        if (delay <= 0L) {
            mainHandler.post(action);
            return;
        }
        Log.i(TAG, "defer action for " + delay + "ms (minDisplayMs=" + minDisplayMs + ")");
        mainHandler.postDelayed(action, delay);
    }

    /**
     * Tears down at once without a fade, cancelling every pending runnable and message on the
     * handler and marking the overlay dismissed so later calls do nothing.
     */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        manualPlaying = false;
        if (pagView != null) {
            pagView.pause();
            pagView.setComposition(null);
            pagView = null;
        }
        if (overlayRoot != null) {
            ViewGroup parent = (ViewGroup) overlayRoot.getParent();
            if (parent != null) {
                parent.removeView(overlayRoot);
            }
            overlayRoot = null;
        }
        dismissed = true;
    }

    /**
     * Sets both flags so the window ends up white, and calls dismissOverlay directly, skipping the
     * minimum display check.
     */
    private void forceDismiss() {
        animationEnded = true;
        contentReady = true;
        dismissOverlay();
    }

    /**
     * Runs once; it also stops the manual frame loop before trying to dismiss.
     */
    private void markAnimationEnded() {
        if (animationEnded || dismissed) {
            return;
        }
        animationEnded = true;
        manualPlaying = false;
        mainHandler.removeCallbacks(manualFrameRunner);
        Log.i(TAG, "splash animation finished, remainMinDisplayMs=" + remainingSinceStart(MIN_DISPLAY_MS));
        tryDismissWhenAllowed();
    }

    private void tryDismissWhenAllowed() {
        if (dismissed) {
            return;
        }
        // 动画结束或 RN 就绪任一满足即可
        if (!animationEnded && !contentReady) {
            // Either signal is enough; the minimum display time is then the only remaining gate.
            return;
        }
        long delay = remainingSinceStart(MIN_DISPLAY_MS);
        if (delay > 0L) {
            // Removing before reposting keeps a single pending dismiss no matter how many times
            // this is called.
            mainHandler.removeCallbacks(minDisplayDismissRunnable);
            mainHandler.postDelayed(minDisplayDismissRunnable, delay);
            return;
        }
        dismissOverlay();
    }

    private long remainingSinceStart(long minDisplayMs) {
        // A zero start time means attach did not run or found no content root, so nothing is left
        // to wait for.
        if (splashStartedAtMs <= 0L || minDisplayMs <= 0L) {
            return 0L;
        }
        long elapsed = Math.max(0L, SystemClock.uptimeMillis() - splashStartedAtMs);
        return Math.max(0L, minDisplayMs - elapsed);
    }

    /**
     * The flag is set first and all four runnables are cancelled, so no timer can start a second
     * fade.
     */
    private void dismissOverlay() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        mainHandler.removeCallbacks(forceDismissRunnable);
        mainHandler.removeCallbacks(manualFrameRunner);
        mainHandler.removeCallbacks(animationEndedFallbackRunnable);
        mainHandler.removeCallbacks(minDisplayDismissRunnable);
        manualPlaying = false;
        if (pagView != null) {
            pagView.pause();
        }

        final View root = overlayRoot;
        // No overlay exists when attach found no content root, so only the window background is
        // updated.
        if (root == null) {
            if (contentReady) {
                applyWhiteWindowBackground();
            } else {
                applyLaunchWindowBackground();
            }
            return;
        }

        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(FADE_OUT_MS);
        // fillAfter keeps the overlay fully transparent from the end of the fade until the end
        // callback removes it.
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay is detached and the composition released only after the fade has
                // finished.
                ViewGroup parent = (ViewGroup) root.getParent();
                if (parent != null) {
                    parent.removeView(root);
                }
                if (pagView != null) {
                    pagView.pause();
                    pagView.setComposition(null);
                    pagView = null;
                }
                overlayRoot = null;
                if (contentReady) {
                    applyWhiteWindowBackground();
                } else {
                    applyLaunchWindowBackground();
                }
            }
        });
        root.startAnimation(fadeOut);
    }

    private void applyLaunchWindowBackground() {
        if (!isActivityAlive()) {
            return;
        }
        activity.getWindow().setBackgroundDrawableResource(R.drawable.rn_launch_background);
    }

    private void applyWhiteWindowBackground() {
        if (!isActivityAlive()) {
            return;
        }
        activity.getWindow().setBackgroundDrawableResource(android.R.color.white);
    }

    /**
     * Window background changes are skipped once the activity is finishing or destroyed.
     */
    private boolean isActivityAlive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /** 系统「动画程序时长」是否关闭（0x）。 */
    private boolean isAnimatorDurationScaleOff() {
        try {
            float scale = Settings.Global.getFloat(
                    activity.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f);
            // A missing setting reads as 1, and a failed read counts as not off, so the view's own
            // playback is used.
            return scale == 0f;
        } catch (Exception e) {
            Log.w(TAG, "read animator duration scale failed", e);
            return false;
        }
    }

    /** 按时长手动推进帧。 */
    private void startManualPlayback() {
        if (pagView == null || manualPlaying) {
            return;
        }
        // The view's own playback is paused before stepping, and the start time anchors the
        // progress computed in manualFrameRunner.
        pagView.pause();
        manualPlaying = true;
        manualStartedAtMs = SystemClock.uptimeMillis();
        mainHandler.removeCallbacks(manualFrameRunner);
        mainHandler.post(manualFrameRunner);
    }
}
