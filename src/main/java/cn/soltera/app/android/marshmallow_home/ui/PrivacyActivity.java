/*
 * Account and legal settings screen: onCreate sets the layout, then the title, then points each of
 * six rows at onClick, which dispatches on the view id. Five rows open another activity, and the
 * delete row opens a confirmation dialog whose positive action calls AccountApi.deleteAccount.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import cn.soltera.app.android.marshmallow_home.account.AccountApi;

public class PrivacyActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.privacy_title);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        // Each row routes to this activity's onClick; a row left out here would never reach its
        // branch below.
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.tv_privacy).setOnClickListener(this);
        findViewById(R.id.tv_feedback).setOnClickListener(this);
        findViewById(R.id.tv_password).setOnClickListener(this);
        findViewById(R.id.tv_revoke).setOnClickListener(this);
        findViewById(R.id.tv_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        final int id = v.getId();
        if (id == R.id.tv_agreement) {
            // Agreement and privacy share AgreementActivity and are told apart only by the target
            // extra.
            openAgreement("agreement");
        } else if (id == R.id.tv_privacy) {
            openAgreement("privacy");
        } else if (id == R.id.tv_feedback) {
            openFeedback();
        } else if (id == R.id.tv_password) {
            openPasswordChange();
        } else if (id == R.id.tv_revoke) {
            openRevoke();
        } else if (id == R.id.tv_delete) {
            confirmDeleteAccount();
        }

    }

    public final void openAgreement(String target) {
        Intent intent = new Intent(this, AgreementActivity.class);
        intent.putExtra("target", target);
        startActivity(intent);
    }

    public final void openFeedback() {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public final void openPasswordChange() {
        startActivity(new Intent(this, ModifyPasswordActivity.class));
    }

    public final void openRevoke() {
        startActivity(new Intent(this, RevokeActivity.class));
    }

    public final void confirmDeleteAccount() {
        // The positive button goes straight to AccountApi.deleteAccount; this screen does no
        // further handling of the outcome.
        new CommonDialog(this)
                .setTitle(getString(R.string.privacy_delete_title))
                .setMessage(R.string.privacy_delete_message)
                .setOnPositiveListener(AccountApi::deleteAccount)
                .show();
    }
}
