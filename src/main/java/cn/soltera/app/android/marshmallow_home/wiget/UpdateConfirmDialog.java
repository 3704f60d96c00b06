/*
 * Confirmation dialog for an update that shows a message, a version text and a formatted byte
 * size, with positive and negative buttons. Callers set the values through chained setters before
 * show; onCreate binds the views, fills them and attaches click handlers, and each show fills them
 * again from the fields. The ConfirmListener, when set, gets both button presses and decides
 * whether to close; setHideCancel leaves only the positive button.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.ByteFormatter;

public class UpdateConfirmDialog extends Dialog {
    /**
     * Raw byte count, formatted by ByteFormatter with 0 as the second argument when shown.
     */
    public long size;
    public Button negativeButton;
    public Button positiveButton;
    public TextView messageView;
    public TextView versionView;
    public TextView sizeView;
    public String message;
    public String version;
    public View columnLine;
    /**
     * When true, the negative button and the divider next to it are hidden.
     */
    public boolean hideCancel = false;
    public ConfirmListener listener;

    public UpdateConfirmDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    public UpdateConfirmDialog setHideCancel(boolean hideCancel) {
        this.hideCancel = hideCancel;
        return this;
    }

    public UpdateConfirmDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpdateConfirmDialog setListener(ConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    public UpdateConfirmDialog setSize(long size) {
        this.size = size;
        return this;
    }

    public UpdateConfirmDialog setVersion(String version) {
        this.version = version;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_update_confirm);
        //禁止点击外部取消对话框
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        // Views must be bound before refresh and the click bindings touch them.
        initViews();
        refresh();
        bindClickListeners();
    }

    public final void bindClickListeners() {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set the dialog does not dismiss itself; the listener is expected
                // to handle that.
                if (listener != null) {
                    listener.onPositive();
                } else {
                    dismiss();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNegative();
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Refreshes on every show, so setter values changed between shows appear when the dialog
        // is shown again.
        refresh();
    }

    public final void initViews() {
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Full width, height fitted to the content, centred, with a bottom pop animation.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.windowAnimations = R.style.bottom_pop_anim;  //设置窗口弹出动画
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;  //设置虚拟键盘显示方式
        window.setAttributes(layoutParams);

        negativeButton = findViewById(R.id.negative);
        positiveButton = findViewById(R.id.positive);
        messageView = findViewById(R.id.message);
        versionView = findViewById(R.id.tv_version);
        sizeView = findViewById(R.id.tv_size);
        columnLine = findViewById(R.id.column_line);
    }

    public final void refresh() {
        versionView.setText(version);
        sizeView.setText(ByteFormatter.formatSize(size, 0));
        messageView.setText(message);

        // The divider is toggled together with the negative button so no divider is left beside a
        // lone positive button.
        if (hideCancel) {
            columnLine.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            columnLine.setVisibility(View.VISIBLE);
        }
    }

    public interface ConfirmListener {
        void onPositive();

        void onNegative();
    }
}
