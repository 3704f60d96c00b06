/*
 * Full-screen dialog for choosing a device model to add, or for backing out. onCreate inflates the
 * layout, blocks cancelling by outside touch or the back key, sizes the window and wires clicks. A
 * model tap goes through confirm to the select listener, the title-bar back control goes through
 * cancelSelection to the cancel listener, and both paths then dismiss the dialog.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;

public class AddDeviceMoreDialog extends Dialog implements View.OnClickListener {
    public CancelListener cancelListener;
    public SelectListener selectListener;

    public interface CancelListener {
        void onCancel();
    }

    public interface SelectListener {
        void onSelect(String model);
    }

    public AddDeviceMoreDialog(Context context) {
        super(context, R.style.CommonDialog);
        this.selectListener = null;
        this.cancelListener = null;
    }

    public AddDeviceMoreDialog setSelectListener(SelectListener listener) {
        this.selectListener = listener;
        return this;
    }

    @Override
    // android.app.Dialog
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_devices_more);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setupWindow();
        bindClickListeners();
    }

    public final void setupWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // -1 is MATCH_PARENT for both sizes, so the dialog fills the screen; status-bar colour 0
        // makes that bar transparent.
        params.width = -1;
        params.height = -1;
        window.setAttributes(params);
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);
        ((TextView) findViewById(R.id.tv_title_bar_back)).setOnClickListener(view -> onBackClick(view));
        ((TextView) findViewById(R.id.tv_title_bar_title)).setText(R.string.add_devices);
    }

    private void onBackClick(View view) {
        cancelSelection();
    }

    public void bindClickListeners() {
        // setupWindow runs first, so the back view's lambda is replaced here by this dialog and
        // back taps arrive through onClick; both handlers end in cancelSelection.
        int[] ids = {R.id.cl_ig102, R.id.tv_title_bar_back};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_title_bar_back) {
            cancelSelection();
        } else if (id == R.id.cl_ig102) {
            // The model string is passed unchanged to the select listener.
            confirm("IG1-02");
        }
    }

    /**
     * Both listeners are optional, and the dialog is dismissed whether or not one is set.
     */
    public final void cancelSelection() {
        CancelListener cl = this.cancelListener;
        if (cl != null) {
            cl.onCancel();
        }
        dismiss();
    }

    public final void confirm(String model) {
        SelectListener l = this.selectListener;
        if (l != null) {
            l.onSelect(model);
        }
        dismiss();
    }
}
