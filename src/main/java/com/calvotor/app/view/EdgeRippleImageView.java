/*
 * Draws a circular, centre-cropped picture with rings that repeatedly expand from its edge out
 * past the view's corners while fading. One repeating linear animator drives a shared progress
 * value from 0 to 1, and each ring sits at that progress plus an even phase offset. Sizes and the
 * picture's shader matrix are computed in onSizeChanged (the matrix also when a picture is set)
 * and read by onDraw; the animation starts when the view is attached to a window and is
 * cancelled on detach.
 */
package com.calvotor.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

public class EdgeRippleImageView extends View {
    private float cx, cy;
    private float imageRadius; // 中心图片半径
    private float maxRadius;   // 最大扩散半径
    private float ringWidth;   // 圆环线宽

    private int ringColor = 0xFF7C3AED; // 紫色 #7C3AED
    private int ringCount = 3;
    private long durationMs = 1600L;

    private ValueAnimator animator;
    /**
     * Current animation fraction between 0 and 1, written by the animator's update listener and
     * read by onDraw.
     */
    private float progress;

    private Paint avatarPaint;
    private Paint ripplePaint;

    private BitmapShader avatarShader;
    private final Matrix shaderMatrix = new Matrix();
    private Bitmap avatarBitmap;

    public EdgeRippleImageView(Context context) { this(context, null); }
    public EdgeRippleImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public EdgeRippleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        avatarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ripplePaint.setStyle(Paint.Style.STROKE);
        ringWidth = dp(3);
        ripplePaint.setStrokeWidth(ringWidth);
        ripplePaint.setColor(ringColor);

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    // ========= Public API =========
    public void setRingColor(int color) { ringColor = color; ripplePaint.setColor(color); invalidate(); }
    public void setRingWidth(float width) { ringWidth = width; ripplePaint.setStrokeWidth(width); invalidate(); }
    /**
     * At least one ring is always drawn; the new count applies on the next frame.
     */
    public void setRingCount(int count) { ringCount = Math.max(1, count); invalidate(); }
    public void setDuration(long ms) {
        // Durations below 300 ms are raised to 300; an animator that already exists takes the new
        // duration directly.
        durationMs = Math.max(300, ms);
        if (animator != null) animator.setDuration(durationMs);
    }

    /** 直接使用头像 Bitmap 作为中心图片 */
    public void setImageBitmap(Bitmap bitmap) {
        this.avatarBitmap = bitmap;
        if (bitmap != null) {
            avatarShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            avatarPaint.setShader(avatarShader);
            updateAvatarMatrix();
        } else {
            avatarShader = null;
            avatarPaint.setShader(null);
        }
        requestLayout();
        invalidate();
    }

    /** 支持传入 Drawable，转为 Bitmap 后作为圆形头像绘制 */
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) { setImageBitmap(null); return; }
        // The drawable is rasterised at its intrinsic size and the bitmap is taken from the
        // rounded wrapper; the circular shape itself comes from drawing a circle with the shader
        // in onDraw.
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), DrawableUtils.toBitmap(drawable));
        setImageBitmap(rounded.getBitmap());
    }

    public void startRipple() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(durationMs);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(a -> { progress = (float) a.getAnimatedValue(); invalidate(); });
        }
        // 防止重复 start 导致重置
        if (!animator.isStarted()) animator.start();
    }

    public void stopRipple() {
        if (animator != null) animator.cancel();
    }

    // ========= Lifecycle =========
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRipple();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRipple();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cx = w / 2f;
        cy = h / 2f;
        // 中心图片尺寸：挤进可用区域且为圆形，半径固定（不随 progress 变化）
        float available = Math.min(w - getPaddingLeft() - getPaddingRight(),
                h - getPaddingTop() - getPaddingBottom());
        // Subtracting the ring width leaves room for the ring stroke around the picture, and a
        // negative result is clamped to 0, which hides the picture. For example, a 300×300 view
        // without padding at density 3 has ringWidth 9, so imageRadius is 141 and maxRadius is
        // hypot(150, 150) + 9 ≈ 221.
        imageRadius = available / 2f - ringWidth;
        if (imageRadius < 0) imageRadius = 0;

        // 圆环最大外扩半径：以中点到视图角的距离 + 线宽，确保随着变化能扩散到边缘
        float diag = (float) Math.hypot(cx, cy);
        maxRadius = diag + ringWidth;

        // 更新 Shader 的变换矩阵（居中裁切）
        if (avatarShader != null && avatarBitmap != null) {
            // The matrix is recalculated here and when an image is set, so it follows the current
            // size and centre.
            updateAvatarMatrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 画中心圆形头像
        if (avatarPaint.getShader() != null && imageRadius > 0) {
            canvas.drawCircle(cx, cy, imageRadius, avatarPaint);
        }

        // 画圆环（从中图半径向外扩散）
        float baseRadius = imageRadius;
        float travel = (maxRadius - baseRadius);

        for (int i = 0; i < ringCount; i++) {
            // Rings are spaced 1/ringCount of a cycle apart and wrap with % 1. With 3 rings at
            // progress 0.5, the offsets are 0.5, 0.83 and 0.17, which place the rings at those
            // fractions of the travel with alphas of about 127, 42 and 212.
            float offset = (progress + (i / (float) ringCount)) % 1f;
            float radius = baseRadius + offset * travel;

            // 动画结束收尾时 alpha=0；起始 alpha=255
            float alpha = 1f - offset;

            ripplePaint.setAlpha((int) (alpha * 255));
            canvas.drawCircle(cx, cy, radius, ripplePaint);
        }
    }

    private void updateAvatarMatrix() {
        int bw = avatarBitmap.getWidth();
        int bh = avatarBitmap.getHeight();
        // Scales the shorter side of the bitmap to the circle's diameter and centres it, so the
        // longer side is cropped. For example, a 200×100 bitmap with radius 141 gets scale 2.82
        // and is shifted by (cx − 282, cy − 141).
        float scale = (imageRadius * 2f) / Math.min(bw, bh);

        shaderMatrix.reset();
        shaderMatrix.postScale(scale, scale);
        float dx = cx - (bw * scale) / 2f;
        float dy = cy - (bh * scale) / 2f;
        shaderMatrix.postTranslate(dx, dy);
        avatarShader.setLocalMatrix(shaderMatrix);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    // ===== 小工具：把任意 Drawable 转为 Bitmap =====
    private static class DrawableUtils {
        static Bitmap toBitmap(Drawable d) {
            d = DrawableCompat.wrap(d).mutate();
            // A drawable with no intrinsic size reports -1, so it becomes a 1×1 bitmap instead of
            // failing in createBitmap.
            int w = Math.max(1, d.getIntrinsicWidth());
            int h = Math.max(1, d.getIntrinsicHeight());
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, w, h);
            d.draw(c);
            return bmp;
        }
    }
}
