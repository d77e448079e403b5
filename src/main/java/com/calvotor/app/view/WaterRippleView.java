/*
 * Draws rings that grow outward and fade, driven by one endlessly repeating ValueAnimator whose 0
 * to 1 progress is stored and triggers a redraw. Each of the waveCount rings is shifted in phase
 * by i/waveCount, so the rings stay evenly spaced and each wraps back to the start radius after
 * reaching maxRadius. onSizeChanged sets the largest radius and, unless setCenter was called, the
 * centre, while startRipple and stopRipple control the animator.
 */
package com.calvotor.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 水波纹效果View
 * 支持多圈动画、自定义颜色、淡出透明度、可选全屏中心
 */
public class WaterRippleView extends View {
    private Paint paint;
    private ValueAnimator animator;
    private float progress = 0f;
    private int waveColor = 0xFF3BA7F5;
    private float strokeWidthPx;
    private int waveCount = 4;
    private long durationMs = 2000;
    private int maxAlpha = 128;
    private float startRadiusRatio = 0f; // 以半径比例从0开始
    private float cx = 0f;
    private float cy = 0f;
    private float maxRadius = 0f;
    private boolean autoCenter = true;

    public WaterRippleView(Context context) {
        this(context, null);
    }

    public WaterRippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterRippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        strokeWidthPx = dp(2f);
        paint.setStrokeWidth(strokeWidthPx);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the larger side, so in a view that is not square the rings pass the shorter edges
        // and are clipped there.
        maxRadius = Math.max(w, h) / 2f;
        if (autoCenter) {
            cx = w / 2f;
            cy = h / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maxRadius <= 0) return;
        // The start ratio is clamped to 0 to 0.9, so rings always have at least a tenth of
        // maxRadius in which to expand.
        float startR = maxRadius * Math.max(0f, Math.min(startRadiusRatio, 0.9f));
        // 波纹扩散的半径范围，至少为1
        float span = Math.max(1f, maxRadius - startR);
        for (int i = 0; i < waveCount; i++) {
            // For example, with 4 waves and progress 0.8 the offsets are 0.8, 0.05, 0.3 and 0.55,
            // and the ring at offset 0.8 gets alpha (int)(128 * 0.2) = 25.
            float offset = (progress + (float) i / waveCount) % 1f;
            float radius = startR + offset * span;
            int alpha = (int) (maxAlpha * (1f - offset));
            // Alpha falls to 0 only once maxAlpha * (1 - offset) drops below 1, and such a ring is
            // skipped.
            if (alpha <= 0) continue;
            paint.setStrokeWidth(strokeWidthPx);
            // Replaces the alpha byte of waveColor with the computed alpha, which is at most 255
            // because setMaxAlpha clamps it.
            paint.setColor((alpha << 24) | (waveColor & 0x00FFFFFF));
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    public void startRipple() {
        // The isStarted check keeps a second call from restarting the animator and resetting
        // progress.
        if (!animator.isStarted()) animator.start();
    }

    public void stopRipple() {
        if (animator.isStarted()) animator.cancel();
    }

    // 允许外部指定中心（默认中心为控件中心）
    public void setCenter(float x, float y) {
        cx = x;
        cy = y;
        // After this, size changes no longer move the centre back to the middle of the view.
        autoCenter = false;
        invalidate();
    }

    public void setWaveColor(int color) {
        this.waveColor = color;
    }

    public void setWaveCount(int count) {
        // Clamped so that at least one ring is drawn; like setWaveColor, it takes effect on the
        // next animation frame because it does not call invalidate.
        this.waveCount = Math.max(1, count);
    }

    public void setStrokeWidthDp(float widthDp) {
        this.strokeWidthPx = dp(widthDp);
        paint.setStrokeWidth(strokeWidthPx);
    }

    public void setStartRadiusRatio(float ratio) {
        this.startRadiusRatio = ratio;
        invalidate();
    }

    public void setMaxAlpha(int alpha) {
        this.maxAlpha = Math.max(0, Math.min(255, alpha));
        invalidate();
    }

    public void setDurationMs(long duration) {
        this.durationMs = duration;
        animator.setDuration(durationMs);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
        );
    }
}
