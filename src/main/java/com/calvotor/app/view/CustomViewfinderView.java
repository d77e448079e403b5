/*
 * Draws the scanner overlay: a translucent mask over the whole view with a rounded-corner hole cut
 * over the scan frame, plus either a result bitmap or a blinking laser line with candidate points.
 * The frame is either a rectangle supplied by the caller or a centred square computed from the
 * view size, and it replaces the parent's framing rectangle whenever sizes are refreshed. onDraw
 * refreshes sizes on every pass, so a new frame takes effect at the next redraw.
 */
package com.calvotor.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.List;

public class CustomViewfinderView extends ViewfinderView {
    
    // 扫码区域圆角
    private static final int CORNER_RADIUS = 40;
    
    // 边框宽度和颜色
    private static final int BORDER_WIDTH = 4;
    private static final int BORDER_COLOR = Color.parseColor("#00000000");
    
    // 扫码区域占视图宽高的比例
    private static final float SCAN_AREA_WIDTH_RATIO = 0.9f;
    private static final float MAX_COMPACT_WIDTH_DP = 430f;

    private Paint borderPaint;
    private Paint clearPaint;
    private Rect scanFrame;
    
    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    private void initViews() {
        // 遮罩设置为黑色，50%透明度
        maskColor = Color.parseColor("#80000000");
        
        // 初始化边框画笔
        borderPaint = new Paint();
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStrokeWidth(BORDER_WIDTH);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        
        // 初始化用于清除扫码区域的画笔
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
    }

    /**
     * Stores a copy, so later changes to the caller's Rect do not move the frame; null switches
     * back to the computed square.
     */
    public void setScanFrame(Rect scanFrame) {
        this.scanFrame = scanFrame == null ? null : new Rect(scanFrame);
        invalidate();
    }
    
    @Override
    protected void refreshSizes() {
        super.refreshSizes();
        // 用自定义的扫码区域覆盖父类计算的framingRect
        this.framingRect = calculateFramingRect();
    }
    
    /**
     * Worked example: a 1080×1920 view at density 3 gives a limit of 1161 and 90% sizes of 972 and
     * 1728, so the result is a 972 square from (54, 474) to (1026, 1446).
     */
    private Rect calculateFramingRect() {
        int width = getWidth();
        int height = getHeight();
        
        if (scanFrame != null) {
            return new Rect(scanFrame);
        }

        // 计算居中的正方形扫码区域
        int scanSize;
        float density = getResources().getDisplayMetrics().density;
        int compactLimit = (int) (387f * density); // 387dp

        // 取视图宽高90%和387dp之间的较小值
        scanSize = Math.min((int)(width * SCAN_AREA_WIDTH_RATIO),
                    Math.min((int)(height * SCAN_AREA_WIDTH_RATIO), compactLimit));
        
        int scanLeft = (width - scanSize) / 2;
        int scanTop = (height - scanSize) / 2;
        int scanRight = scanLeft + scanSize;
        int scanBottom = scanTop + scanSize;
        
        return new Rect(scanLeft, scanTop, scanRight, scanBottom);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        // Recomputed on every frame so the frame follows size changes and setScanFrame; nothing is
        // drawn until both the frame and the preview size exist.
        refreshSizes();
        if (framingRect == null || previewSize == null) {
            return;
        }
        
        Rect frame = framingRect;
        Size previewSize = this.previewSize;
        
        int width = getWidth();
        int height = getHeight();
        
        // 绘制半透明黑色背景
        int saveCount = canvas.saveLayer(0, 0, width, height, null);
        // The mask is drawn into an offscreen layer so the CLEAR paint below wipes only that
        // layer's pixels, leaving a transparent hole when the layer is restored; the mask colour
        // switches to resultColor while a result bitmap is shown.
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        canvas.drawRect(0, 0, width, height, paint);
        
        // 清除中间扫码区域（圆角矩形）
        RectF clipRect = new RectF(frame.left, frame.top, frame.right, frame.bottom);
        canvas.drawRoundRect(clipRect, CORNER_RADIUS, CORNER_RADIUS, clearPaint);
        
        // 绘制圆角矩形外边框
        canvas.drawRoundRect(clipRect, CORNER_RADIUS, CORNER_RADIUS, borderPaint);
        
        canvas.restoreToCount(saveCount);
        
        if (resultBitmap != null) {
            // 绘制扫码结果
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            // 绘制扫码激光线
            if (laserVisibility) {
                paint.setColor(laserColor);
                paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
                // Advancing the index on each frame cycles the laser through the parent's alpha
                // table, which makes it blink.
                scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
                int middle = frame.height() / 2 + frame.top;
                canvas.drawRect(frame.left + 4, middle - 1, frame.right - 4, middle + 2, paint);
            }
            
            // Candidate points are in preview coordinates, so they are scaled by view size over
            // preview size; for example, a 1080-wide view over a 540-wide preview doubles x.
            float scaleX = getWidth() / (float) previewSize.width;
            float scaleY = getHeight() / (float) previewSize.height;
            
            List<ResultPoint> currentPossible = possibleResultPoints;
            List<ResultPoint> currentLast = lastPossibleResultPoints;
            
            if (!currentLast.isEmpty()) {
                // 绘制上一次的可能结果点
                paint.setColor(resultPointColor);
                paint.setAlpha(80);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle((int) (point.getX() * scaleX), (int) (point.getY() * scaleY), 3.0f, paint);
                }
                // Points from the previous frame are drawn once, small and faint, and then
                // dropped.
                currentLast.clear();
            }
            
            if (!currentPossible.isEmpty()) {
                // 绘制当前的可能结果点
                paint.setAlpha(CURRENT_POINT_OPACITY);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentPossible) {
                    canvas.drawCircle((int) (point.getX() * scaleX), (int) (point.getY() * scaleY), POINT_SIZE, paint);
                }
                // 交换引用，避免创建新的ArrayList
                List<ResultPoint> temp = currentPossible;
                // After the swap, the points just drawn become the previous-frame list for the
                // next pass, and the emptied old list collects new points.
                possibleResultPoints = currentLast;
                lastPossibleResultPoints = temp;
                possibleResultPoints.clear();
            }
            
            // 请求下一帧绘制
            // Only the frame plus a 6-pixel margin is invalidated, about every 80 ms, which keeps
            // the laser and points animating while no result is shown.
            postInvalidateDelayed(ANIMATION_DELAY,
                frame.left - POINT_SIZE,
                frame.top - POINT_SIZE,
                frame.right + POINT_SIZE,
                frame.bottom + POINT_SIZE);
        }
    }
}
