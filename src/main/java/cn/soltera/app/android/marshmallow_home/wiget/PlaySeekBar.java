/*
 * Seek bar that moves itself forward by step every period milliseconds, driven by a
 * java.util.Timer started in the constructor. advanceProgress skips a tick when the bar is
 * disabled, not shown, paused or misconfigured, and clamps progress at max. Detaching cancels and
 * drops the timer, and reattaching creates and starts a new one.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放进度条
 */
public class PlaySeekBar extends AppCompatSeekBar {

    /**
     * Read only when startTimer schedules the task, so changing it later affects only the next
     * schedule.
     */
    public long period = 1000;
    public int step = 1;
    public boolean paused;

    public Timer timer;

    public PlaySeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }


    public static void tick(PlaySeekBar playSeekBar) {
        playSeekBar.advanceProgress();
    }

    public final void init(Context context, AttributeSet attrs, int defStyleAttr) {
        timer = new Timer();
        startTimer();
    }

    public final void advanceProgress() {
        if (!isEnabled() || !isShown() || paused || period < 1 || step < 1) {
            return;
        }
        int max = getMax();
        int progress = getProgress();
        if (progress == max) {
            return;
        }
        // Example: max 100, progress 99 and step 5 give 104, clamped to 100; after that, ticks
        // return early.
        progress += step;
        if (progress > max) {
            progress = max;
        }
        setProgress(progress);
    }

    public final void startTimer() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick(PlaySeekBar.this);
            }
        }, 0, period);
    }

    public final void stopTimer() {
        timer.cancel();
        // A cancelled Timer cannot be scheduled again, so it is nulled here; onAttachedToWindow
        // uses that null to build a fresh one.
        timer = null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On the first attach the constructor's timer already exists, so none is added.
        if (timer == null) {
            timer = new Timer();
            startTimer();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTimer();
    }

    /**
     * Pausing only suppresses advancing; the timer keeps firing.
     */
    public void setPause(boolean pause) {
        paused = pause;
    }
}
