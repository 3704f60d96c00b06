/*
 * Serves as a base dialog that pins its window to the bottom of the screen at full width each time
 * the dialog starts. The constructor keeps the context and, when that context is a BaseActivity,
 * also keeps the activity; the toast helpers show their long toasts through that activity.
 * Subclasses override initViews and onClick for their own views.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;

/**
 * <pre>
 * 从屏幕底部弹出、占满宽度的对话框的基类
 * </pre>
 */
public class BottomDialog extends Dialog implements View.OnClickListener {

    public Context context;
    public BaseActivity activity;

    public BottomDialog(Context context) {
        this(context, R.style.CommonDialog);
    }

    public BottomDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, after a subclass has set its content in onCreate, so the layout
        // settings apply to the final content view.
        setupWindow();
    }

    /**
     * 窗口贴底、宽度占满（在子类 setContentView 之后）
     */
    public void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 子类在此查找并初始化控件
     */
    public void initViews() {
    }

    @Override
    public void onClick(View v) {
    }

    public void showToast(CharSequence text) {
        activity.showLongToast(text);
    }

    public void showToastRes(int resId) {
        activity.showLongToast(resId);
    }
}
