/*
 * Dialog whose slider maps its positions to integer values from min to max in steps, showing the
 * value for the current position in a text view and formatting the title with type. The fluent
 * setters must run before the dialog is first shown, because onCreate reads them once to size the
 * bar.
 */
package cn.soltera.app.android.marshmallow_home.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * 滑块对话框：在 min 与 max 之间按 step 取值，type 为所调节的值的类型（显示在标题上）
 */
public class SeekBarDialog extends Dialog {
    private int type;
    private int min = 0;
    private int max = 100;
    private int step = 1;

    private SeekBar seekBar;
    private TextView progressView;

    public SeekBarDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_seek_bar);

        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(getContext().getString(R.string.seek_bar_type, type));
        progressView = findViewById(R.id.tv_progress);
        seekBar = findViewById(R.id.seekBar);

        //滑块的每一格为一个 step
        seekBar.setMax((max - min + step - 1) / step);
        seekBar.setProgress(0);
        progressView.setText(String.valueOf(valueOf(0)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressView.setText(String.valueOf(valueOf(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /* 滑块位置对应的值 */
    private int valueOf(int progress) {
        // Caps the rounded-up last position at max: progress 4 with step 30 gives 120, which is
        // shown as 100.
        return Math.min(min + progress * step, max);
    }

    public SeekBarDialog setType(int type) {
        this.type = type;
        return this;
    }

    public SeekBarDialog setMin(int min) {
        this.min = min;
        return this;
    }

    public SeekBarDialog setMax(int max) {
        this.max = max;
        return this;
    }

    public SeekBarDialog setStep(int step) {
        this.step = step;
        return this;
    }
}
