/*
 * Centered, non-cancellable dialog showing the progress of a batch. setData stores the total,
 * fail, success and progress counts, and refreshView copies them into the seek bar and text views.
 * It falls back to default strings when no title or message is set. The views are found in
 * initWindow during onCreate, so refreshView only works after that. show refreshes again, so
 * counts set before a later show are displayed. The positive button calls the listener or, if
 * there is none, dismisses the dialog.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;

public class ProgressDialog extends Dialog {
    /**
     * When null, the positive button simply dismisses the dialog.
     */
    public PositiveListener listener;
    public String title;
    public String message;
    public String positiveText;
    public int total;
    public int success;
    public int fail;
    public int progress;

    //================component=============
    public Button positiveButton;
    public TextView titleView;
    public TextView messageView;
    public SeekBar seekBar;
    public TextView totalView;
    public TextView successView;
    public TextView failView;

    public ProgressDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    /**
     * The parameter order is total, fail, success, progress. Nothing is redrawn until refreshView
     * runs.
     */
    public ProgressDialog setData(int total,int fail,int success,int progress){
        this.total = total;
        this.fail = fail;
        this.success = success;
        this.progress = progress;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        setCanceledOnTouchOutside(false);
        // Outside touches and back are both disabled, so only the positive button can end the
        // dialog.
        setCancelable(false);
        //初始化dialog的位置
        initWindow();
        // Runs after initWindow has looked up the views it writes to.
        refreshView();
        //绑定相关的点击事件
        bindListeners();
    }

    @Override
    public void show() {
        super.show();
        // The first show also runs onCreate, so the view is refreshed twice; later shows pick up
        // newer setData values.
        refreshView();
    }

    /**
     * Besides sizing and positioning the window, it looks up every view that refreshView and
     * bindListeners use.
     */
    public final void initWindow() {
        Window window = getWindow();

        WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        attr.windowAnimations = R.style.bottom_pop_anim;
        attr.gravity = Gravity.CENTER;
        window.setAttributes(attr);
        positiveButton = findViewById(R.id.positive);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        seekBar = findViewById(R.id.seekBar);
        successView = findViewById(R.id.tv_success);
        totalView = findViewById(R.id.tv_total);
        failView = findViewById(R.id.tv_fail);
    }

    public final void bindListeners() {
        //正按钮
        positiveButton.setOnClickListener(this::onPositiveClick);

    }

    private void onPositiveClick(View v) {
        if (null != listener) {
            listener.onPositive();
        } else {
            dismiss();
        }
    }

    public final void refreshView() {

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }else{
            titleView.setText(R.string.progress);
        }

        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }else{
            messageView.setText(R.string.download_tips);
        }

        // positiveText has no fallback, so the layout's own button text stays when it is empty.
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }
        // The bar's max is the total. Example: total 20 and progress 5 fill a quarter of the bar.
        seekBar.setMax(total);
        seekBar.setProgress(progress);

        //分别设置文本
        totalView.setText(String.valueOf(total));
        successView.setText(String.valueOf(success));
        failView.setText(String.valueOf(fail));
        StringBuilder stringBuilder;
        stringBuilder = new StringBuilder();
        stringBuilder.append("refreshView: total=");
        stringBuilder.append(total);
        stringBuilder.append(", success=");
        stringBuilder.append(success);
        stringBuilder.append(", fail=");
        stringBuilder.append(fail);
        stringBuilder.append(",progress=");
        stringBuilder.append(progress);
    }


    public interface PositiveListener {
        void onPositive();
    }
}
