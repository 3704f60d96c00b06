/*
 * A full-screen vertical slider dialog that the back key and outside taps cannot cancel, so only
 * the cancel view closes it. Callers fill the public fields (range, starting progress, display
 * offset, listeners) before calling show(), which pushes range and progress into the SeekBar. The
 * first show() runs onCreate, which finds the views and wires the listeners. While dragging, the
 * text view shows progress plus offset. When the drag ends, the raw progress goes to the stop
 * listener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * 垂直显示的进度条对话框
 */
public class VerticalSeekBarDialog extends Dialog {
    public SeekBar seekBar;
    public TextView progressView;
    public TextView cancelView;
    public int progress;
    public int min;
    public int max;
    public OnProgressStopListener stopListener;
    public OnProgressChangeListener progressListener;
    /**
     * Added only to the displayed value, never to what the stop listener receives.
     */
    public int offset;

    protected VerticalSeekBarDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();

        // Runs after super.show() because the first show() creates the views in onCreate, so
        // seekBar is set by then.
        applyProgress();
    }

    public final void applyProgress() {
        seekBar.setMax(max);
        seekBar.setProgress(progress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_verical_seek_bar);
        // 禁止点击外部取消对话框
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        initViews();
        bindListeners();
    }

    public final void bindListeners() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The SeekBar itself starts at 0, so values under min are snapped back: with min
                // 10, dragging to 4 sets progress to 10, and offset 5 shows 15.
                if (progress < min) {
                    progress = min;
                    seekBar.setProgress(min);
                }

                int displayProgress = progress + offset;
                if (progressListener != null) {
                    progressListener.onProgressChange(progressView, displayProgress, fromUser);
                } else {
                    // Without a change listener, the default text is the offset value with a
                    // percent sign.
                    progressView.setText(displayProgress + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (stopListener != null) {
                    // Reports the SeekBar's raw value, without offset.
                    stopListener.onProgressStop(seekBar.getProgress());
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public final void initViews() {
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // MATCH_PARENT in both directions makes the dialog cover the whole screen.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        BarUtils.setStatusBarColor(window, 0);
        BarUtils.setStatusBarLightMode(window, false);

        seekBar = findViewById(R.id.seekBar);
        progressView = findViewById(R.id.tv_progress);
        cancelView = findViewById(R.id.tv_cancel);
    }

    public interface OnProgressStopListener {
        void onProgressStop(int progress);
    }

    public interface OnProgressChangeListener {
        void onProgressChange(TextView progressView, int progress, boolean userAction);
    }
}
