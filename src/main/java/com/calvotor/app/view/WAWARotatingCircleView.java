/*
 * Draws a ring that can be rotated: a transparent stroke circle edged by two thin white circles, a
 * white 60-degree arc and an arrow bitmap just outside the ring all turn together by
 * rotationAngle, while a grey see-through disk and a centre image on top stay fixed. The angle is
 * set either by the looping animator from startRotate, which reaches setRotationAngle through its
 * property name, or by drags in onTouchEvent, which keep the finger's starting offset from the
 * ring so the ring follows the finger without jumping. A registered OnRotateListener gets
 * touch-down and touch-up events, plus rotate events spaced at least angleStep degrees apart.
 */
package com.calvotor.app.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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

public class WAWARotatingCircleView extends View {
    private Paint circlePaint; // 画笔，默认透明
    private Paint circlePaintOuter; // 画笔，外部白色细圆
    private Paint circlePaintInner; // 画笔，内部白色细圆
    private Paint arcPaint; // 画弧线的画笔
    private int ringWidth = 16; // 圆环宽度
    private int centerRadius = 50; // 中心圆的半径
    private Bitmap triangleBitmap; // 箭头图片
    private Bitmap centerBitmap; // 中心图片
    private Bitmap centerIcon;  // 中心图标
    private float rotationAngle = 0f; // 旋转角度（degrees）
    private float lastAngle = 0f;     // 按下时触摸角度与旋转角度之差（degrees）
    private boolean isTouching = false; // 是否正在触摸拖动

    // 回调角度步进值（度）
    private int angleStep = 1;
    // 最近一次回调时的角度，用于控制步进回调
    private int lastCallbackAngle = -1;

    // 旋转监听回调接口
    public interface OnRotateListener {
        // 拖动过程中按给定步进回调
        void onRotate(int angle);
        // 手指按下开始触摸时回调
        void onTouchDown(int angle);
        // 手指松开或触摸取消时回调
        void onTouchUp(int angle);
    }

    // 旋转监听器
    private OnRotateListener rotateListener;

    // 设置每次回调之间的角度步进（度）
    public void setAngleStep(int step) {
        // Values outside 1 to 360 are ignored, so the previous step (default 1) stays in force.
        if (step > 0 && step <= 360) {
            this.angleStep = step;
        }
    }

    public void setOnRotateListener(OnRotateListener listener) {
        this.rotateListener = listener;
    }

    // 可配置圆环宽度
    public void setRingWidth(int widthPx) {
        // Both wide paints must follow ringWidth because onDraw places the thin border circles
        // half a ring width to either side of the ring's centre line.
        this.ringWidth = widthPx;
        circlePaint.setStrokeWidth(ringWidth);
        arcPaint.setStrokeWidth(ringWidth);
        invalidate();
    }

    public WAWARotatingCircleView(Context context) {
        super(context);
        // init runs in each constructor, so the paints exist before setRingWidth or onDraw use
        // them.
        init();
    }

    public WAWARotatingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // 初始化，设置画笔属性
    private void init() {
        // 透明圆周画笔
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(ringWidth);
        circlePaint.setColor(Color.TRANSPARENT);
        // 白色内部圆
        circlePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintInner.setStyle(Paint.Style.STROKE);
        circlePaintInner.setStrokeWidth(1);
        circlePaintInner.setColor(Color.WHITE);
        // 白色外部圆
        circlePaintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintOuter.setStyle(Paint.Style.STROKE);
        circlePaintOuter.setStrokeWidth(1);
        circlePaintOuter.setColor(Color.WHITE);
        // 画弧线的画笔
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(ringWidth);
        arcPaint.setColor(Color.WHITE);
        // 加载箭头和中心图片
        triangleBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.icon_arrow);
        centerBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.ic_wawa);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int widthHalf = getWidth() / 2;
        int heightHalf = getHeight() / 2;
        // 圆环与边界留出一定边距
        int minRadiusTemp = Math.min(widthHalf, heightHalf);
        // Leaves a 50 px margin, for example a 400 by 300 view gives half sizes 200 and 150, so
        // the ring radius is 150 - 50 = 100.
        int circleRadius = minRadiusTemp - 50;

        // 旋转画布（仅旋转圆环、弧线和箭头）
        canvas.save();
        // Rotates about the view centre, so everything drawn before restore turns by rotationAngle
        // degrees clockwise on screen.
        canvas.rotate(rotationAngle, widthHalf, heightHalf);

        canvas.drawCircle(widthHalf, heightHalf, circleRadius, circlePaint);
        // The thin circles sit on the inner and outer edges of the ring stroke, for example radius
        // 100 with ringWidth 16 gives circles at 92 and 108.
        canvas.drawCircle(widthHalf, heightHalf, circleRadius - ringWidth / 2, circlePaintInner);
        canvas.drawCircle(widthHalf, heightHalf, circleRadius + ringWidth / 2, circlePaintOuter);
        RectF pArc = new RectF(widthHalf - circleRadius, heightHalf - circleRadius,
                widthHalf + circleRadius, heightHalf + circleRadius);
        // 弧线
        canvas.drawArc(pArc, -120, 60, false, arcPaint);

        // 画位于顶部的图片
        if (triangleBitmap != null) {
            // The arrow's centre lies ringWidth plus 20 px beyond the ring's centre line, for
            // example 100 + 16 + 20 = 136 px above the centre, and the bitmap is centred on that
            // point.
            float triangleRadius = circleRadius + ringWidth + 20;
            int bitmapWidth = triangleBitmap.getWidth();
            int bitmapHeight = triangleBitmap.getHeight();
            float drawX = widthHalf - bitmapWidth / 2f;
            float drawY = heightHalf - triangleRadius - bitmapHeight / 2f;
            canvas.drawBitmap(triangleBitmap, drawX, drawY, null);
        }
        // 恢复画布（取消旋转）
        canvas.restore();

        // 中心半透明填充圆
        Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The fill is drawn after restore, so it does not rotate, and its radius equals the inner
        // border circle, so it fills exactly the area inside the ring.
        tempPaint.setStyle(Paint.Style.FILL);
        tempPaint.setColor(Color.argb(128, 128, 128, 128));
        canvas.drawCircle(widthHalf, heightHalf, circleRadius - ringWidth / 2, tempPaint);

        // 画中心图标
        if (centerBitmap != null) {
            int iconW = centerBitmap.getWidth();
            int iconH = centerBitmap.getHeight();
            float cLeft = widthHalf - iconW / 2f; // 居中绘制
            float cTop = heightHalf - iconH / 2f;
            canvas.drawBitmap(centerBitmap, cLeft, cTop, null);
        } else {
            // Used only when the centre image failed to load: a plain white disk of radius
            // centerRadius.
            Paint centerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerCirclePaint.setStyle(Paint.Style.FILL);
            centerCirclePaint.setColor(Color.WHITE);
            canvas.drawCircle(widthHalf, heightHalf, centerRadius, centerCirclePaint);
        }
    }


    // 获取当前旋转角度
    public float getRotationAngle() {
        return rotationAngle;
    }

    private ObjectAnimator rotateAnimator;

    // 开始旋转动画
    public void startRotate() {
        // ObjectAnimator finds setRotationAngle through the name "rotationAngle", so renaming that
        // setter stops the animation; each call cancels the previous animator and starts a new one.
        if (rotateAnimator != null) rotateAnimator.cancel();
        rotateAnimator = ObjectAnimator.ofFloat(this, "rotationAngle", 0f, 360f);
        rotateAnimator.setDuration(2000); // 持续2秒
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE); // 无限循环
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

    // 设置旋转角度，供动画更新调用
    public void setRotationAngle(float angle) {
        // Maps any angle into 0 to 360, for example -30 % 360 = -30, plus 360 gives 330, and 330 %
        // 360 stays 330; 725 becomes 5.
        this.rotationAngle = ((angle % 360) + 360) % 360;
        invalidate(); // 重绘
    }

    // 支持手动旋转
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int widthHalf = getWidth() / 2;
        int heightHalf = getHeight() / 2;
        float x = event.getX();
        float y = event.getY();
        // Screen y grows downward, so this angle increases clockwise, the same direction as
        // canvas.rotate; a touch straight below the centre gives 90.
        float angle = (float) Math.toDegrees(Math.atan2(y - heightHalf, x - widthHalf));
        angle = (angle + 360) % 360; // 归一化到 [0, 360)

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // 手指按下
                isTouching = true;
                // Keeps the finger-to-ring offset, for example a finger at 100 with the ring at 30
                // gives 70, so a later move to 130 sets the rotation to 60 instead of jumping to
                // the finger angle.
                lastAngle = angle - rotationAngle;
                // Resetting the baseline means the first onRotate fires only after the ring has
                // moved angleStep degrees from where the touch began.
                lastCallbackAngle = (int) rotationAngle;
                if (rotateListener != null) {
                    rotateListener.onTouchDown((int) rotationAngle);
                }
                // Returning true takes the gesture, so the following MOVE and UP events are
                // delivered to this view.
                return true;

            case MotionEvent.ACTION_MOVE: // 手指滑动
                if (isTouching) {
                    // 更新旋转角度
                    float newAngle = ((angle - lastAngle) % 360 + 360) % 360;
                    setRotationAngle(newAngle);
                    int current = (int) newAngle;
                    if (rotateListener != null) {
                        // The difference is taken around the circle, so crossing zero, for example
                        // from 359 to 1, counts as 2 degrees.
                        int diff = Math.abs(current - lastCallbackAngle);
                        if (Math.min(diff, 360 - diff) >= angleStep) {
                            rotateListener.onRotate(current);
                            lastCallbackAngle = current;
                        }
                    }
                }
                return true;

            case MotionEvent.ACTION_UP: // 手指松开 / 取消
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                // The cast truncates toward zero, and the value reflects whatever last set
                // rotationAngle, including the animator.
                int finalAngle = (int) rotationAngle;
                if (rotateListener != null) {
                    // 通知外部触摸释放
                    rotateListener.onTouchUp(finalAngle);
                }
                return true;
        }
        // Any other action, such as a second pointer going down, falls through to the default
        // handling.
        return super.onTouchEvent(event);
    }
}
