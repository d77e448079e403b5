/*
 * Draws a horizontal seek bar: a grey rounded track, a gradient-filled part up to the thumb, and a
 * white circular thumb with a coloured outline, all inset by the thumb radius on both sides.
 * setProgress clamps progress to the range 0 to max. Touch down and move map the finger position
 * onto that range and notify the listener, while calling setProgress directly does not notify.
 */
package com.calvotor.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GradientSeekBar extends View {
    private int max = 100;
    private int progress = 50;

    private int barHeight = 50;
    private int barRadius = 20;

    private int thumbRadius = 16;
    private int thumbStrokeWidth = 4;

    private int bgColor = 0xFFCCCCCC;           // 未到达区域背景
    private int thumbColor = 0xFFFFFFFF;        // thumb 填充
    private int thumbStrokeColor = 0xFFA18FFF;  // thumb 描边

    private int gradientStartColor = 0xFFA18FFF;
    private int gradientEndColor = 0xFF7B2FF2;

    private Paint bgPaint, progressPaint, thumbPaint, thumbStrokePaint;
    private OnSeekBarChangeListener listener;

    public GradientSeekBar(Context context) {
        super(context);
        init();
    }

    public GradientSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GradientSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(bgColor);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(thumbColor);

        thumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbStrokePaint.setColor(thumbStrokeColor);
        thumbStrokePaint.setStyle(Paint.Style.STROKE);
        thumbStrokePaint.setStrokeWidth(thumbStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        int top = (h - barHeight) / 2;
        int bottom = top + barHeight;

        // 背景条（圆角）
        RectF bgRect = new RectF(thumbRadius, top, w - thumbRadius, bottom);
        canvas.drawRoundRect(bgRect, barRadius, barRadius, bgPaint);

        // 进度条
        float progressRatio = (float) progress / max;
        // The thumb centre moves between thumbRadius and w − thumbRadius; for example, w = 500
        // with progress 50 of 100 puts it at 16 + 0.5 × 468 = 250.
        float thumbCenterX = thumbRadius + (progressRatio * (w - thumbRadius * 2));
        float thumbCenterY = h / 2f;

        // The gradient spans the whole track rather than only the filled part, so a given position
        // always has the same colour whatever the progress.
        LinearGradient gradient = new LinearGradient(
                thumbRadius, 0, w - thumbRadius, 0,
                gradientStartColor, gradientEndColor,
                Shader.TileMode.CLAMP);
        progressPaint.setShader(gradient);

        float right = thumbRadius + thumbCenterX;
        // Keeps the filled part from running past the right end of the track.
        if (right > w - thumbRadius) right = w - thumbRadius;

        RectF progressRect = new RectF(thumbRadius, top, right, bottom);
        canvas.drawRoundRect(progressRect, barRadius, barRadius, progressPaint);

        // thumb
        canvas.drawCircle(thumbCenterX, thumbCenterY, thumbRadius, thumbPaint);
        canvas.drawCircle(thumbCenterX, thumbCenterY, thumbRadius, thumbStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // The finger x is clamped to the ends of the track before mapping, so dragging
                // outside the view still gives 0 or max.
                x = Math.max(thumbRadius, Math.min(x, w - thumbRadius));
                // For example, with w = 500 and x = 250, the result is (250 − 16) / 468 × 100 =
                // 50.
                int newProgress = Math.round((x - thumbRadius) / (w - thumbRadius * 2f) * max);
                setProgress(newProgress);
                if (listener != null) {
                    // The listener gets the clamped value that setProgress stored, reported as
                    // user-initiated.
                    listener.onProgressChanged(this, progress, true);
                }
                // Consuming DOWN is what makes the view receive the following MOVE events; other
                // actions go to the default handling.
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setMax(int max) {
        // The current progress is not clamped again here; the next setProgress or touch applies
        // the new limit.
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(GradientSeekBar seekBar, int progress, boolean fromUser);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }
}
