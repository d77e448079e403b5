/*
 * Draws a knob with a rotating layer and a fixed layer on top. The rotating layer holds a ring
 * with a transparent stroke, thin white inner and outer circles, a short white arc and an arrow
 * bitmap outside the ring. The fixed layer holds a half-transparent grey disc and a white centre
 * disc. Dragging turns the rotating layer while keeping the offset between finger and dial taken
 * at press time, so the dial does not jump on touch. Angles follow screen coordinates: 0 points
 * right and values grow clockwise, matching Canvas.rotate. All changes go through
 * setRotationAngle, which wraps into [0, 360) and redraws, and the OnRotateListener gets whole
 * degrees on press, on moves of at least angleStep, and on release.
 */
package com.calvotor.app.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvotor.app.R;

public class RotatingCircleView extends View {

    private Paint circlePaint;
    private Paint circlePaintInner;
    private Paint circlePaintOuter;
    private Paint arcPaint;
    
    private float rotationAngle = 0;
    /**
     * Touch angle minus rotation at press time; moves subtract it from the current touch angle to
     * get the new rotation.
     */
    private float lastAngle = 0;
    private boolean isTouching = false;

    private int ringWidth = 16;
    private Bitmap centerIcon;
    private Bitmap triangleBitmap;
    /**
     * Radius in pixels of the fixed white centre disc.
     */
    private int centerRadius = 50;
    
    private int angleStep = 1;
    /**
     * Last degree reported to the listener; -1 before the first press.
     */
    private int lastCallbackAngle = -1;
    
    public interface OnRotateListener {
        void onRotate(int step);
        void onTouchDown(int step);
        void onTouchUp(int finalStep);
    }

    private OnRotateListener rotateListener;

    public RotatingCircleView(Context context) {
        super(context);
        init();
    }

    public RotatingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * Values outside 1..360 are ignored and the previous step is kept.
     */
    public void setAngleStep(int step) {
        if (step > 0 && step <= 360) {
            this.angleStep = step;
        }
    }

    public void setOnRotateListener(OnRotateListener listener) {
        this.rotateListener = listener;
    }

    /**
     * The inner and outer circles and the arrow also move, because their radii in onDraw depend on
     * ringWidth.
     */
    public void setRingWidth(int width) {
        this.ringWidth = width;
        this.circlePaint.setStrokeWidth(ringWidth);
        this.arcPaint.setStrokeWidth(ringWidth);
        invalidate();
    }

    private void init() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(ringWidth);
        // A transparent stroke, so the ring itself draws nothing visible; only ringWidth affects
        // the other shapes.
        circlePaint.setColor(Color.TRANSPARENT);

        circlePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintInner.setStyle(Paint.Style.STROKE);
        circlePaintInner.setStrokeWidth(1);
        circlePaintInner.setColor(Color.WHITE);

        circlePaintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintOuter.setStyle(Paint.Style.STROKE);
        circlePaintOuter.setStrokeWidth(1);
        circlePaintOuter.setColor(Color.WHITE);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(ringWidth);
        arcPaint.setColor(Color.WHITE);

        // 加载三角形图片
        triangleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_arrow);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Keeps a 50 px margin inside the shorter half: a 400 x 300 view gives 100.
        int radius = Math.min(centerX, centerY) - 50; // 留出一些边距

            // 保存画布状态并旋转
            canvas.save();
            // Only the shapes drawn before restore turn; the grey and white discs after it stay
            // fixed.
            canvas.rotate(rotationAngle, centerX, centerY);

            int x = centerX;
            int y = centerY;

            // 绘制圆圈
            canvas.drawCircle(x, y, radius, circlePaint);

            // 内圈
            canvas.drawCircle(x, y, radius - ringWidth / 2, circlePaintInner);

            // 外圈
            canvas.drawCircle(x, y, radius + ringWidth / 2, circlePaintOuter);

            // Spans -120 to -60 canvas degrees, 60 degrees centred on straight up, so at rotation
            // 0 it sits at the top.
            canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), -120, 60, false, arcPaint);

            // 如果有图片，则绘制图片（旋转）
            if (triangleBitmap != null) {
                // 获取三角形位置
                float triangleY = centerY - (radius + ringWidth + 20);
                // The arrow's centre sits ringWidth + 20 px beyond the ring radius above the
                // centre: radius 100 and ringWidth 16 put it 136 px up.
                int imageWidth = triangleBitmap.getWidth();
                int imageHeight = triangleBitmap.getHeight();

                // 绘制三角形
                canvas.drawBitmap(triangleBitmap, centerX - imageWidth / 2.0f, triangleY - imageHeight / 2.0f, null);
            }

            // 恢复画布状态
            canvas.restore();

            // 绘制中间灰色区域
            Paint middlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            middlePaint.setStyle(Paint.Style.FILL);
            middlePaint.setColor(Color.argb(128, 128, 128, 128));
            // Drawn after restore so it stays still, and it fills everything inside the inner
            // circle's radius above the rotating layer.
            canvas.drawCircle(centerX, centerY, radius - ringWidth / 2, middlePaint);

            // 绘制中间白色区域
            Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerY, centerRadius, centerPaint);

    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    private ObjectAnimator rotateAnimator;

    public void startRotate(){
        // Animates through the "rotationAngle" property, so each frame calls setRotationAngle; one
        // turn per 2 seconds, repeating forever, replacing an earlier one.
        if (rotateAnimator != null) rotateAnimator.cancel();
        rotateAnimator = ObjectAnimator.ofFloat(this, "rotationAngle", 0, 360);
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

    public void setRotationAngle(float rotationAngle) {
        // Wraps any float into [0, 360): -30 becomes 330 and 725 becomes 5.
        this.rotationAngle = (rotationAngle % 360 + 360) % 360; // 限制在 [0, 360) 范围内
        invalidate(); // 角度变化时重新绘制
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        float touchX = event.getX();
        float touchY = event.getY();

        // 计算当前点击位置相对于中心点的角度
        float angle = (float) Math.toDegrees(Math.atan2(touchY - centerY, touchX - centerX));
        // 调整角度范围 [0, 360)
        angle = (angle + 360) % 360;

        // Screen y grows downward, so after the wrap a touch to the right gives 0, below gives 90
        // and above gives 270.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                // Rotation 30 with a press at 100 stores 70; a move to 150 then gives rotation 80,
                // so the dial keeps its place relative to the finger.
                lastAngle = angle - rotationAngle; // 记录触摸角度与当前旋转角度的差值
                lastCallbackAngle = (int) rotationAngle;
                if (rotateListener != null) {
                    rotateListener.onTouchDown((int) rotationAngle);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouching) {
                    // 减去按下时的差值，得到新的旋转角度
                    float angleDiff = (angle - lastAngle) % 360;
                    // 处理角度跨越0度的情况
                    angleDiff = (angleDiff + 360) % 360;
                    
                    // The two modulos handle negatives: a press at 350 over rotation 0 stores 350,
                    // and a move to 10 gives (10 - 350) % 360 = -340, which wraps to 20.
                    float newRotation = angleDiff;
                    setRotationAngle(newRotation);
                    
                    // Truncated to whole degrees and reported only when at least angleStep away
                    // from the last report, around the circle; a wrap such as 359 to 0 counts as 1.
                    int currentStep = (int) newRotation;
                    int diff = Math.abs(currentStep - lastCallbackAngle);
                    // 检查是否需要触发回调
                    if (rotateListener != null && 
                        Math.min(diff, 360 - diff) >= angleStep) {
                        rotateListener.onRotate(currentStep);
                        lastCallbackAngle = currentStep;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                int finalStep = (int) rotationAngle;
                if (rotateListener != null) {
                    rotateListener.onTouchUp(finalStep);
                }
                break;
            default:
                // Other actions go to View; the handled ones return true so the rest of the
                // gesture comes here.
                return super.onTouchEvent(event);
        }
        return true;
    }
}
