/*
 * Builds a vertical, centred loading indicator: a spinner drawn by the nested LinearLoadingView,
 * with an optional text label under it. Styled XML attributes are read once in init and passed to
 * the spinner through its setters. From then on the spinner measures, draws and animates itself.
 * Nothing moves until startAnimating is called, and stopAnimating cancels the spinner's animator;
 * both just forward to the spinner, which pauses while detached. setLoadingText reuses the label
 * if init built one and otherwise creates it on first use, so at most one label is ever added.
 */
package com.calvotor.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotor.app.R;

public class LoadingView extends LinearLayout {
    
    /**
     * Fallbacks for attributes the XML leaves out; the size is in dp and goes through dp2px, and
     * the duration is in milliseconds.
     */
    private static final int DEFAULT_SIZE = 40;
    private static final int DEFAULT_LINE_COUNT = 8;
    private static final int DEFAULT_COLOR = Color.BLUE;
    private static final int DEFAULT_ANIMATION_DURATION = 1000;
    
    /**
     * Created in init and never replaced, so the forwarding methods below always reach the same
     * spinner.
     */
    private LinearLoadingView mLoadingView;
    /**
     * Null until there is non-empty text, either from XML in init or from a later setLoadingText
     * call.
     */
    private TextView mTextView;
    private String mLoadingText;
    /**
     * Kept in fields so a label created later by setLoadingText gets the same colour and size as
     * one built from XML.
     */
    private int mTextColor;
    private float mTextSize;
    
    public LoadingView(Context context) {
        this(context, null);
    }
    
    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }
    
    /**
     * Reads every attribute, releases the TypedArray, then configures this layout and adds
     * children in order, so the spinner always sits above the label.
     */
    private void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.iOSLinearLoadingView);
        int size = ta.getDimensionPixelSize(R.styleable.iOSLinearLoadingView_loadingSize, dp2px(DEFAULT_SIZE));
        int color = ta.getColor(R.styleable.iOSLinearLoadingView_loadingColor, DEFAULT_COLOR);
        int lineCount = ta.getInt(R.styleable.iOSLinearLoadingView_lineCount, DEFAULT_LINE_COUNT);
        int duration = ta.getInt(R.styleable.iOSLinearLoadingView_animDuration, DEFAULT_ANIMATION_DURATION);
        
        mLoadingText = ta.getString(R.styleable.iOSLinearLoadingView_loadingText);
        mTextColor = ta.getColor(R.styleable.iOSLinearLoadingView_loadingTextColor, Color.BLACK);
        mTextSize = ta.getDimensionPixelSize(R.styleable.iOSLinearLoadingView_loadingTextSize, dp2px(14));
        
        // The TypedArray must be recycled once read; every value needed later has already been
        // copied into locals or fields above.
        ta.recycle();
        
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.TRANSPARENT);
        
        // The spinner's own init leaves colour, line count, size and duration at zero, so these
        // setters must follow construction; setColor and setAnimationDuration update the paint and
        // animator that init already built.
        mLoadingView = new LinearLoadingView(getContext());
        mLoadingView.setSize(size);
        mLoadingView.setColor(color);
        mLoadingView.setLineCount(lineCount);
        mLoadingView.setAnimationDuration(duration);
        
        // Square params equal to the spinner size, so the spinner's onMeasure normally gets
        // EXACTLY specs of that size.
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(size, size);
        addView(mLoadingView, loadingParams);
        
        // A null or empty label from XML adds no TextView; setLoadingText can add one later.
        if (mLoadingText != null && !mLoadingText.isEmpty()) {
            mTextView = new TextView(getContext());
            mTextView.setText(mLoadingText);
            mTextView.setTextColor(mTextColor);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textParams.topMargin = dp2px(16);
            addView(mTextView, textParams);
        }
    }
    
    public void startAnimating() {
        if (mLoadingView != null) {
            mLoadingView.startAnimating();
        }
    }
    
    public void stopAnimating() {
        if (mLoadingView != null) {
            mLoadingView.stopAnimating();
        }
    }
    
    /**
     * Stores the text and, if no label exists yet, builds one with the saved colour and size and
     * adds it after the spinner with the same 16 dp gap as init uses; later calls only replace the
     * text.
     */
    public void setLoadingText(String text) {
        mLoadingText = text;
        if (mTextView == null) {
            mTextView = new TextView(getContext());
            mTextView.setTextColor(mTextColor);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textParams.topMargin = dp2px(16);
            addView(mTextView, textParams);
        }
        mTextView.setText(text);
    }
    
    /**
     * Converts dp to pixels, rounding half up: at density 2.75, 40 dp gives 110.0 + 0.5, truncated
     * to 110, and 14 dp gives 38.5 + 0.5 = 39.
     */
    private int dp2px(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 线性加载动画视图组件
     * 显示一圈旋转的线段，线段透明度随位置和旋转角度渐变
     */
    private static class LinearLoadingView extends View {
        
        /** 线条数量 */
        private int mLineCount;
        
        /** 动画持续时间 */
        private int mAnimationDuration;
        
        /** 线条颜色 */
        private int mColor;
        
        /** 视图尺寸 */
        private int mSize;
        
        /** 画笔 */
        private Paint mPaint;
        
        /** 动画器 */
        private ValueAnimator mAnimator;
        
        /** 当前旋转角度 */
        private float mRotation = 0;
        
        /** 构造函数 */
        public LinearLoadingView(Context context) {
            super(context);
            init();
        }
        
        /**
         * 初始化
         */
        private void init() {
            // This runs before the outer setters, so mColor is still 0 here; the real colour comes
            // from setColor.
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(mColor);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            
            initAnimator();
        }
        
        /**
         * 初始化动画器
         */
        private void initAnimator() {
            // The animator's 0..1 value is never read; it only paces the update callbacks,
            // repeating forever with no interpolator until cancelled.
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setDuration(mAnimationDuration);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setRepeatMode(ValueAnimator.RESTART);
            mAnimator.setInterpolator(null);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Wall-clock time of the previous update; 0 means no update has been seen yet, so
                // the first callback only records the time.
                private long lastTime = 0;
                
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    long currentTime = System.currentTimeMillis();
                    if (lastTime > 0) {
                        float deltaTime = (currentTime - lastTime) / 1000f;
                        // The rotation grows by 360 degrees per elapsed second whatever the
                        // animator duration is; a 16 ms gap adds 5.76 degrees, and the modulo
                        // keeps the angle in [0, 360).
                        mRotation += deltaTime * 360f;
                        mRotation %= 360f;
                        invalidate();
                    }
                    lastTime = currentTime;
                }
            });
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = measureDimension(mSize, widthMeasureSpec);
            int height = measureDimension(mSize, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
        
        /**
         * Resolves one side: EXACTLY takes the given size, AT_MOST takes the smaller of mSize and
         * the limit (mSize 120 with limit 80 gives 80), and UNSPECIFIED uses mSize.
         */
        private int measureDimension(int defaultSize, int measureSpec) {
            int result;
            int mode = MeasureSpec.getMode(measureSpec);
            int size = MeasureSpec.getSize(measureSpec);
            
            if (mode == MeasureSpec.EXACTLY) {
                result = size;
            } else if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(defaultSize, size);
            } else {
                result = defaultSize;
            }
            
            return result;
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawLines(canvas);
        }
        
        /**
         * 绘制线条
         */
        private void drawLines(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            int centerX = width / 2;
            int centerY = height / 2;
            
            // Lines run from 0.3 to 1.0 of a radius equal to a third of the shorter side; a 120 px
            // view gives radius 40, lines from 12 px to 40 px out from the centre, and a 4 px
            // stroke.
            float radius = Math.min(width, height) / 3f;
            
            for (int i = 0; i < mLineCount; i++) {
                float angle = (360f * i / mLineCount + mRotation) * (float) Math.PI / 180f;
                
                float startX = centerX + (radius * 0.3f) * (float) Math.cos(angle);
                float startY = centerY + (radius * 0.3f) * (float) Math.sin(angle);
                float endX = centerX + radius * (float) Math.cos(angle);
                float endY = centerY + radius * (float) Math.sin(angle);
                
                // Opacity cycles with index and rotation and is mapped into 0.2..1.0, so no line
                // fully vanishes: 8 lines, i = 2 and rotation 90 give 0.25 + 0.25 = 0.5, then 0.6,
                // alpha 153.
                float alpha = (float) i / mLineCount;
                alpha = (alpha + (mRotation / 360f)) % 1f;
                alpha = 0.2f + alpha * 0.8f;
                
                mPaint.setAlpha((int) (alpha * 255));
                mPaint.setStrokeWidth(radius * 0.1f);
                
                canvas.drawLine(startX, startY, endX, endY, mPaint);
            }
        }
        
        /**
         * 开始动画
         */
        public void startAnimating() {
            // The isRunning checks make a repeated start or stop a no-op while already in that
            // state.
            if (mAnimator != null && !mAnimator.isRunning()) {
                mAnimator.start();
            }
        }
        
        /**
         * A running spinner pauses while detached and goes on when attached again.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            mAnimator.resume();
        }

        @Override
        protected void onDetachedFromWindow() {
            mAnimator.pause();
            super.onDetachedFromWindow();
        }

        /**
         * 停止动画
         */
        public void stopAnimating() {
            if (mAnimator != null && mAnimator.isRunning()) {
                mAnimator.cancel();
            }
        }
        
        /**
         * 设置大小
         */
        public void setSize(int size) {
            // Asks for a new layout because mSize drives onMeasure; drawLines itself uses the
            // actual width and height.
            mSize = size;
            requestLayout();
        }
        
        /**
         * 设置颜色
         */
        public void setColor(int color) {
            mColor = color;
            mPaint.setColor(color);
            invalidate();
        }
        
        /**
         * 设置线条数量
         */
        public void setLineCount(int count) {
            // A redraw is enough because drawLines reads the count on every frame.
            mLineCount = count;
            invalidate();
        }
        
        /**
         * 设置动画持续时间
         */
        public void setAnimationDuration(int duration) {
            // The animator already exists from init, so the duration applies at once; the spin
            // speed comes from wall-clock time, so the duration only sets the length of each
            // repeat cycle.
            mAnimationDuration = duration;
            if (mAnimator != null) {
                mAnimator.setDuration(duration);
            }
        }
    }
}
