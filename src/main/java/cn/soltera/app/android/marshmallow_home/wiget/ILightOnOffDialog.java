/*
 * Shows a full-screen dialog with one toggle image whose state sets the image, the label and the
 * background color. Callers set the state, the title and the callback through chained setters
 * before show(), which is where refreshView copies them into the views. A tap on the image flips
 * the shared onOff flag, redraws, then passes the new value to the callback. The back label only
 * dismisses.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;

public class ILightOnOffDialog extends Dialog {

    public static final String TAG = "ILightOnOffDialog";

    private Callback callback;
    /**
     * Current toggle state: set by setOnOff before show() and flipped on each tap of the image.
     */
    private boolean onOff;
    /**
     * String resource for the title bar, passed to setText in refreshView, so it should hold a
     * real string resource before show() runs.
     */
    private int titleRes;

    private ImageView onOffIv;
    private TextView  onOffTv;
    private TextView backTv;
    private View root;

    public ILightOnOffDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ilight_onoff);
        setCanceledOnTouchOutside(false);
        // With the back key and outside touches both disabled, the back label is the exit wired
        // here.
        setCancelable(false);
        initView();
        initListener();
    }

    private void initView() {
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window
                .getAttributes();
        // Both set to MATCH_PARENT so the window fills the screen instead of keeping the dialog
        // theme's size.
        windowParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);

        onOffIv = findViewById(R.id.iv_on_off);
        onOffTv = findViewById(R.id.tv_on_off);
        backTv = findViewById(R.id.tv_title_bar_back);
        root = findViewById(R.id.root);
    }

    private void refreshView() {
        // Looked up on every refresh instead of being kept in a field by initView.
        TextView titleTv = findViewById(R.id.tv_title_bar_title);
        titleTv.setText(titleRes);

        if (onOff) {
            onOffIv.setImageResource(R.mipmap.ilight_onoff_on);
            onOffTv.setText(R.string.ILight_on);
            root.setBackgroundColor(Color.parseColor("#FFF9B032"));
        }
        else {
            onOffIv.setImageResource(R.mipmap.ilight_onoff_off);
            onOffTv.setText(R.string.ILight_off);
            root.setBackgroundColor(Color.parseColor("#FF585858"));
        }
    }

    private void initListener() {
        onOffIv.setOnClickListener(view -> {
            // Flip, then redraw, then notify, so the callback gets the state now on screen.
            setOnOff(!onOff);
            refreshView();
            if (callback != null) {
                callback.onOffChanged(onOff);
            }
        });

        backTv.setOnClickListener(view -> {
            dismiss();
        });
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, and the views are only looked up there, so
        // refreshView must come after it.
        super.show();
        refreshView();
    }

    /**
     * Returns this so calls chain. Called after show(), it changes the field but not the views
     * until the next tap or show().
     */
    public ILightOnOffDialog setOnOff(boolean onOff) {
        this.onOff = onOff;
        return this;
    }

    public ILightOnOffDialog setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public ILightOnOffDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public interface Callback {
        void onOffChanged(boolean onOff);
    }

}
