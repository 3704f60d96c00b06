/*
 * Draws three evenly spaced rings and a filled 30° wedge whose leading edge sits at angle. start
 * drives angle from 0 to 360 over 2 s in an endless loop and redraws on each frame. stop cancels
 * that animation but keeps the last angle, and reset also returns the wedge to 0.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * <pre>
 * 搜索设备时的雷达扫描动画：同心圆加一条旋转的扫描线
 * </pre>
 */
public class RadarView extends View {

    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ValueAnimator animator;
    public float angle = 0;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(2);
        circlePaint.setColor(Color.LTGRAY);
        sweepPaint.setStyle(Paint.Style.FILL);
        sweepPaint.setColor(0x553F51B5);
    }

    public void start() {
        // A second start while the animation is running keeps the current animator instead of
        // adding another.
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            angle = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public void reset() {
        stop();
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here ends the endlessly repeating animator once the view leaves the window.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Kept 2 px inside the smaller half-size: a 200 x 150 view gives r 73 and rings of about
        // 24, 49 and 73.
        float r = Math.min(cx, cy) - 2;
        if (r <= 0) {
            return;
        }
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, r * i / 3f, circlePaint);
        }
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, angle - 30, 30, true, sweepPaint);
    }
}
