/*
 * BottomDialog subclass offering eight model strings plus a cancel button. A click on an option is
 * mapped by modelForId to its model string, which is handed to the listener before the dialog
 * closes. Cancel goes through dismiss, which an optional interceptor can veto, while a selection
 * calls super.dismiss and so bypasses the interceptor.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.R;

public class Aicb2spModelDialog extends BottomDialog {
    public ModelListener modelListener;
    public DismissInterceptor dismissInterceptor;

    public interface ModelListener {
        void onModelSelected(String model);
    }

    /**
     * Returning false keeps the dialog open on cancel; selections do not consult it.
     */
    public interface DismissInterceptor {

        boolean canDismiss();
    }

    public Aicb2spModelDialog(Context context) {
        super(context, R.style.CommonDialog);
        this.modelListener = null;
        this.dismissInterceptor = null;
    }

    public Aicb2spModelDialog setModelListener(ModelListener listener) {
        this.modelListener = listener;
        return this;
    }

    @Override // android.app.Dialog
    public void dismiss() {
        // With no interceptor set, dismiss always proceeds.
        DismissInterceptor interceptor = this.dismissInterceptor;
        if (interceptor != null && !interceptor.canDismiss()) {
            return;
        }
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_aicb2sp_model);
        setupWindow();
        bindClickListeners();
    }

    public final void bindClickListeners() {
        int[] views = {R.id.btn_cancel, R.id.layout_aicb2sp_1p, R.id.layout_aicb2slp_1p, R.id.layout_aicb2sp_2p, R.id.layout_aicb2slp_2p, R.id.layout_aicb2sp_3p, R.id.layout_aicb2slp_3p, R.id.layout_aicb2sp_4p, R.id.layout_aicb2slp_4p};
        for (int id : views) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_cancel) {
            dismiss();
            return;
        }
        String model = modelForId(view.getId());
        // A selection takes effect only when a listener is set; without one the tap does nothing
        // and the dialog stays open.
        if (model != null && this.modelListener != null) {
            this.modelListener.onModelSelected(model);
            super.dismiss();
        }
    }

    public final String modelForId(int id) {
        // Returns null for any id outside the eight option layouts, including the cancel button.
        return id == R.id.layout_aicb2sp_1p ? "AICB2SP-1P" : id == R.id.layout_aicb2slp_1p ? "AICB2SLP-1P" : id == R.id.layout_aicb2sp_2p ? "AICB2SP-2P" : id == R.id.layout_aicb2slp_2p ? "AICB2SLP-2P" : id == R.id.layout_aicb2sp_3p ? "AICB2SP-3P" : id == R.id.layout_aicb2slp_3p ? "AICB2SLP-3P" : id == R.id.layout_aicb2sp_4p ? "AICB2SP-4P" : id == R.id.layout_aicb2slp_4p ? "AICB2SLP-4P" : null;
    }
}
