/*
 * Shows a full-screen colour-temperature picker that a user sets by dragging a slider or by typing
 * a number and pressing OK. The chained setters only store the title, range, offset and starting
 * position, and show() applies them through refreshView, so they must be called before show().
 * Every value given to a callback or shown as text is the raw slider position plus base. The
 * progress callback can replace the default "K" label, the stop-touch callback reports the final
 * value, and the back text's callback replaces the default dismiss.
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

import com.blankj.utilcode.util.KeyboardUtils;

/**
 * IoT 智能灯色温控制对话框
 */
public class ILightKelvinDialog extends Dialog {
    public static final String TAG = "ILightKelvinDialog";
    private SeekBar seekBar;//调节色温滑块控件
    private TextView progressTv;//控制色温文本控件
    private EditText progressEt;//输入控制色温控件
    private TextView backTv;//返回文本控件
    private Button okBtn;//确定按钮控件
    private int titleRes;//标题资源
    /**
     * Enforced only by the slider listener, which pushes lower positions back up; the SeekBar
     * itself still starts at 0.
     */
    private int min = 1;//调节色温滑块最小值
    private int max = 100;//调节色温滑块最大值
    /**
     * Offset added to slider positions to get the reported value: with base 2700, slider position
     * 30 is reported as 2730.
     */
    private int base = 0;//色温基数
    /**
     * Raw slider position without base, applied in refreshView.
     */
    private int progress = 1;//调节色温滑块的进度

    private OnProgressChangedCallback onProgressChangedCallback;//滑动进度变化时,回调
    private OnStopTrackingTouch onStopTrackingTouch;//停止触摸时,回调
    private OnPositiveCallback onPositiveCallback;//点返回文本时,回调


    public ILightKelvinDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ilight_kelvin);
        // Touching outside the dialog and pressing the back key do not close it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // Views must be looked up before initListener attaches listeners to them.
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

        dialogWindow.setAttributes(p);
        // Pans the window instead of resizing it when the keyboard opens for the input field.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        //初始化调节色温滑块组件
        seekBar = findViewById(R.id.seekBar);
        //初始化控制色温文本组件
        progressTv = findViewById(R.id.tv_progress);
        //初始化输入控制色温组件
        progressEt = findViewById(R.id.et_progress);
        //初始化返回文本组件
        backTv = findViewById(R.id.tv_title_bar_back);
        //初始化确定按钮组件
        okBtn = findViewById(R.id.btn_ok);

        progressEt.clearFocus();
    }

    /**
     * 刷新组件
     */
    private void refreshView() {
        //设置标题文本为标题资源属性
        TextView tvTitle = findViewById(R.id.tv_title_bar_title);
        // Any titleRes value, including the unset default of 0, is passed straight to setText.
        tvTitle.setText(titleRes);
        //设置调节色温滑块的最大进度
        seekBar.setMax(max);
        //设置调节色温滑块的进度值
        seekBar.setProgress(progress);
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        //设置调节色温滑块进度改变监听
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged: progress=" + progress + " fromUser=" + fromUser);
                //如果进度小于最小值，则设置为最小值
                if (progress < min) {
                    // Calling setProgress here re-enters this listener with min before the outer
                    // call continues. For example, with min 1 a drag to 0 reports 1 + base twice,
                    // first with fromUser false and then true.
                    progress = min;
                    seekBar.setProgress(min);
                }
                //真实进度 = 实际进度 + 基数
                progress = progress + base;

                //设置色温文本
                if (onProgressChangedCallback != null) {
                    onProgressChangedCallback.onProgressChanged(progressTv, progress, fromUser);
                } else {
                    // Default label when no progress callback is set, for example "2730K".
                    progressTv.setText(progress + "K");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch: progress=" + seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch: progress=" + seekBar.getProgress());
                //设置停止触摸监听,参数是实际进度
                if (onStopTrackingTouch != null) {
                    // Reports the base-adjusted position, not the raw one.
                    onStopTrackingTouch.onStopTrackingTouch(seekBar.getProgress() + base);
                }
            }
        });


        //设置返回文本监听：如果有设置确定回调，则调用；否则关闭
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击的确定监听
                if (onPositiveCallback != null) {
                    // When a callback is set, the dialog is not dismissed here, so the callback
                    // decides whether to close it.
                    onPositiveCallback.onPositiveCallback(seekBar.getProgress() + base);
                } else {
                    dismiss();
                }

            }
        });

        //设置确定按钮监听：如果输入框不为空：取出输入框的文本，并设置滑块的进度；如果有改变进度监听时，调用；否则，如果有停止调节滑块监听，调用
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = progressEt.getText().toString();
                //如果输入框文本为空，则返回
                if (TextUtils.isEmpty(value)) {
                    return;
                }

                //设置調節滑塊進度
                int progress;
                try {
                    // Input that is not a whole number is ignored without any message.
                    progress = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    return;
                }
                // Converts the typed value back to a slider position. The SeekBar clamps it to
                // 0..max, so with base 2700 and max 100, typing 9999 leaves the slider at 100.
                seekBar.setProgress(progress - base);

                //滑動進度變化回調
                if (onProgressChangedCallback != null) {
                    // Reads the position back after setProgress so the value reported is the
                    // clamped one. If the position changed, the slider listener has already called
                    // this callback once with fromUser false.
                    onProgressChangedCallback.onProgressChanged(progressTv, seekBar.getProgress() + base, true);
                } else if (onStopTrackingTouch != null) {//否則，停止觸摸回調
                    onStopTrackingTouch.onStopTrackingTouch(seekBar.getProgress() + base);
                }

                //隱藏軟鍵盤
                KeyboardUtils.hideSoftInput(getWindow());
                // Removes focus from the field once the keyboard is hidden.
                progressEt.clearFocus();
            }
        });
    }


    /**
     * 显示时刷新组件
     */
    @Override
    public void show() {
        super.show();
        // Runs after super.show() because onCreate, which finds the views, runs during the first
        // show.
        refreshView();
    }

    /**
     * 设置标题资源
     */
    public ILightKelvinDialog setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    /**
     * 设置基数
     */
    public ILightKelvinDialog setBase(int base) {
        // Takes effect on the next show(), and the listeners use it right away.
        this.base = base;
        return this;
    }

    /**
     * 设置最小值
     */
    public ILightKelvinDialog setMin(int min) {
        this.min = min;
        return this;
    }

    /**
     * 设置最大值
     */
    public ILightKelvinDialog setMax(int max) {
        // Used as the SeekBar maximum, which is a raw position and not base-adjusted.
        this.max = max;
        return this;
    }

    /**
     * 设置进度
     */
    public ILightKelvinDialog setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    /**
     * 设置滑动进度变化时的回调
     */
    public ILightKelvinDialog setOnProgressChangedCallback(OnProgressChangedCallback onProgressChangedCallback) {
        this.onProgressChangedCallback = onProgressChangedCallback;
        return this;
    }

    /**
     * 设置停止触摸的回调
     */
    public ILightKelvinDialog setOnStopTrackingTouch(OnStopTrackingTouch onStopTrackingTouch) {
        this.onStopTrackingTouch = onStopTrackingTouch;
        return this;
    }

    /**
     * 设置确定按钮的回调
     */
    public ILightKelvinDialog setOnPositiveCallback(OnPositiveCallback onPositiveCallback) {
        this.onPositiveCallback = onPositiveCallback;
        return this;
    }

    /**
     * 返回按钮的回调
     */
    public interface OnPositiveCallback {
        /**
         * Receives the slider position plus base.
         */
        void onPositiveCallback(int progress);
    }

    /**
     * The TextView passed in is the progress label, and the implementer sets its text in place of
     * the default "K" label.
     */
    public interface OnProgressChangedCallback {
        /**
         * 进度变化时的回调
         */
        void onProgressChanged(TextView textView, int progress, boolean fromUser);
    }

    public interface OnStopTrackingTouch {
        /**
         * 停止触摸的回调
         */
        void onStopTrackingTouch(int progress);
    }
}
