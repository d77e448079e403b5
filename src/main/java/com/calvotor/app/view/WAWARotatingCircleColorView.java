/*
 * Draws a draggable ring whose filled disc, purple gradient arc and triangle icon turn with
 * rotationAngle over a fixed gray background ring. onTouchEvent turns the finger's angle, minus an
 * offset captured at ACTION_DOWN, into the new angle through setRotationAngle. onTouchDown,
 * onRotate and onTouchUp report whole degrees, and onRotate is throttled by angleStep. startRotate
 * instead drives the same setter with an endlessly repeating animator.
 */
package com.calvotor.app.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvotor.app.R;

/**
 * 可拖动旋转的圆环View，带渐变圆弧并回调角度
 */
public class WAWARotatingCircleColorView extends View {

    // 核心绘制相关
    private Paint ringBgPaint;
    private Paint circlePaint;
    private Paint circlePaintInner; // 内层
    private Paint circlePaintInner2; // 内层
    private Paint circlePaintOuter; // 外层

    private Paint arcPaint;
    private Bitmap triangleBitmap;
    private Bitmap centerIcon;
    private float rotationAngle = 0f;
    private float lastAngle = 0f;
    private boolean isTouching = false;

    // 可自定义参数
    private int ringWidth = 16;         // 圆环宽度
    private int centerRadius = 60;       // 中心区域半径
    private int angleStep = 1;          // 角度变化步长（默认1°）

    // 回调接口
    private OnRotateListener rotateListener;
    /**
     * Holds -1 until the first ACTION_DOWN copies the current angle into it; it is compared with
     * each new whole-degree angle for throttling.
     */
    private int lastCallbackAngle = -1; // 记录上一次回调角度（用于判断步长）

    // 彩色渐变色
    private int[] gradientColors = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};
    private float[] gradientPositions = {0f, 0.3f, 0.6f, 1f};

    public WAWARotatingCircleColorView(Context context) {
        super(context);
        init();
    }

    public WAWARotatingCircleColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 设置角度变化步长（默认1°）
     *
     * @param step 步长值（例如：1=每1°回调，2=每2°回调，以此类推）
     */
    public void setAngleStep(int step) {
        // Values outside 1..360 are ignored and the previous step is kept.
        if (step > 0 && step <= 360) {
            this.angleStep = step;
        }
    }

    /**
     * 设置回调监听器
     */
    public void setOnRotateListener(OnRotateListener listener) {
        this.rotateListener = listener;
    }

    /**
     * 设置圆环宽度
     */
    public void setRingWidth(int width) {
        // The arc's width becomes exactly the ring width here, while init set it 2 px wider;
        // ringBgPaint keeps the width it got in init.
        this.ringWidth = width;
        circlePaint.setStrokeWidth(ringWidth);
        arcPaint.setStrokeWidth(ringWidth);
        invalidate();
    }

    private void init() {
        // 主圆环画笔（透明）
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(ringWidth);
        circlePaint.setColor(Color.TRANSPARENT);

        // 内层填充画笔
        circlePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintInner.setStyle(Paint.Style.FILL);
        circlePaintInner.setColor(Color.parseColor("#301d42"));

        // 内层圆轮廓画笔（白色线）
        circlePaintInner2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintInner2.setStyle(Paint.Style.STROKE);
        circlePaintInner2.setStrokeWidth(1);
        circlePaintInner2.setColor(Color.WHITE);

        // 外层圆轮廓画笔
        circlePaintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintOuter.setStyle(Paint.Style.STROKE);
        circlePaintOuter.setStrokeWidth(6);

        // 弧形画笔（彩色）
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(ringWidth + 2);
        // Round caps extend each end of the arc by half the stroke width past its 60-degree sweep.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        // 弧形渐变色
        SweepGradient gradient = new SweepGradient(
                getWidth() / 2,
                getHeight() / 2,
                new int[]{Color.parseColor("#9B65E5"), Color.parseColor("#5A00D3")},
                new float[]{0.1f, 0.2f}
        );
        arcPaint.setShader(gradient);

        // 加载三角形图标
        triangleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_arrow_up);

        // ringBg画笔
        ringBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringBgPaint.setStyle(Paint.Style.STROKE);
        ringBgPaint.setStrokeWidth(ringWidth - 4);
        ringBgPaint.setColor(Color.parseColor("#999999"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Same layout as the lock view: half the smaller side minus a 50 px margin.
        int radius = Math.min(centerX, centerY) - 50;

        // ringBg
        canvas.drawCircle(centerX, centerY, radius, ringBgPaint);
        canvas.save();


        canvas.rotate(270f, centerX, centerY);


        canvas.restore();

        canvas.save();
        // Everything drawn until the following restore turns with rotationAngle; the gray ring
        // drawn above stays fixed.
        canvas.rotate(rotationAngle, centerX, centerY);

        // 主圆环
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        canvas.drawCircle(centerX, centerY, radius - ringWidth / 2, circlePaintInner);


        RectF arcRect = new RectF(centerX - radius, centerY - radius,
                centerX + radius, centerY + radius);
        // Centered on -90, so at angle 0 the arc spans from 10 to 2 o'clock.
        float startAngle = -120f;
        float sweepAngle = 60f;
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);


        if (triangleBitmap != null) {
            int iconWidth = triangleBitmap.getWidth();
            int iconHeight = triangleBitmap.getHeight();

            // The icon's top edge sits half its height below the ring line, with the white outline
            // circle 10 px further in.
            canvas.drawBitmap(triangleBitmap,
                    centerX - iconWidth / 2f,
                    centerY - radius - iconHeight / 2f + iconHeight,
                    null);
            canvas.drawCircle(centerX, centerY, radius - ringWidth / 2 - iconHeight - 10, circlePaintInner2);
        }

        canvas.restore();

    }

    /**
     * The sweep gradient is built in init, before the view has a size, around (0, 0); this
     * moves its centre to the dial's centre.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Matrix centre = new Matrix();
        centre.setTranslate(w / 2, h / 2);
        arcPaint.getShader().setLocalMatrix(centre);
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    private ObjectAnimator rotateAnimator;

    /**
     * Each call cancels the previous animator and starts a new one, kept in a field; it moves
     * through 0..360 every 2 s by reflection on setRotationAngle, and calls no listener.
     */
    public void startRotate() {
        if (rotateAnimator != null) rotateAnimator.cancel();
        rotateAnimator = ObjectAnimator.ofFloat(this, "rotationAngle", 0f, 360f);
        rotateAnimator.setDuration(2000);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.start();

    }

    /**
     * A rotation started by startRotate pauses while the view is detached and goes on when it is
     * attached again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (rotateAnimator != null) rotateAnimator.resume();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rotateAnimator != null) rotateAnimator.pause();
        super.onDetachedFromWindow();
    }

    public void setRotationAngle(float angle) {
        // e.g. -90 becomes 270 and 360 becomes 0.
        angle = (angle % 360 + 360) % 360;
        this.rotationAngle = angle;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        float x = event.getX();
        float y = event.getY();

        // Screen coordinates, so 0 is 3 o'clock and 90 is straight down.
        float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
        angle = (angle + 360) % 360;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                // Keeps the ring from jumping to the finger; e.g. finger at 100 with ring at 30
                // stores 70.
                lastAngle = angle - rotationAngle;
                lastCallbackAngle = (int) rotationAngle;
                // 回调触摸按下事件
                if (rotateListener != null) {
                    rotateListener.onTouchDown((int) rotationAngle);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isTouching) {
                    float newAngle = (angle - lastAngle) % 360;
                    // 规范化角度
                    newAngle = (newAngle + 360) % 360;
                    setRotationAngle(newAngle);
                    // Truncated to whole degrees; the step check goes around the circle, so a wrap
                    // from 359 to 0 differs by 1.
                    int currentAngle = (int) newAngle;
                    int diff = Math.abs(currentAngle - lastCallbackAngle);
                    // 触发回调：角度变化且差值≥步长
                    if (rotateListener != null && Math.min(diff, 360 - diff) >= angleStep) {
                        rotateListener.onRotate(currentAngle);
                        lastCallbackAngle = currentAngle;
                    }
                }
                // ACTION_MOVE is claimed even without an active drag.
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The angle is reported from rotationAngle, which the last move already updated.
                isTouching = false;
                int touchUpAngle = (int) rotationAngle;
                // 回调触摸抬起事件
                if (rotateListener != null) {
                    rotateListener.onTouchUp(touchUpAngle);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Callbacks come only from touch handling on the UI thread, not from startRotate or
     * setRotationAngle.
     */
    public interface OnRotateListener {
        /**
         * 角度变化回调
         *
         * @param angle 当前角度（0-359整数）
         */
        void onRotate(int angle);

        /**
         * 触摸按下回调（用户开始拖动的初始位置）
         *
         * @param angle 触摸按下时的角度
         */
        void onTouchDown(int angle);

        /**
         * 触摸抬起回调（用户停止拖动的位置）
         *
         * @param angle 触摸抬起时的角度
         */
        void onTouchUp(int angle);
    }
}
