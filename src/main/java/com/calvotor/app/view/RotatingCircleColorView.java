/*
 * Draws a dial that follows the finger. A fixed gradient outer ring sits behind a ring, a filled
 * disc, a short arc, an arrow bitmap and a thin inner circle, and all of these turn together by
 * rotationAngle. Touch angles are measured with 0 at the top of the view and grow clockwise, the
 * same direction as Canvas.rotate, so the top of the rotating layer faces the finger. Every angle
 * change goes through setRotationAngle, which wraps the value into [0, 360) and redraws, whether
 * it comes from touch, from ObjectAnimators via the "rotationAngle" property, or from callers. An
 * optional OnRotateListener gets whole degrees on press, on moves of at least angleStep, and on
 * release.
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

public class RotatingCircleColorView extends View {

    private Paint circlePaint;
    private Paint circlePaintInner;
    private Paint circlePaintInner2;
    private Paint circlePaintOuter;
    private Paint arcPaint;
    
    private float rotationAngle = 0;
    private float lastAngle = 0;
    private boolean isTouching = false;

    private int ringWidth = 16;
    private Bitmap centerIcon;
    private Bitmap triangleBitmap;
    private int centerRadius = 60;
    
    /**
     * Smallest change, in whole degrees, between onRotate calls.
     */
    private int angleStep = 1;
    /**
     * Last degree reported to the listener; -1 before the first press.
     */
    private int lastCallbackAngle = -1;
    /**
     * Set on ACTION_DOWN together with initialRotation to the same value, so during a drag the
     * rotation equals the current finger angle.
     */
    private float startTouchAngle = 0;
    private float initialRotation = 0;

    private int[] gradientColors = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};
    private float[] gradientPositions = {0f, 0.3f, 0.6f, 1f};
    
    /**
     * Every callback gets the rotation truncated to whole degrees, 0..359.
     */
    public interface OnRotateListener {
        void onRotate(int step);
        void onTouchDown(int step);
        void onTouchUp(int finalStep);
    }

    private OnRotateListener rotateListener;

    public RotatingCircleColorView(Context context) {
        super(context);
        init();
    }

    public RotatingCircleColorView(Context context, AttributeSet attrs) {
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
     * Updates the ring and arc strokes; the radii in onDraw also use ringWidth, so the outer ring
     * and inner disc shift with it.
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
        circlePaint.setColor(0x4DFFFFFF);

        circlePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintInner.setStyle(Paint.Style.FILL);
        circlePaintInner.setColor(Color.parseColor("#301d42"));

        circlePaintInner2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintInner2.setStyle(Paint.Style.STROKE);
        circlePaintInner2.setStrokeWidth(1);
        circlePaintInner2.setColor(Color.WHITE);

        circlePaintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintOuter.setStyle(Paint.Style.STROKE);
        circlePaintOuter.setStrokeWidth(6);
        SweepGradient gradient = new SweepGradient(getWidth() / 2, getHeight() / 2, 
            new int[]{Color.parseColor("#5a00d3"), Color.parseColor("#dccaf6"), Color.parseColor("#9b65e5"),Color.parseColor("#7b32dc"),Color.parseColor("#dccaf6"),Color.parseColor("#fdfcff")}, 
            new float[]{0.1f,0.2f,0.4f,0.6f,0.8f,1.0f});
        circlePaintOuter.setShader(gradient);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(ringWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        SweepGradient gradient2 = new SweepGradient(getWidth() / 2, getHeight() / 2, 
            new int[]{Color.argb(1, 0.9f, 0.5f, 1),Color.argb(1, 0.9f, 0.5f, 1)}, 
            new float[]{0.1f,0.2f});
        arcPaint.setShader(gradient2);


        // 加载三角形图片
        triangleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_arrow_up);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Keeps a 50 px margin inside the shorter half: a 400 x 300 view gives min(200, 150) - 50
        // = 100.
        int radius = Math.min(centerX, centerY) - 50; // 留出一些边距

        // 绘制外层圆圈（固定不旋转）
        canvas.save();
        // Turning 270 degrees about the centre leaves the circle's outline in place and only turns
        // its sweep-gradient shader; save/restore keeps this turn away from the layer drawn next.
        canvas.rotate(270f, centerX, centerY); // 旋转270度
        int x = centerX;
        int y = centerY;
        // Drawn just outside the rotating ring: radius 100 and ringWidth 16 put it at 100 + 8 + 6
        // = 114 px.
        canvas.drawCircle(x, y, radius + ringWidth / 2 + 6, circlePaintOuter);
        canvas.restore();

        canvas.save();
        // Everything until the next restore turns with rotationAngle, clockwise in degrees, the
        // same as the touch angle.
        canvas.rotate(rotationAngle, centerX, centerY);

        // 绘制圆圈
        canvas.drawCircle(x, y, radius, circlePaint);

        // 内圈
        canvas.drawCircle(x, y, radius - ringWidth / 2, circlePaintInner);

        // Spans -120 to -60 degrees in canvas terms, 60 degrees centred on straight up, so at
        // rotation 0 it sits at the top of the ring.
        canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), -120, 60, false, arcPaint);

        // 如果有图片，则绘制图片（三角形）
        if (triangleBitmap != null) {
            // Puts the bitmap's centre one bitmap height inside the top of the ring, on the same
            // vertical axis as the arc.
            float triangleY = centerY - radius + (triangleBitmap.getHeight());
            canvas.drawBitmap(triangleBitmap, centerX - triangleBitmap.getWidth() / 2.0f, triangleY - triangleBitmap.getHeight() / 2.0f, null);
            // The thin circle lies 10 px inside the arrow: radius 100, ringWidth 16 and a 20 px
            // bitmap give 100 - 8 - 20 - 10 = 62.
            float innerRadius =  radius - ringWidth / 2 - triangleBitmap.getHeight() - 10;
            canvas.drawCircle(x, y, innerRadius, circlePaintInner2);
        }

        // 恢复画布状态
        canvas.restore();

    }

    /**
     * The sweep gradients are built in init, before the view has a size, around (0, 0); this
     * moves their centre to the dial's centre.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Matrix centre = new Matrix();
        centre.setTranslate(w / 2, h / 2);
        circlePaintOuter.getShader().setLocalMatrix(centre);
        arcPaint.getShader().setLocalMatrix(centre);
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    private ObjectAnimator rotateAnimator;

    public void startRotate(){
        // Animates through the "rotationAngle" property, so each frame goes through
        // setRotationAngle; it repeats forever at one turn per 2 seconds, replacing an earlier one.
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

        // 计算当前点击位置相对于中心点的角度（Y轴向上为正）
        float angle = (float) Math.toDegrees(Math.atan2(centerY - touchY, touchX - centerX));
        // 调整角度范围 [0, 360)
        angle = (angle + 360) % 360;
        // 转换为以正上方为0度、顺时针递增的角度
        angle = (90 - angle + 360) % 360;


        // With the conversions above, a touch straight right of centre gives 90, straight above
        // gives 0 and straight below gives 180.
        int action = event.getAction();
        switch (action) {
            // On press the dial turns to the finger over 100 ms, and that angle becomes both the
            // drag reference and the last reported degree, so a move is only reported once it
            // differs by angleStep.
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                // 直接转到触摸位置，并以该角度作为起始角度
                startTouchAngle = angle;
                initialRotation = angle;
                animateToAngle(angle);
                lastCallbackAngle = (int) angle;
                if (rotateListener != null) {
                    rotateListener.onTouchDown((int) angle);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag takes over from the press animation.
                if (pressAnimator != null) pressAnimator.cancel();
                if (isTouching) {
                    // 计算相对于起始点的角度变化
                    float angleDiff = angle - startTouchAngle;
                    // Adding 360 before the modulo keeps the sum non-negative; because
                    // initialRotation equals startTouchAngle, the result is the finger angle
                    // itself.
                    float newRotation = (initialRotation + angleDiff + 360) % 360;
                    setRotationAngle(newRotation);
                    
                    // Truncated to whole degrees; with angleStep 15 and last report 30, 44 is
                    // skipped and 45 is reported, and crossing 0, such as 359 to 0, differs by 1.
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
                // A release within the press animation lands on the pressed angle.
                if (pressAnimator != null && pressAnimator.isRunning()) pressAnimator.end();
                int finalStep = (int) rotationAngle;
                if (rotateListener != null) {
                    rotateListener.onTouchUp(finalStep);
                }
                break;
            default:
                // Other actions go to View; the handled ones return true so this view keeps
                // getting the rest of the gesture.
                return super.onTouchEvent(event);
        }
        return true;
    }

    private ObjectAnimator pressAnimator;

    private void animateToAngle(float angle) {
        // Moves from the current rotation to the target the short way round over 100 ms through
        // the same property setter, which wraps the result into [0, 360).
        float target = rotationAngle + ((angle - rotationAngle + 540) % 360 - 180);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "rotationAngle", rotationAngle, target);
        animator.setDuration(100);
        animator.start();
        pressAnimator = animator;
    }

}
