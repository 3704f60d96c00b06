/*
 * Wraps an Android Dialog around a layout chosen by the caller and offers id-based helpers to
 * fill, read and adjust its views; each helper skips ids the layout lacks. Clicks on views
 * registered through setClickViews, including tv_ok from the start, all go to onClick, which asks
 * viewClickListener and dismisses only when it returns true. A tv_cancel view, if present,
 * dismisses and then calls cancelCallback. setOnCancelCallback also sends the Dialog's own cancel
 * (back key, touch outside) to the same callback. Setters return this so calls can be chained
 * before show.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * <pre>
 * 通用的配置对话框：内容是调用者给的布局，提供按 id 读写控件的方法；
 * 登记过的控件（以及布局里的 tv_ok）被点击时交给监听器，监听器返回 true 时关闭对话框；
 * 布局里的 tv_cancel 关闭对话框。
 * </pre>
 */
public class ConfigDialog implements View.OnClickListener {

    public final Context context;
    public final Dialog dialog;
    public final View rootView;

    /**
     * Asked on every click of a registered view; while it is null those clicks, tv_ok included, do
     * nothing and the dialog stays open.
     */
    public OnViewClickListener viewClickListener;
    public OnCancelCallback cancelCallback;

    public ConfigDialog(Context context, int layoutRes) {
        this.context = context;
        this.dialog = new Dialog(context, R.style.CommonDialog);
        // Inflated without a parent, so the layout root's own layout params are not applied; the
        // window size is set separately through setFullHeight.
        this.rootView = LayoutInflater.from(context).inflate(layoutRes, null);
        dialog.setContentView(rootView);
        setClickViews(R.id.tv_ok);
        // Dialog.dismiss does not fire the Dialog's OnCancelListener, so the cancel button calls
        // cancelCallback itself after closing.
        View cancel = rootView.findViewById(R.id.tv_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(v -> {
                dismiss();
                if (cancelCallback != null) {
                    cancelCallback.onCancel();
                }
            });
        }
    }

    public Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        return (V) rootView.findViewById(id);
    }

    public ConfigDialog setTitle(String title) {
        TextView tv = rootView.findViewById(R.id.tv_title);
        if (tv != null) {
            tv.setText(title);
        }
        return this;
    }

    /**
     * 登记可点击的控件，点击后交给 {@link #setOnViewClickListener} 设置的监听器
     */
    public ConfigDialog setClickViews(int... ids) {
        for (int id : ids) {
            View v = rootView.findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        return this;
    }

    public ConfigDialog setOnViewClickListener(OnViewClickListener listener) {
        this.viewClickListener = listener;
        return this;
    }

    public ConfigDialog setOnCancelCallback(OnCancelCallback callback) {
        this.cancelCallback = callback;
        // Only the Dialog's own cancel is hooked here; a later call replaces both the field and
        // this listener.
        dialog.setOnCancelListener(d -> callback.onCancel());
        return this;
    }

    public ConfigDialog setText(int id, Object text) {
        TextView tv = rootView.findViewById(id);
        if (tv != null) {
            // A null text is passed on as null rather than as the string "null"; any other object
            // shows its toString.
            tv.setText(text == null ? null : text.toString());
        }
        return this;
    }

    public String getViewText(int id) {
        TextView tv = rootView.findViewById(id);
        // Returns null when the layout has no view with this id, otherwise the current text, which
        // may be empty.
        return tv == null ? null : tv.getText().toString();
    }

    public ConfigDialog setCheckText(int id, int textRes) {
        // The view at this id must be a CompoundButton, otherwise this assignment throws
        // ClassCastException.
        CompoundButton cb = rootView.findViewById(id);
        if (cb != null) {
            cb.setText(textRes);
        }
        return this;
    }

    public ConfigDialog setConfirmText(int textRes) {
        TextView tv = rootView.findViewById(R.id.tv_ok);
        if (tv != null) {
            tv.setText(textRes);
        }
        return this;
    }

    public void setVisibility(int id, int visibility) {
        View v = rootView.findViewById(id);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    public void setEnabled(int id, boolean enabled) {
        View v = rootView.findViewById(id);
        if (v != null) {
            v.setEnabled(enabled);
        }
    }

    public void setEditable(int id, boolean editable) {
        View v = rootView.findViewById(id);
        if (v != null) {
            // Enabled and both focus flags move together, so a field that is not editable can take
            // neither input nor focus, and making it editable restores all three.
            v.setEnabled(editable);
            v.setFocusable(editable);
            v.setFocusableInTouchMode(editable);
        }
    }

    public void setViewClickable(int id, boolean clickable) {
        View v = rootView.findViewById(id);
        if (v != null) {
            v.setClickable(clickable);
        }
    }

    /**
     * 把一个值存到控件的 tag 里（与显示的文字分开）
     */
    public ConfigDialog setValue(int id, Object value) {
        View v = rootView.findViewById(id);
        if (v != null) {
            // The tag replaces any tag already on the view; getValue reads it back and gives null
            // for an unknown id or a view never given a value.
            v.setTag(value);
        }
        return this;
    }

    public Object getValue(int id) {
        View v = rootView.findViewById(id);
        return v == null ? null : v.getTag();
    }

    public ConfigDialog setFullHeight(boolean full) {
        Window window = dialog.getWindow();
        if (window != null) {
            // Width always fills the window; height fills it only when full is true and otherwise
            // wraps the content.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    full ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    public ConfigDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ConfigDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * 子类在此按数据刷新控件
     */
    public void updateViews() {
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void onClick(View v) {
        // A false result keeps the dialog open, leaving the closing to the listener or to a later
        // click.
        if (viewClickListener != null && viewClickListener.onViewClick(v)) {
            dismiss();
        }
    }

    /*********** 内部接口 ************/

    public interface OnViewClickListener {
        /**
         * @return true = 关闭对话框
         */
        boolean onViewClick(View v);
    }

    public interface OnCancelCallback {
        void onCancel();
    }
}
