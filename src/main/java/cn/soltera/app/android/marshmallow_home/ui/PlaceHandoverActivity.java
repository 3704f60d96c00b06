/*
 * Submits a handover request for the place named by the placeKey and placeName extras, for an
 * account the user enters. First the user enters a phone number or email, passes a human
 * verification dialog, and requests a code with request code 2; then the account and code are
 * submitted with request code 1. Success responses are parsed into BaseBean: a sent code starts a
 * 60-second countdown on the code button, and a completed handover shows a dialog that closes the
 * screen. onCreate must call initData before initTitleBarViews, which formats placeName into the
 * place label, and initTitleBarViews before bindClickListeners, which uses the buttons it finds.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.KeyboardUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.HumanVerificationDialog;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class PlaceHandoverActivity extends BaseActivity {

    public ClearEditText accountEditText;
    public TextView placeTextView;
    public EditText codeEditText;
    public Button codeButton;
    public Button submitButton;
    public String placeKey;
    public String placeName;
    public CountDownTimer countDownTimer;
    public HumanVerificationDialog verificationDialog;
    /**
     * True when the place from the extras is the one LoginUtils reports as current;
     * onHandoverSuccess then calls LoginUtils.switchPlace(null).
     */
    public boolean currentPlace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_handover);
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed and the timer stopped before destruction, so no later tick
        // writes to codeButton.
        if (verificationDialog != null) {
            verificationDialog.dismiss();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void initData() {
        super.initData();
        placeKey = getIntent().getStringExtra("placeKey");
        placeName = getIntent().getStringExtra("placeName");
        currentPlace = LoginUtils.isCurrentPlace(placeKey);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.place_handover_title);
        accountEditText = findViewById(R.id.et_account);
        codeEditText = findViewById(R.id.et_code);
        codeButton = findViewById(R.id.btn_code);
        submitButton = findViewById(R.id.btn_submit);
        placeTextView = findViewById(R.id.tv_place);
        placeTextView.setText(getString(R.string.place_handover_place, placeName));
        // Created once per activity and reused for every send; its listener is replaced on each
        // sendVerificationCode call.
        verificationDialog = new HumanVerificationDialog(this, 6);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        codeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    private void closeActivity() {
        finish();
    }

    public final void startCountdown() {
        // Cancels any running timer first, so two timers never write to the same button.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Runs for 60 seconds in one-second ticks; a tick with 42500 ms left shows 42, because the
        // division truncates.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Skips UI updates once the activity is finishing.
                if (!isFinishing()) {
                    codeButton.setText(getString(R.string.format_countdown_second, millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                if (!isFinishing()) {
                    codeButton.setText(R.string.place_handover_send_code);
                    codeButton.setEnabled(true);
                }
            }

        }.start();
        // The button is disabled right after the timer starts, and only onFinish enables it again.
        codeButton.setEnabled(false);
    }

    public final void sendVerificationCode() {
        String account = accountEditText.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showLongToast(R.string.place_handover_account_null);
            accountEditText.requestFocus();
        } else if (RegexUtils.isMobileExact(account) || RegexUtils.isEmail(account)) {
            Map<String, String> params = new HashMap<>();
            params.put("account", account);
            params.put("envKey", placeKey);
            // Each call builds a new params map, which the lambda captures. requestCodeWithImage
            // adds imageCode to that map, so the request is sent only after verification succeeds.
            verificationDialog.setOnVerifiedListener(imageCode -> requestCodeWithImage(params, imageCode)).show();
        } else {
            showLongToast(R.string.place_handover_account_invalid);
            accountEditText.requestFocus();
        }
    }

    private void requestCodeWithImage(Map<String, String> params, String imageCode) {
        params.put("imageCode", imageCode);
        HttpRequest request = new HttpRequest(this);
        // Request code 2 marks this as the code request in onHttpSuccess and onHttpFailure; no
        // loading dialog is shown for it.
        request.post(ServerUrls.getSendApplyCodeUrl(), params, 2);
    }

    public final void submitHandover() {
        String account = accountEditText.getText().toString();
        String code = codeEditText.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showLongToast(R.string.place_handover_account_null);
            accountEditText.requestFocus();
        } else if (TextUtils.isEmpty(code)) {
            showLongToast(R.string.err_verification_null);
            codeEditText.requestFocus();
        } else if (code.length() < 4) {
            showLongToast(R.string.err_verification_rule);
            codeEditText.requestFocus();
        } else {
            KeyboardUtils.hideSoftInput(this);
            Map<String, String> params = new HashMap<>();
            params.put("account", account);
            params.put("envKey", placeKey);
            params.put("applyCode",  code);
            showLoading();
            HttpRequest req = new HttpRequest(this);
            // Request code 1 marks the handover submission; the loading dialog shown above is
            // dismissed in either HTTP callback.
            req.post(ServerUrls.getCommitApplyUrl(), params, 1);
        }
    }

    @Override
    public boolean onHttpFailure(HttpRequest.RequestInfo request, Exception e) {
        // When the inherited handler returns false, stop without touching the loading dialog or
        // showing a toast.
        if (!super.onHttpFailure(request, e)) {
            return false;
        }
        dismissLoading();
        switch (request.getRequestCode()) {
            case 1:
                showLongToast(StringResUtil.getMessage(this, R.string.place_handover_fail_submit));
                break;
            case 2:
                showLongToast(StringResUtil.getMessage(this, R.string.place_handover_fail_code));
                break;
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.RequestInfo request, Object response) {
        // A false result from the inherited handler ends processing here, before any parsing.
        if (!super.onHttpSuccess(request, response)) {
            return false;
        }
        dismissLoading();
        // Every response is parsed into BaseBean before the request code is checked.
        BaseBean baseBean = new Gson().fromJson(response.toString(), BaseBean.class);
        if (request.getRequestCode() == 2) {
            // 200 closes the verification dialog, shows success and starts the countdown. 201
            // closes the dialog and falls through to show the server message. Any other code keeps
            // the dialog open and shows the server message.
            switch (baseBean.code) {
                case 200:
                    verificationDialog.dismiss();
                    showLongToast(R.string.place_handover_send_code_success);
                    startCountdown();
                    break;
                case 201:
                    verificationDialog.dismiss();
                    // 不 break，继续提示服务器返回的消息
                default:
                    showLongToast(baseBean.msg);
                    break;
            }
        } else if (request.getRequestCode() == 1) {
            // Only code 200 counts as a completed handover; otherwise the server message is shown
            // and the screen stays open.
            if (baseBean.code == 200) {
                onHandoverSuccess();
            } else {
                showLongToast(baseBean.msg);
            }
        }
        return true;
    }

    public final void onHandoverSuccess() {
        // switchPlace(null) is called before the dialog appears, and only when the handed-over
        // place is the current one.
        if (currentPlace) {
            LoginUtils.switchPlace(null);
        }
        new CommonDialog(this)
                .setMessage(R.string.place_handover_success)
                .setTitle(getString(R.string.success))
                .setCancelable(true)
                .setOnPositiveListener(this::closeActivity)
                .show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int bindValue = v.getId();
        if (bindValue == R.id.btn_code) {
            sendVerificationCode();
        } else if (bindValue == R.id.btn_submit) {
            submitHandover();
        }
    }
}
