/*
 * A small floating dialog with a SeekBar and a percentage label for setting a volume in the range
 * 0.0 to 1.0. On show, updatePosition syncs the bar and label to the stored volume and places the
 * window just below the anchor view, or above it when there is too little room below. User drags
 * go through updateVolume, which clamps the value, updates the label and passes it to the listener
 * through a time-and-value throttle. Releasing the bar forces one final callback, so the value the
 * user stops on is always delivered.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.NumberUtils;

/**
 * 改变音量
 */
public class VolumeDialog extends Dialog {
    private TextView volumeText;
    private SeekBar seekBar;
    private View anchorView;
    private boolean enabled = true;
    private VolumeChangeListener volumeListener;
    /**
     * Current volume as a fraction from 0 to 1, converted to a 0 to 100 progress in
     * updatePosition.
     */
    private double volume = 0;
    /**
     * Last delivered value and time for each callback type; only slot 0 is used, by the volume
     * callback.
     */
    private final Number[] lastValues = new Number[3];
    private final long[] lastTimes = new long[3];

    public VolumeDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_volume);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        initViews();
        initSeekBar();
    }

    @Override
    public void show() {
        // super.show() runs onCreate the first time, so the views exist before updatePosition uses
        // them.
        super.show();
        updatePosition();
    }

    private void initSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips programmatic changes, such as setProgress in updatePosition, so they do
                // not call back.
                if (fromUser && enabled) {
                    updateVolume(progress, false, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // force is true here, so the last position is reported even if a throttled call
                // came just before.
                updateVolume(seekBar.getProgress(), false, true);

            }
        });
    }

    private void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams winAttrs = window.getAttributes();
        winAttrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
        winAttrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(winAttrs);
        window.setDimAmount(0.3f);
        // TOP | LEFT makes the x and y set in updatePosition offsets from the top-left corner.
        window.setGravity(Gravity.TOP | Gravity.LEFT);

        volumeText = findViewById(R.id.tv_volume);
        seekBar = findViewById(R.id.sb_volume);
    }

    public void updatePosition() {
        int progress = NumberUtils.toPercent(volume);
        seekBar.setProgress(progress);
        volumeText.setText(progress + "%");
        if (anchorView != null) {
            //region 计算弹窗的显示位置
            int[] anchorLoc = new int[2];
            anchorView.getLocationOnScreen(anchorLoc);
            // 锚点的高度
            int anchorHeight = SizeUtils.getMeasuredHeight(anchorView);

            // View左上角的坐标
            int left = anchorLoc[0];
            int top = anchorLoc[1] ;

            // 锚点距离底部
            int bottom = ScreenUtils.getScreenHeight() - anchorHeight - top;

            // 计算弹窗的位置
            Window window = getWindow();
            WindowManager.LayoutParams winAttrs = window.getAttributes();
            int windowHeight = SizeUtils.getMeasuredHeight(findViewById(R.id.root));
            int statusBarHeight = BarUtils.getStatusBarHeight();

            // 在底部显示
            int animResId;
            // With 320 below and a 400 dialog, 320 is not greater than 400, so the dialog goes
            // above; with a status bar of 60, y = 1500 - 60 - 400 = 1040.
            if (bottom > windowHeight) {
                // 弹窗在底部，x和y表示，window的左上角的坐标
                winAttrs.y = top - statusBarHeight + anchorHeight;
                animResId = R.style.dropdown_anim;
            } else {
                // 在View的顶部显示
                winAttrs.y = top - statusBarHeight - windowHeight;
                animResId = R.style.pop_anim;
            }
            winAttrs.x = left;
            window.setAttributes(winAttrs);
            window.setWindowAnimations(animResId);
            //endregion
        }
    }


    public VolumeDialog setAnchorView(View view) {
        this.anchorView = view;
        return this;
    }


    //region 音量改变

    /**
     * 音量改变的回调接口
     */
    public interface VolumeChangeListener {
        void onVolumeChanged(double volume);
    }

    public VolumeDialog setVolumeListener(VolumeChangeListener l) {
        this.volumeListener = l;
        return this;
    }

    public VolumeDialog setVolume(double volume) {
        this.volume = volume;
        return this;
    }

    //endregion

    private boolean isCallbackThrottled(int type, Number value, boolean force) {
        long now = System.currentTimeMillis();
        // A call is dropped when it is not forced, something was already delivered, and either
        // less than 500 ms has passed or the value equals the last one. The first call always
        // passes. A dropped call does not record its time, so the 500 ms window is counted from
        // the last delivered call.
        boolean throttled = !force && lastValues[type] != null && (now - lastTimes[type] < 500 || value.doubleValue() == lastValues[type].doubleValue());
        if (!throttled) {
            lastTimes[type] = now;
            lastValues[type] = value;
        }
        return throttled;
    }

    private void updateVolume(int volume, boolean fromLabel, boolean force) {
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }
        double volumeValue = volume / 100.0;
        // The label is updated before the throttle check, so it follows the finger even when the
        // callback is skipped.
        volumeText.setText(volume + "%");
        if (isCallbackThrottled(0, volumeValue, force)) {
            return;
        }
        // The stored volume changes only when the callback fires, so a throttled value is not
        // kept.
        this.volume = volumeValue;

        if (volumeListener != null) {
            volumeListener.onVolumeChanged(volumeValue);
        }
    }

}
