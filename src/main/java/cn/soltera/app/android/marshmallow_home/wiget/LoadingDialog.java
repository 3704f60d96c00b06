/*
 * Shows the dialog_loading layout in the LoadingDialog style; neither the back key nor a touch
 * outside closes it, so the code that showed it must dismiss it.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * <pre>
 * 加载中的转圈对话框，不可取消
 * </pre>
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
