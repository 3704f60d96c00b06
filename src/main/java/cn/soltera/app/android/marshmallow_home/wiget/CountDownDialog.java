/*
 * Runs a countdown dialog from two runnables on a main-looper Handler: show records the start
 * time, posts countDownRunnable at once and posts tickRunnable after startDelay. countDownRunnable
 * refreshes the whole-seconds text every interval ms. When remaining reaches 0 it stops, dismisses
 * and calls onFinish. tickRunnable passes remaining to onTick every tickInterval ms until stopped
 * or until onTick returns false. stop removes both runnables and clears ticking, and both dismiss
 * and the cancel button go through it.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * <pre>
 * 倒计时对话框：添加设备后等待结果时显示剩余秒数；
 * 开始 startDelay 毫秒后第一次回调 onTick，之后每 tickInterval 毫秒回调一次（onTick 返回 false 后不再回调），
 * 倒计时结束回调 onFinish，点击取消回调 onCancel。
 * </pre>
 */
public class CountDownDialog extends Dialog {

    public long duration = 60_000;
    public long startDelay = 0;
    public long tickInterval = 1000;
    public long interval = 1000;
    public CountDownTickListener listener;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public long startTime;
    public boolean ticking;
    public TextView countDownView;

    public CountDownDialog(Activity activity) {
        super(activity, R.style.CommonDialog);
    }

    public CountDownDialog setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public CountDownDialog setStartDelay(long delay) {
        this.startDelay = delay;
        return this;
    }

    public CountDownDialog setTickInterval(long tickInterval) {
        this.tickInterval = tickInterval;
        return this;
    }

    /**
     * 刷新剩余秒数的间隔
     */
    public CountDownDialog setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public CountDownDialog setListener(CountDownTickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_count_down);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        countDownView = findViewById(R.id.tv_count_down);
        findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            stop();
            if (listener != null) {
                listener.onCancel();
            } else {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        startTime = System.currentTimeMillis();
        ticking = true;
        handler.post(countDownRunnable);
        handler.postDelayed(tickRunnable, startDelay);
    }

    @Override
    public void dismiss() {
        stop();
        super.dismiss();
    }

    public void stop() {
        ticking = false;
        handler.removeCallbacks(countDownRunnable);
        handler.removeCallbacks(tickRunnable);
    }

    public long remaining() {
        // Measured from startTime by the wall clock and clamped at 0; for example, duration 60000
        // with 59200 ms elapsed gives 800.
        return Math.max(0, duration - (System.currentTimeMillis() - startTime));
    }

    public final Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            long left = remaining();
            if (countDownView != null) {
                // Rounds up to whole seconds: 800 ms left shows 1, and only a true 0 shows 0, so
                // the text never reads 0 before the finish.
                countDownView.setText(getContext().getString(R.string.count_down_seconds, (int) ((left + 999) / 1000)));
            }
            if (left <= 0) {
                stop();
                dismiss();
                if (listener != null) {
                    listener.onFinish();
                }
            } else {
                handler.postDelayed(this, interval);
            }
        }
    };

    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling once stop or a false onTick has cleared ticking.
            if (!ticking) {
                return;
            }
            // With no listener the tick keeps rescheduling itself until stop.
            if (listener == null || listener.onTick(remaining())) {
                handler.postDelayed(this, tickInterval);
            } else {
                ticking = false;
            }
        }
    };

    public interface CountDownTickListener {
        /**
         * @param duration 剩余毫秒数
         * @return false = 之后不再回调
         */
        boolean onTick(long duration);

        void onFinish();

        void onCancel();
    }
}
