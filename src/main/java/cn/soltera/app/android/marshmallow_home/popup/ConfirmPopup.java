/*
 * Inflates a layout into a focusable, wrap-content PopupWindow shown below an anchor view. Its
 * btn_confirm view dismisses the popup and then calls the optional listener, which the fluent
 * setter replaces.
 */
package cn.soltera.app.android.marshmallow_home.popup;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * 锚定在控件下方的确认气泡，布局中 id 为 btn_confirm 的控件为确认按钮
 */
public class ConfirmPopup {
    public final View anchor;
    public final View contentView;
    public final PopupWindow popupWindow;
    public View.OnClickListener confirmListener;

    public ConfirmPopup(@LayoutRes int layoutId, View anchor) {
        this.anchor = anchor;
        contentView = LayoutInflater.from(anchor.getContext()).inflate(layoutId, null);
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background is set together with outside touch so that a tap outside the
        // popup closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        contentView.findViewById(R.id.btn_confirm).setOnClickListener(this::onConfirmClick);
    }

    public ConfirmPopup setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public void show() {
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    private void onConfirmClick(View view) {
        // Dismissing first means the listener runs with the popup already gone; with a null
        // listener the click only closes it.
        dismiss();
        if (confirmListener != null) {
            confirmListener.onClick(view);
        }
    }
}
