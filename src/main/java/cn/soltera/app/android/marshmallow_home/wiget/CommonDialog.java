/*
 * Wraps a Dialog that shows an icon, a title, a message and up to three buttons, with fluent
 * setters that return the subclass type T. The constructor inflates the layout, wires all three
 * buttons to onClick and records the layout's initial positive and negative texts. Callers chain
 * setters and then call show. A click first dismisses the dialog, then calls the matching
 * single-purpose listener, then the combined OnClickListener; the neutral button reaches only its
 * own listener. The back key can cancel the dialog, but touching outside cannot.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * <pre>
 * 常用的确认对话框：标题、消息、确定/取消（/中立）按钮。
 * 所有设置方法都返回自身，以便链式调用；内部持有一个 Dialog。
 * T 是子类自身的类型（如 DelayDialog），使子类在链式调用中保持自身类型。
 * </pre>
 */
@SuppressWarnings("unchecked")
public class CommonDialog<T extends CommonDialog<T>> implements View.OnClickListener {

    public final Context context;
    public final Dialog dialog;
    public ImageView iconView;
    public TextView titleView;
    public TextView messageView;
    public Button negativeButton;
    public Button positiveButton;
    public Button neutralButton;
    public CharSequence positiveText;
    public CharSequence negativeText;

    public OnPositiveListener positiveListener;
    public OnNegativeListener negativeListener;
    public OnNeutralListener neutralListener;
    public OnClickListener clickListener;

    public CommonDialog(Context context) {
        this.context = context;
        this.dialog = new Dialog(context, R.style.CommonDialog);
        // Inflated without a parent, so layout params on the layout's root element are ignored.
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        dialog.setContentView(root);
        iconView = root.findViewById(R.id.iv_dialog_icon);
        titleView = root.findViewById(R.id.tv_dialog_title);
        messageView = root.findViewById(R.id.tv_dialog_message);
        negativeButton = root.findViewById(R.id.btn_dialog_negative);
        positiveButton = root.findViewById(R.id.btn_dialog_positive);
        neutralButton = root.findViewById(R.id.btn_dialog_neutral);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        // Recorded now so that getPositiveText and getNegativeText return the layout's default
        // labels until a setter replaces them, even if the button later shows other text.
        positiveText = positiveButton.getText();
        negativeText = negativeButton.getText();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
    }

    public Context getContext() {
        return context;
    }

    public T setTitle(String title) {
        titleView.setText(title);
        // A null or empty title hides the view so that it takes no space.
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        // The unchecked cast holds as long as each subclass passes itself as T, as in class X
        // extends CommonDialog<X>.
        return (T) this;
    }

    public T setTitle(int titleRes) {
        // Resolves the resource and reuses the String overload, so hiding on an empty title
        // applies here too.
        return setTitle(context.getString(titleRes));
    }

    public T setIcon(int iconRes) {
        iconView.setImageResource(iconRes);
        iconView.setVisibility(View.VISIBLE);
        return (T) this;
    }

    public T setMessage(CharSequence message) {
        messageView.setText(message);
        // Only Spanned text gets link handling; a plain String keeps the default movement method.
        if (message instanceof Spanned) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance()); // its links answer a tap
        }
        return (T) this;
    }

    public T setMessage(int messageRes) {
        // getText keeps the resource's styling, so a styled resource reaches setMessage as Spanned
        // and its links become tappable.
        return setMessage(context.getText(messageRes));
    }

    public T setMessagePadding(int padding) {
        messageView.setPadding(padding, padding, padding, padding);
        return (T) this;
    }

    public T setPositiveText(String text) {
        positiveText = text;
        positiveButton.setText(text);
        return (T) this;
    }

    public T setPositiveText(int textRes) {
        return setPositiveText(context.getString(textRes));
    }

    /**
     * @return 设定的确定按钮文字（按钮上可能暂时显示别的文字，如倒计时）
     */
    public CharSequence getPositiveText() {
        return positiveText;
    }

    public T setNegativeText(String text) {
        negativeText = text;
        negativeButton.setText(text);
        return (T) this;
    }

    public T setNegativeText(int textRes) {
        return setNegativeText(context.getString(textRes));
    }

    /**
     * @return 设定的取消按钮文字（按钮上可能暂时显示别的文字，如倒计时）
     */
    public CharSequence getNegativeText() {
        return negativeText;
    }

    public T setNeutralText(int textRes) {
        neutralButton.setText(textRes);
        neutralButton.setVisibility(View.VISIBLE);
        return (T) this;
    }

    /**
     * @param single true = 只显示确定按钮
     */
    public T setSingleButton(boolean single) {
        // Only the negative button is hidden; the neutral button keeps whatever visibility it
        // already has.
        negativeButton.setVisibility(single ? View.GONE : View.VISIBLE);
        return (T) this;
    }

    public T setCancelable(boolean cancelable) {
        // Controls only the back key; cancelling by a touch outside stays disabled as set in the
        // constructor.
        dialog.setCancelable(cancelable);
        return (T) this;
    }

    public T setOnPositiveListener(OnPositiveListener listener) {
        this.positiveListener = listener;
        return (T) this;
    }

    public T setOnNegativeListener(OnNegativeListener listener) {
        this.negativeListener = listener;
        return (T) this;
    }

    public T setNeutralListener(OnNeutralListener listener) {
        this.neutralListener = listener;
        return (T) this;
    }

    public T setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
        return (T) this;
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
        // Dismissing before the listeners run lets a listener show another dialog without that
        // dialog being closed right afterwards.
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

    /**
     * Offers one object that receives both positive and negative clicks, as an alternative to the
     * separate listeners, and is called after them.
     */
    public interface OnClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }
}
