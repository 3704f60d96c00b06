/*
 * Shows a full-screen brightness slider with a text field for typing a percentage; the user cannot
 * dismiss it by the back key or by tapping outside. Slider positions are raw levels.
 * LightLevelUtils formats them as a percentage for the label and converts typed percentages back
 * to raw levels. Setters only store the title, limits, base and starting position, and show()
 * applies them once the first super.show() has built the views. The progress callback receives the
 * position plus base; the stop-touch, OK and back-text paths use the bare slider position.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;

import com.blankj.utilcode.util.KeyboardUtils;

/**
 * IoT 智能灯亮度控制对话框
 */
public class ILightLevelDialog extends Dialog {
    public static final String TAG = "ILightLevelDialog";
    private SeekBar seekBar;
    private TextView progressTv;
    private EditText progressEt;
    private TextView backTv;
    private Button okBtn;
    private int titleRes;
    /**
     * Lower bound in raw slider units, enforced in the change listener; SeekBar itself only floors
     * at zero.
     */
    private int min = 1;
    private int max = 100;
    /**
     * Added only in the progress-changed listener path; with the default 0, all paths report the
     * same number.
     */
    private int base = 0;
    /**
     * Starting raw position, applied by refreshView on each show().
     */
    private int progress = 1;

    private OnProgressChangedCallback onProgressChangedCallback;
    private OnStopTrackingTouch onStopTrackingTouch;
    private OnPositiveCallback onPositiveCallback;


    public ILightLevelDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //输入区域可弹出键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.dialog_ilight_level);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        initView();
        initListener();
    }

    /**
     * 初始化组件
     */
    private void initView() {
        //设置宽度
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();  //获取对话框当前的参数值

        // 宽度设置为屏幕宽度
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // 高度设置为全屏高度
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Both dimensions MATCH_PARENT, so the dialog fills the screen.
        dialogWindow.setAttributes(p);

        //初始化调节亮度滑块组件
        seekBar = findViewById(R.id.seekBar);

        //初始化亮度文本组件
        progressTv = findViewById(R.id.tv_progress);

        //初始化输入亮度组件
        progressEt = findViewById(R.id.et_progress);

        //初始化返回文本组件
        backTv = findViewById(R.id.tv_title_bar_back);
        okBtn = findViewById(R.id.btn_ok);


        progressEt.clearFocus();
    }

    /**
     * 刷新组件
     */
    private void refreshView() {
        //设置标题文本为标题资源属性
        TextView tvTitle = findViewById(R.id.tv_title_bar_title);
        // titleRes must be set through setTitleRes before show(), since it is used as a string
        // resource id. setMax runs before setProgress so a starting position above the previous
        // max is not clipped.
        tvTitle.setText(titleRes);
        //设置进度条控件的最大进度
        seekBar.setMax(max);
        //设置进度条控件的进度值
        seekBar.setProgress(progress);

    }

    /**
     * 初始化监听
     */
    private void initListener() {
        //监听调节亮度滑块进度变化
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged: progress=" + progress + " fromUser=" + fromUser);
                // Below min, the slider is pushed back to min; that setProgress re-enters this
                // listener with min, so the label is written by the nested call and again when
                // this one continues.
                if (progress < min) {//如果当前进度 小于最小值
                    progress = min;
                    seekBar.setProgress(min);
                }
                // This is the only path in this dialog that adds base before reporting.
                progress = progress + base;

                //调用监听对象
                if (onProgressChangedCallback != null) {
                    onProgressChangedCallback.onProgressChanged(progressTv, progress, fromUser);
                } else {//亮度文本显示当前进度的百分比
                    // Without a progress callback, the label shows the level as formatted by
                    // LightLevelUtils.formatRawPercent.
                    progressTv.setText(LightLevelUtils.formatRawPercent(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch: progress=" + seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch: progress=" + seekBar.getProgress());
                if (onStopTrackingTouch != null) {
                    // Passes the bare slider position; base is not added here.
                    onStopTrackingTouch.onStopTrackingTouch(seekBar.getProgress());
                }
            }
        });

        //设置返回按钮监听
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPositiveCallback != null) {
                    // Hands the bare position to the callback, which then decides whether to
                    // close; without a callback, the back text just dismisses.
                    onPositiveCallback.onPositiveCallback(seekBar.getProgress());
                } else {
                    dismiss();
                }

            }
        });

        //设置确定按钮监听：输入框不为空，设置滑块进度；如果有修改亮度监听，调用；否则如果有停止滑块监听，调用
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = progressEt.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                int progress;
                try {
                    // The text is parsed as a decimal percentage and turned into a raw level by
                    // LightLevelUtils.percentToRaw; unparsable text ends the press with nothing
                    // changed.
                    progress = LightLevelUtils.percentToRaw(Double.valueOf(value));
                } catch (NumberFormatException e) {
                    return;
                }
                // No base is subtracted; SeekBar clamps the level to 0..max, and the listener
                // raises anything below min.
                seekBar.setProgress(progress);

                if (onProgressChangedCallback != null) {
                    // Reads back the clamped position and reports it without base, flagged as user
                    // input; setProgress above has already fired the listener if the position
                    // changed.
                    onProgressChangedCallback.onProgressChanged(progressTv, seekBar.getProgress(), true);
                } else if (onStopTrackingTouch != null) {
                    onStopTrackingTouch.onStopTrackingTouch(seekBar.getProgress());
                }

                //隐藏软键盘
                KeyboardUtils.hideSoftInput(getWindow());
                progressEt.clearFocus();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }


    /**
     * 设置标题资源
     */
    public ILightLevelDialog setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    /**
     * Affects only the value passed from the change listener, not the stop-touch, OK or back
     * paths.
     */
    public ILightLevelDialog setBase(int base) {
        this.base = base;
        return this;
    }

    /**
     * 设置最小值
     */
    public ILightLevelDialog setMin(int min) {
        this.min = min;
        return this;
    }

    /**
     * 设置最大值
     */
    public ILightLevelDialog setMax(int max) {
        this.max = max;
        return this;
    }

    /**
     * 设置进度
     */
    public ILightLevelDialog setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    /**
     * 设置进度改变监听对象
     */
    public ILightLevelDialog setOnProgressChangedCallback(OnProgressChangedCallback onProgressChangedCallback) {
        this.onProgressChangedCallback = onProgressChangedCallback;
        return this;
    }

    /**
     * 设置停止滑块监听对象
     */
    public ILightLevelDialog setOnStopTrackingTouch(OnStopTrackingTouch onStopTrackingTouch) {
        this.onStopTrackingTouch = onStopTrackingTouch;
        return this;
    }

    /**
     * 设置积极的监听对象
     */
    public ILightLevelDialog setOnPositiveCallback(OnPositiveCallback onPositiveCallback) {
        this.onPositiveCallback = onPositiveCallback;
        return this;
    }

    /**
     * 积极的监听抽象类
     */
    public interface OnPositiveCallback {
        /**
         * Receives the bare slider position when the back text is tapped.
         */
        void onPositiveCallback(int progress);
    }

    /**
     * Implementers take over the label's text; the value is the slider position plus base from the
     * listener, or the bare position from the OK button.
     */
    public interface OnProgressChangedCallback {
        void onProgressChanged(TextView textView, int progress, boolean fromUser);
    }

    public interface OnStopTrackingTouch {
        /**
         * Receives the bare slider position after a drag ends, or after OK when no progress
         * callback is set.
         */
        void onStopTrackingTouch(int progress);
    }
}
