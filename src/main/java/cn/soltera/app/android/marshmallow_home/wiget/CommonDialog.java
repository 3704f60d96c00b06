package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * <pre>
 * 常用的确认对话框：标题、消息、确定/取消（/中立）按钮。
 * 所有设置方法都返回自身，以便链式调用；内部持有一个 Dialog。
 * </pre>
 */
public class CommonDialog implements View.OnClickListener {

    public final Context context;
    public final Dialog dialog;
    public TextView titleView;
    public TextView messageView;
    public Button negativeButton;
    public Button positiveButton;
    public Button neutralButton;

    public OnPositiveListener positiveListener;
    public OnNegativeListener negativeListener;
    public OnNeutralListener neutralListener;
    public OnClickListener clickListener;

    public CommonDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(context, R.style.CommonDialog);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        dialog.setContentView(root);
        titleView = root.findViewById(R.id.tv_dialog_title);
        messageView = root.findViewById(R.id.tv_dialog_message);
        negativeButton = root.findViewById(R.id.btn_dialog_negative);
        positiveButton = root.findViewById(R.id.btn_dialog_positive);
        neutralButton = root.findViewById(R.id.btn_dialog_neutral);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
    }

    public Context getContext() {
        return context;
    }

    public CommonDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public CommonDialog setTitle(int titleRes) {
        return setTitle(context.getString(titleRes));
    }

    public CommonDialog setMessage(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    public CommonDialog setMessage(int messageRes) {
        return setMessage(context.getText(messageRes));
    }

    public CommonDialog setMessagePadding(int padding) {
        messageView.setPadding(padding, padding, padding, padding);
        return this;
    }

    public CommonDialog setPositiveText(String text) {
        positiveButton.setText(text);
        return this;
    }

    public CommonDialog setPositiveText(int textRes) {
        positiveButton.setText(textRes);
        return this;
    }

    public CharSequence getPositiveText() {
        return positiveButton.getText();
    }

    public CommonDialog setNegativeText(String text) {
        negativeButton.setText(text);
        return this;
    }

    public CommonDialog setNegativeText(int textRes) {
        negativeButton.setText(textRes);
        return this;
    }

    public CharSequence getNegativeText() {
        return negativeButton.getText();
    }

    public CommonDialog setNeutralText(int textRes) {
        neutralButton.setText(textRes);
        neutralButton.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * @param single true = 只显示确定按钮
     */
    public CommonDialog setSingleButton(boolean single) {
        negativeButton.setVisibility(single ? View.GONE : View.VISIBLE);
        return this;
    }

    public CommonDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public CommonDialog setOnPositiveListener(OnPositiveListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public CommonDialog setOnNegativeListener(OnNegativeListener listener) {
        this.negativeListener = listener;
        return this;
    }

    public CommonDialog setNeutralListener(OnNeutralListener listener) {
        this.neutralListener = listener;
        return this;
    }

    public CommonDialog setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
        return this;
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
        dismiss();
        if (v == positiveButton) {
            if (positiveListener != null) {
                positiveListener.onPositive();
            }
            if (clickListener != null) {
                clickListener.onPositiveClick();
            }
        } else if (v == negativeButton) {
            if (negativeListener != null) {
                negativeListener.onNegative();
            }
            if (clickListener != null) {
                clickListener.onNegativeClick();
            }
        } else if (v == neutralButton) {
            if (neutralListener != null) {
                neutralListener.onNeutral();
            }
        }
    }

    /*********** 内部接口 ************/

    public interface OnPositiveListener {
        void onPositive();
    }

    public interface OnNegativeListener {
        void onNegative();
    }

    public interface OnNeutralListener {
        void onNeutral();
    }

    public interface OnClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }
}
