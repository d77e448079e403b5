/*
 * Draws a circular lock control: a ring with a top arc and arrow, a gray inner disc, and a white
 * center disc. While locked, holding the center disc starts a two-second timer on the main-thread
 * handler and an animator that fills a progress arc; when the timer fires, the view vibrates and
 * unlocks. Releasing the finger or sliding it out of the center cancels the unlock. Once unlocked,
 * dragging anywhere turns the ring; onDraw reads rotationAngle to rotate the ring, arc and arrow.
 * While Bluetooth is disconnected, angles between 112 and 248 degrees are blocked. Listener
 * callbacks report whole-degree angles.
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
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvotor.app.R;

public class WAWALockControlView extends View {

    // 核心绘制相关
    private Paint circlePaint;
    private Paint circlePaintInner;
    private Paint circlePaintOuter;
    private Paint arcPaint;
    private Paint centerPaint; // 中心小圆颜色画笔
    private Paint grayCirclePaint; // 灰色圆形填充画笔
    private Paint bluetoothAreaPaint; // 蓝牙区域画笔
    private Paint lockIconPaint; // 锁定图标画笔
    private Paint textPaint; // 文字画笔
    /**
     * Canvas rotation in degrees, kept in [0, 360) by the normalizing in setRotationAngle and in
     * ACTION_MOVE; onDraw applies it only while unlocked, and setLocked does not reset it.
     */
    private float rotationAngle = 0f;
    /**
     * Offset between the finger's angle and rotationAngle, captured at ACTION_DOWN so the ring
     * does not jump to the finger; e.g. finger at 100 with ring at 30 gives 70, and the finger
     * moving to 130 turns the ring to 60.
     */
    private float lastAngle = 0f;
    private boolean isTouching = false;
    private boolean isLocked = true; // 初始锁定状态
    private boolean isBluetoothConnected = false; // 蓝牙连接状态

    // 长按解锁相关
    private boolean isLongPressing = false; // 是否正在长按
    private long unlockPressStartTime = 0; // 长按开始时间
    /**
     * Used both as the handler delay and as the animator duration, so the progress arc closes at
     * the moment unlockRunnable fires.
     */
    private static final long UNLOCK_PRESS_DURATION = 2000; // 长按2秒解锁

    // 可自定义参数
    private int ringWidth = 16;         // 圆环宽度
    private int centerRadius = 50;      // 中心小圆半径
    /**
     * No setter exists here, so onRotate fires for every whole-degree change.
     */
    private int angleStep = 1;          // 角度变化步长（默认1）

    // 图标资源
    private Bitmap lockIcon;
    private Bitmap arrowIcon;
    private Bitmap bluetoothIcon;

    // 回调接口
    private OnControlListener controlListener;
    /**
     * Holds -1 until the first unlocked ACTION_DOWN copies the current angle into it.
     */
    private int lastCallbackAngle = -1; // 记录上一次回调角度（用于判断步长）
    /**
     * Bound to the main looper, so unlockRunnable runs on the UI thread alongside invalidate and
     * the listener calls.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable unlockRunnable;

    // 进度动画相关
    private ObjectAnimator unlockProgressAnimator;
    /**
     * Fraction 0..1 of the progress circle around the center disc; written by the animator through
     * setUnlockProgress.
     */
    private float unlockProgress = 0f;

    public WAWALockControlView(Context context) {
        super(context);
        init();
    }

    public WAWALockControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnControlListener(OnControlListener listener) {
        this.controlListener = listener;
    }

    /**
     * Only the flag and the sector color change; an angle already inside the blocked band is left
     * where it is.
     */
    public void setBluetoothConnected(boolean connected) {
        this.isBluetoothConnected = connected;
        // 根据蓝牙状态更新区域颜色
        if (connected) {
            bluetoothAreaPaint.setColor(Color.parseColor("#5A00D3"));
        } else {
            bluetoothAreaPaint.setColor(Color.parseColor("#999999"));
        }
        invalidate();
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Callbacks fire only on a real change, so setting the same state twice is silent;
     * rotationAngle is kept across lock and unlock.
     */
    public void setLocked(boolean locked) {
        if (this.isLocked != locked) {
            this.isLocked = locked;
            if (locked) {
                if (controlListener != null) {
                    controlListener.onLocked();
                }
            } else {
                if (controlListener != null) {
                    controlListener.onUnlocked();
                }
            }
            invalidate();
        }
    }

    /**
     * Shared by both constructors; the Bluetooth sector starts gray because isBluetoothConnected
     * is still false here.
     */
    private void init() {
        // 主圆环画笔（透明）
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(ringWidth);
        circlePaint.setColor(Color.TRANSPARENT);
        // 内层圆轮廓画笔（白色线）
        circlePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintInner.setStyle(Paint.Style.STROKE);
        circlePaintInner.setStrokeWidth(1);
        circlePaintInner.setColor(Color.WHITE);
        // 外层圆轮廓画笔（白色线）
        circlePaintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaintOuter.setStyle(Paint.Style.STROKE);
        circlePaintOuter.setStrokeWidth(1);
        circlePaintOuter.setColor(Color.WHITE);
        // 弧形装饰画笔
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(ringWidth);
        arcPaint.setColor(Color.WHITE);
        // 中心小圆颜色画笔（白色）
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(Color.WHITE);
        // 灰色圆形填充画笔
        grayCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayCirclePaint.setStyle(Paint.Style.FILL);
        grayCirclePaint.setColor(Color.argb(128, 128, 128, 128));
        // 蓝牙区域画笔
        bluetoothAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bluetoothAreaPaint.setStyle(Paint.Style.FILL);
        if (isBluetoothConnected) {
            bluetoothAreaPaint.setColor(Color.parseColor("#5A00D3"));
        } else {
            bluetoothAreaPaint.setColor(Color.parseColor("#999999"));
        }
        // 锁定图标画笔
        lockIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 文字画笔
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // 加载图标
        lockIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lock);
        arrowIcon = BitmapFactory
                .decodeResource(getResources(), R.drawable.icon_arrow);
        bluetoothIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth);

        // 初始化解锁任务
        unlockRunnable = new Runnable() {
            @Override
            public void run() {
                if (isLongPressing) {
                    vibrate(); // 触发震动
                    setLocked(false); // 执行解锁
                    isLongPressing = false;
                    unlockProgress = 0f;
                    invalidate();
                }
            }
        };
    }

    /**
     * One 300 ms pulse at the default amplitude, skipped on devices without a vibrator.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // The 50 px margin leaves room for the arrow outside the ring; e.g. a 400x300 view gives
        // center (200,150) and radius 100.
        int radius = Math.min(centerX, centerY) - 50;

        // The save/restore pair keeps the rotation confined to the ring, arc and arrow, so the
        // gray disc, sector, text and icons stay upright.
        canvas.save();

        // 只有在未锁定状态下才旋转画布
        if (!isLocked) {
            canvas.rotate(rotationAngle, centerX, centerY);
        }

        // 主圆环
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        // 内层圆轮廓
        canvas.drawCircle(centerX, centerY, radius - ringWidth / 2, circlePaintInner);
        // 外层圆轮廓
        canvas.drawCircle(centerX, centerY, radius + ringWidth / 2, circlePaintOuter);

        // 只有在未锁定状态下才绘制弧形和箭头
        if (!isLocked) {
            // 弧形装饰
            RectF arcRect = new RectF(centerX - radius, centerY - radius,
                    centerX + radius, centerY + radius);

            // Sweeping 45 degrees from -112.5 centers the arc on -90, straight up, so at
            // rotationAngle 0 the arc and arrow point to 12 o'clock.
            float startAngle = -112.5f; // 起始角度
            float sweepAngle = 45f; // 线段角度

            // 绘制弧形
            canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);

            // 箭头图标（在圆弧外侧更远的位置）
            if (arrowIcon != null) {
                // e.g. radius 100 and ringWidth 16 put the arrow's center 136 px above the center
                // before rotation.
                float arrowDistance = radius + ringWidth + 20; // 圆弧外侧的距离
                int iconWidth = arrowIcon.getWidth();
                int iconHeight = arrowIcon.getHeight();
                canvas.drawBitmap(arrowIcon,
                        centerX - iconWidth / 2f,
                        centerY - arrowDistance - iconHeight / 2f,
                        null);
            }
        }

        canvas.restore();
        // 灰色圆形填充（与内层圆轮廓大小相同）
        canvas.drawCircle(centerX, centerY, radius - ringWidth / 2, grayCirclePaint);
        // 蓝牙区域
        if (!isLocked) {
            // The 16 px inset keeps the sector inside the ring; 45 to 135 degrees with useCenter
            // true is a pie slice covering the bottom quarter.
            RectF bluetoothRect = new RectF(centerX - radius + 16, centerY - radius + 16,
                    centerX + radius - 16, centerY + radius - 16);
            canvas.drawArc(bluetoothRect, 45, 90, true, bluetoothAreaPaint);
            // 蓝牙区域文字（始终保持水平）
            float textX = centerX;
            // Text sits 30 px above the circle's bottom edge, and the icon's bottom sits 70 px
            // above it, so the icon stays above the text.
            float textY = centerY + radius - 30;
            String status = isBluetoothConnected ? "倒退" : "未连接";
            canvas.drawText(status, textX, textY, textPaint);
            // 绘制蓝牙图标
            if (bluetoothIcon != null) {
                float bluetoothX = centerX - bluetoothIcon.getWidth() / 2f;
                float bluetoothY = centerY + radius - 70 - bluetoothIcon.getHeight();
                canvas.drawBitmap(bluetoothIcon, bluetoothX, bluetoothY, null);
            }
        }
        // 中心小圆
        canvas.drawCircle(centerX, centerY, centerRadius, centerPaint);
        // 锁定图标（只在锁定状态下显示）
        if (isLocked) {
            // 绘制解锁进度圆弧
            if (isLongPressing && unlockProgress > 0) {
                Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                progressPaint.setStyle(Paint.Style.STROKE);
                progressPaint.setStrokeWidth(4);
                progressPaint.setColor(Color.parseColor("#ff6600"));
                RectF rectF = new RectF(centerX - centerRadius + 10, centerY - centerRadius + 10,
                        centerX + centerRadius - 10, centerY + centerRadius - 10);
                // Starts at 12 o'clock and grows clockwise; e.g. progress 0.25 sweeps 90 degrees,
                // within a rect inset 10 px inside the center disc.
                canvas.drawArc(rectF, -90, 360 * unlockProgress, false, progressPaint);
            }
            if (lockIcon != null) {
                float lockX = centerX - lockIcon.getWidth() / 2f;
                float lockY = centerY - lockIcon.getHeight() / 2f;
                canvas.drawBitmap(lockIcon, lockX, lockY, lockIconPaint);
            }
        }
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    /**
     * Programmatic path: it does not call onRotate, and while locked it forces 0 and returns.
     */
    public void setRotationAngle(float angle) {
        // 如果是锁定状态，不允许旋转
        if (isLocked) {
            rotationAngle = 0;
            return;
        }
        // 先规范化角度到0-360度范围
        angle = (angle % 360 + 360) % 360;
        // 如果蓝牙未连接，禁止在112度到248度之间操作圆环
        if (!isBluetoothConnected) {
            // A target in the band snaps to 112 when the ring is below it and to 248 when it is
            // above; if the ring already rests inside the band, the call is ignored.
            if (angle > 112 && angle < 248) {
                // 当前角度低于112度则停在112度；高于248度则停在248度
                if (rotationAngle < 112) {
                    angle = 112;
                } else if (rotationAngle > 248) {
                    angle = 248;
                } else {
                    return;
                }
            }
        } else {
            // 如果蓝牙已连接，且指针在蓝牙区域，触发倒退回调
            if (angle > 112 && angle < 248 && controlListener != null) {
                controlListener.onBluetoothAreaEntered();
            }
        }
        this.rotationAngle = angle;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        float x = event.getX();
        float y = event.getY();
        // Distance from the view center, used to test whether the touch falls on the center disc.
        float distance = (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));

        // 判断是否在中心触摸区域
        boolean inCenterArea = distance <= centerRadius;

        // Screen y grows downward, so 0 is 3 o'clock and 90 is straight down; e.g. a touch
        // directly below the center gives 90.
        float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
        angle = (angle + 360) % 360;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Locked: only a press on the center disc is claimed. Unlocked: a press anywhere
                // starts a drag, with no distance check. A locked press outside the disc falls
                // through to View's default handling.
                if (inCenterArea && isLocked) {
                    // 锁定状态下，长按中心区域开始解锁
                    isLongPressing = true;
                    unlockPressStartTime = System.currentTimeMillis();
                    handler.postDelayed(unlockRunnable, UNLOCK_PRESS_DURATION);
                    // 启动进度动画
                    startUnlockProgressAnimation();
                    return true;
                } else if (!isLocked) {
                    isTouching = true;
                    lastAngle = angle - rotationAngle;
                    lastCallbackAngle = (int) rotationAngle;
                    // 回调触摸按下事件
                    if (controlListener != null) {
                        controlListener.onTouchDown((int) rotationAngle);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the center disc's radius during a press cancels the unlock.
                if (isLongPressing && inCenterArea) {
                    // 长按中心区域，保持按压状态
                    return true; // 确保收到后续事件
                } else if (isLongPressing && !inCenterArea) {
                    // 长按过程中移出中心区域，取消解锁
                    cancelUnlock();
                    return true;
                } else if (isTouching && !isLocked) {
                    // e.g. an offset of 70 and a finger at 50 give -20, normalized to 340.
                    float newAngle = (angle - lastAngle) % 360; // 直接使用角度差
                    // 规范化角度
                    newAngle = (newAngle + 360) % 360;
                    // 如果蓝牙未连接，禁止在112度到248度之间操作圆环
                    if (!isBluetoothConnected) {
                        // The inclusive bounds mean a ring resting at 112 or 248 snaps back there.
                        // A ring stuck inside the band ignores moves within it, but a move that
                        // lands outside is accepted; this path never calls onBluetoothAreaEntered.
                        if (newAngle > 112 && newAngle < 248) {
                            // 当前角度不高于112度则停在112度；不低于248度则停在248度
                            if (rotationAngle <= 112) {
                                newAngle = 112;
                            } else if (rotationAngle >= 248) {
                                newAngle = 248;
                            } else {
                                return true;
                            }
                        }
                    }
                    rotationAngle = newAngle;
                    invalidate();
                    // Truncated to whole degrees; crossing 0 counts as a large change, e.g. 359 to
                    // 0 differs by 359 and fires onRotate.
                    int currentAngle = (int) rotationAngle;
                    // 触发回调：角度变化且差值≥步长
                    if (controlListener != null && Math.abs(currentAngle - lastCallbackAngle) >= angleStep) {
                        controlListener.onRotate(currentAngle);
                        lastCallbackAngle = currentAngle;
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // onTouchUp is reported for every gesture that reaches here, including a long
                // press that did not unlock.
                if (isLongPressing) {
                    // 松开时取消解锁
                    cancelUnlock();
                }
                isTouching = false;
                int touchUpAngle = (int) rotationAngle;
                if (controlListener != null) {
                    controlListener.onTouchUp(touchUpAngle);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 启动解锁进度动画
     */
    private void startUnlockProgressAnimation() {
        if (unlockProgressAnimator != null) {
            unlockProgressAnimator.cancel();
        }
        unlockProgressAnimator = ObjectAnimator.ofFloat(this, "unlockProgress", 0f, 1f);
        unlockProgressAnimator.setDuration(UNLOCK_PRESS_DURATION);
        unlockProgressAnimator.start();
    }

    /**
     * 取消解锁操作
     */
    private void cancelUnlock() {
        isLongPressing = false;
        handler.removeCallbacks(unlockRunnable);
        if (unlockProgressAnimator != null) {
            unlockProgressAnimator.cancel();
        }
        unlockProgress = 0f;
        invalidate();
    }

    /**
     * 设置解锁进度
     */
    public void setUnlockProgress(float progress) {
        unlockProgress = progress;
        invalidate();
    }

    /**
     * 获取解锁进度
     */
    public float getUnlockProgress() {
        return unlockProgress;
    }

    /**
     * Called on the UI thread; onLocked comes only from setLocked(true), because the view never
     * locks itself.
     */
    public interface OnControlListener {
        // 旋转回调
        void onRotate(int angle);

        // 触摸按下回调
        void onTouchDown(int angle);

        // 触摸抬起回调
        void onTouchUp(int angle);

        // 进入蓝牙倒退区域回调
        void onBluetoothAreaEntered();

        // 锁定回调
        void onLocked();

        // 解锁回调
        void onUnlocked();
    }

}
