/*
 * Shows a full-screen color picker that the user cannot dismiss by the back key or by tapping
 * outside. The picker's current color is mirrored into a hex text field and a color swatch. The
 * picker's observer keeps initialColor, the hex text and the swatch in step with each color
 * change, and forwards user-made changes to the Callback. The OK button works the other way: it
 * parses the hex text back into a color and pushes it into the picker. Setters only store values;
 * show() reapplies initialColor to the picker, and the cancel text hands the picker's color to
 * OnPositiveCallback or dismisses.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import cn.soltera.app.android.marshmallow_home.R;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.KeyboardUtils;

import java.util.Locale;

import top.defaults.colorpicker.ColorObserver;
import top.defaults.colorpicker.ColorPickerView;

/**
 * 颜色控制对话框
 */
public class ColorControlDialog extends Dialog {
    public static final String TAG = "ColorControlDialog";
    private ColorPickerView colorPickerView;
    private TextView cancelTv;//取消文本控件
    private EditText colorValueEt;//颜色值输入控件
    private View colorIndicatorTv;//颜色指示控件
    private Button okBtn;//确定按钮控件
    /**
     * ARGB value kept by setInitialColor and by the picker observer, and reapplied to the picker
     * in initView and on each show().
     */
    private int initialColor = 0xffffff00;//初始颜色
    private Callback callback;//回调
    private OnPositiveCallback onPositiveCallback;


    public ColorControlDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color_control);
        setCanceledOnTouchOutside(false);
        // Neither the back key nor an outside touch closes the dialog, so closing goes through the
        // cancel text handler or the caller.
        setCancelable(false);
        initView();
        initListener();
    }

    /**
     * 初始化组件,设置宽度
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
        // ADJUST_PAN pans the full-screen window so the focused hex field stays visible above the
        // soft keyboard.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        //状态栏设置为透明效果
        BarUtils.setStatusBarColor(dialogWindow, Color.TRANSPARENT);
        //设置状态栏字体颜色
        BarUtils.setStatusBarLightMode(dialogWindow, false);

        //初始化确定按钮控件
        okBtn = findViewById(R.id.btn_ok);

        //初始化取消文本控件
        cancelTv = findViewById(R.id.tv_cancel);

        //初始化颜色值输入框
        colorValueEt = findViewById(R.id.colorHex);

        //初始化颜色指示器
        colorIndicatorTv = findViewById(R.id.colorIndicator);

        //初始化颜色拾取器
        colorPickerView = findViewById(R.id.colorPickerView);
        //设置颜色值
        colorPickerView.setInitialColor(initialColor);

        // Drops focus from the hex field so it is not the focused view when the dialog opens.
        colorValueEt.clearFocus();
    }

    /**
     * Called from show() after super.show(), which on first display has already run onCreate, so
     * the picker exists here; this applies a color given to setInitialColor after creation.
     */
    private void refreshView() {
        //颜色拾取器设置颜色值
        colorPickerView.setInitialColor(initialColor);
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        //设置取消按钮监听
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //如果有确定回调，执行
                if (onPositiveCallback != null) {
                    // With a positive callback set, the dialog stays open and the callback gets
                    // the picker's current color; closing is then up to the callback.
                    onPositiveCallback.onPositiveCallback(colorPickerView.getColor());
                } else {//否则关闭对话框
                    dismiss();
                }

            }
        });

        //设置颜色监听，颜色渐变时，颜色指示器发生改变，颜色文本发生变化
        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
                Log.e(TAG, "color=" + colorHex(color) + ",fromUser=" + fromUser + ",shouldPropagate=" + shouldPropagate);
                // Keeping initialColor in step means the next show() restores the last color seen
                // rather than the one first passed in.
                initialColor = color;
                colorValueEt.setText(colorHex(color));
                colorIndicatorTv.setBackgroundColor(color);

                //如果有回调，执行
                if (callback != null && fromUser) {
                    // Only changes flagged fromUser reach the callback; others still update the
                    // hex text and swatch.
                    callback.onColorPicked(color, shouldPropagate);
                }
            }
        });


        //确认按钮监听：
        // 取出颜色文本框中的值来设置颜色
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String colorValue = colorValueEt.getText().toString();
                if (TextUtils.isEmpty(colorValue)) {
                    return;
                }
                int color;
                try {
                    // Parsed as a long so an eight-digit value with the top bit set, such as
                    // 80FF8800, fits before the cast keeps its low 32 bits; non-hex or too-long
                    // text ends the press with nothing changed.
                    color = (int) Long.parseLong(colorValue, 16);
                } catch (NumberFormatException e) {
                    return;
                }
                // setInitialColor forces full alpha, so both FF8800 and 80FF8800 become
                // 0xFFFF8800.
                setInitialColor(color);

                colorPickerView.setInitialColor(initialColor);

                colorIndicatorTv.setBackgroundColor(initialColor);
                if (callback != null) {
                    // Reports the picker's color after the update, flagged true because the value
                    // came from typed input.
                    callback.onColorPicked(colorPickerView.getColor(), true);
                }

                //隐藏软键盘
                KeyboardUtils.hideSoftInput(getWindow());
                colorValueEt.clearFocus();
            }
        });

    }

    @NonNull
    public ColorControlDialog setInitialColor(@ColorInt int initialColor) {
        // Alpha is always forced to 0xFF, so 0x123456 is stored as 0xFF123456; the value reaches
        // the picker at the next initView, refreshView or OK press.
        this.initialColor = initialColor | 0xff000000;
        return this;
    }


    /**
     * 设置回调
     */
    @NonNull
    public ColorControlDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }


    /**
     * 设置积极的监听器
     */
    @NonNull
    public ColorControlDialog setOnPositiveCallback(OnPositiveCallback onPositiveCallback) {
        this.onPositiveCallback = onPositiveCallback;
        return this;
    }

    @Override
    public void show() {
        super.show();
        // super.show() runs onCreate on first display, so the views exist before refreshView
        // touches the picker.
        refreshView();
    }

    /**
     * 颜色选取回调
     */
    public interface Callback {
        /**
         * Receives user-made picker changes with the picker's shouldPropagate flag, and colors
         * confirmed with OK with true.
         */
        void onColorPicked(@ColorInt int pickedColor, boolean fromUser);
    }

    /**
     * 确定回调
     */
    public interface OnPositiveCallback {
        void onPositiveCallback(@ColorInt int pickedColor);
    }


    /**
     * Formats only the RGB channels as six uppercase hex digits, dropping alpha; 0xFFFF8800 gives
     * FF8800, the same form the OK button parses back.
     */
    public static String colorHex(@ColorInt int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        String format = "%02X%02X%02X";
        return String.format(Locale.getDefault(), format, red, green, blue);

    }
}
