/*
 * Turns a horizontal ProgressBar into a countdown. start sets max and progress to the duration and
 * drives an Android CountDownTimer that lowers progress to the time left every 100 ms, so the bar
 * empties. It also draws the whole seconds left as a label over the bar. stop cancels the timer
 * and shows a given label, and start calls it first so that one instance never runs two timers.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * <pre>
 * 倒计时进度条：start(ms) 后进度从满到空，中间显示剩余秒数并回调 onTick；
 * stop(label) 提前结束并显示 label。
 * </pre>
 */
public class CountDownProgressBar extends ProgressBar {

    public CountDownTimer timer;
    public String label;
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect textBounds = new Rect();

    public CountDownProgressBar(Context context) {
        this(context, null);
    }

    public CountDownProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
        textPaint.setColor(0xFF333333);
    }

    public void start(int millis, CountDownListener listener) {
        stop(null);
        setMax(millis);
        setProgress(millis);
        timer = new CountDownTimer(millis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                setProgress((int) millisUntilFinished);
                // Rounds up, so 1500 ms left shows 2 and 1 ms shows 1; the listener must be
                // non-null because it is called here without a check.
                setLabel(String.valueOf((millisUntilFinished + 999) / 1000));
                listener.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                setProgress(0);
                setLabel("0");
                timer = null;
                listener.onFinish();
            }
        };
        timer.start();
    }

    /**
     * 提前结束倒计时，并显示 label（可为 null）
     */
    public void stop(String label) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        setLabel(label);
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label != null && !label.isEmpty()) {
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            // drawText takes y as the baseline, so half the text height is added to centre the
            // label: a 40 px bar with 14 px high text gets baseline 27.
            float x = (getWidth() - textBounds.width()) / 2f;
            float y = (getHeight() + textBounds.height()) / 2f;
            canvas.drawText(label, x, y, textPaint);
        }
    }

    public interface CountDownListener {
        void onTick(long millisUntilFinished);

        void onFinish();
    }
}
