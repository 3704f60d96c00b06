/*
 * Confirmation dialog whose OK and cancel buttons can each be locked for a number of seconds after
 * showing. show starts a linear ValueAnimator from 0 to the seconds count for each locked button;
 * every update rewrites the label with the remaining seconds through a format string, and the
 * final value restores the normal text, enables the button and calls its delay listener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * <pre>
 * 常用的带延迟提交功能的确认对话框
 * </pre>
 */
public class DelayDialog extends CommonDialog<DelayDialog> {
    public CancelDelayListener cancelListener;
    public OkDelayListener okListener;
    /**
     * Each show creates fresh animators and stores them here.
     */
    public ValueAnimator okAnimator, cancelAnimator;
    /**
     * 0 means no countdown for that button.
     */
    public int okSeconds = 0, cancelSeconds = 0;
    public String cancelFormat;
    public String okFormat;

    public DelayDialog(Context context) {
        super(context);
        setCancelable(true);
        cancelFormat = context.getString(R.string.format_cancel_delay);
        okFormat = context.getString(R.string.format_ok_delay);
    }

    /**
     * Same countdown as onOkTick, for the cancel button.
     */
    private void onCancelTick(ValueAnimator a) {
        int v = (int) a.getAnimatedValue();
        if (v == cancelSeconds) {
            negativeButton.setText(getNegativeText());
            negativeButton.setEnabled(true);
            if (null != cancelListener) {
                cancelListener.onDelayFinished();
            }
        } else {
            negativeButton.setText(String.format(cancelFormat, cancelSeconds - v));
        }
    }

    /**
     * With okSeconds 3 the integer value stays 0, 1, 2 for about a second each, so the label reads
     * 3, 2, 1; the value 3 arrives at the end and unlocks the button.
     */
    private void onOkTick(ValueAnimator a) {
        int v = (int) a.getAnimatedValue();
        if (v == okSeconds) {
            positiveButton.setEnabled(true);
            positiveButton.setText(getPositiveText());
            if (null != okListener) {
                okListener.onDelayFinished();
            }
        } else {
            positiveButton.setText(String.format(okFormat, okSeconds - v));
        }
    }

    public DelayDialog setOnOkListener(OkDelayListener listener) {
        this.okListener = listener;
        return this;
    }

    public DelayDialog setOkSeconds(int seconds) {
        this.okSeconds = seconds;
        return this;
    }

    public DelayDialog setOkTextRes(int txtRes) {
        this.okFormat = getContext().getString(txtRes);
        return this;
    }

    public DelayDialog setOkText(String format) {
        this.okFormat = format;
        return this;
    }

    /**
     * Countdowns start only after super.show, and a button with 0 seconds is left enabled and
     * untouched.
     */
    @Override
    public void show() {
        super.show();
        if (cancelSeconds > 0) {
            negativeButton.setEnabled(false);
            cancelAnimator = ValueAnimator.ofInt(0, cancelSeconds);
            // One second per counted value, so with the linear interpolator each integer step
            // lasts a second.
            cancelAnimator.setDuration(cancelSeconds * 1000);
            cancelAnimator.addUpdateListener(this::onCancelTick);
            cancelAnimator.setInterpolator(new LinearInterpolator());
            cancelAnimator.start();
        }
        if (okSeconds > 0) {
            positiveButton.setEnabled(false);
            okAnimator = ValueAnimator.ofInt(0, okSeconds);
            okAnimator.setDuration(okSeconds * 1000);
            okAnimator.addUpdateListener(this::onOkTick);
            okAnimator.setInterpolator(new LinearInterpolator());
            okAnimator.start();
        }
    }

    //ok按钮倒计时结束后回调的接口
    public interface OkDelayListener {
        void onDelayFinished();
    }

    //cancel按钮倒计时结束后回调的接口
    public interface CancelDelayListener {
        void onDelayFinished();
    }
}
