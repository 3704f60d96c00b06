/*
 * Screen with one button that asks for confirmation in a dialog. On the positive choice it stores
 * the agreement as not accepted and then logs out through the application object.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

/**
 * 撤回对用户协议和隐私政策的同意
 */
public class RevokeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revoke);

        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.revoke_title);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        findViewById(R.id.btn_revoke).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_revoke) {
            confirmRevoke();
        }
    }

    public final void confirmRevoke() {
        // The positive action is a static method reference, so it uses no state of this activity
        // instance.
        new CommonDialog(this)
                .setTitle(getString(R.string.revoke_confirm_title))
                .setMessage(R.string.revoke_confirm_message)
                .setOnPositiveListener(RevokeActivity::revokeConsent)
                .show();
    }

    /**
     * 清除同意标记并退出登录，下次启动时重新询问
     */
    public static void revokeConsent() {
        // The flag is cleared before logout, so it is already stored by the time logout runs.
        AppStorage.saveAgreementAccepted(false);
        MyApplication.getInstance().logout(0);
    }
}
