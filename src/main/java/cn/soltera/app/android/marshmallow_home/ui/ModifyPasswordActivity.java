/*
 * Screen that lets a signed-in user set a new password, verified by one of three means: the old
 * password, an SMS code or an e-mail code. The chosen means lives in verificationType;
 * updateVerificationView shows the matching inputs and sets accountName. To request a code, the
 * user passes a human-verification dialog, whose callback sends a GET; on success a 60-second
 * countdown locks the send button. Submitting validates the fields locally, then posts to one of
 * three server endpoints. onHttpSuccess and onHttpFailure route each reply by its request code,
 * and a successful change opens the login screen prefilled with accountName.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.google.gson.Gson;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.HumanVerificationDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyPasswordActivity extends BaseActivity {

    public ClearEditText oldPasswordInput;

    public ClearEditText passwordInput;

    public ClearEditText confirmPasswordInput;

    public ConstraintLayout verificationLayout;

    public EditText verificationInput;

    public TextView verificationSelect;

    public EditText verificationCodeInput;

    public Button sendCodeButton;

    /**
     * 修改密码按钮
     */
    public Button submitButton;

    public HumanVerificationDialog humanVerificationDialog;

    /**
     * Login name passed to LoginActivity after success: the username for old-password mode,
     * otherwise the phone or e-mail shown or submitted.
     */
    public String accountName;

    /**
     * Kept so a repeated send can cancel the running countdown and onDestroy can stop it;
     * mailTimer plays the same role for e-mail codes.
     */
    public CountDownTimer smsTimer;

    public CountDownTimer mailTimer;

    /**
     * Request codes tag each HTTP call so the callbacks can tell replies apart; this one marks the
     * phone-code reset post from submitByPhone.
     */
    private static final int CHANGE_PASSWORD = 1;

    private static final int SEND_SMS_CODE = 2;

    /**
     * Marks the e-mail code GET; the e-mail reset post uses the bare code 3, which the callbacks
     * match literally.
     */
    private static final int SEND_MAIL_CODE = 4;

    /**
     * Marks the old-password change post from submitChangePassword.
     */
    private static final int MODIFY_PASSWORD = 5;

    /**
     * 1 = old password, 2 = SMS code, 3 = e-mail code.
     */
    public int verificationType = 1;

    /**
     * Read once when the activity object is built; its phone and email decide which verification
     * choices are offered.
     */
    public UserInfoBean userInfo = LoginUtils.getUserInfo();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views must be found before listeners are bound and before updateVerificationView
        // touches them, so this order must hold.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        initTitleBarViews();

        bindClickListeners();
        updateVerificationView();
    }

    /**
     * Dismisses the dialog and cancels both timers before the activity goes away, so no countdown
     * tick writes to a button after destroy.
     */
    @Override
    public void onDestroy() {
        if (humanVerificationDialog != null) {
            humanVerificationDialog.dismiss();
        }

        if (smsTimer != null) {
            smsTimer.cancel();
        }

        if (mailTimer != null) {
            mailTimer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns false without touching the loading indicator when the base class rejects the reply;
     * otherwise the body is parsed as a BaseBean whose code and msg drive the outcome.
     */
    @Override
    public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object result) {
        if (!super.onHttpSuccess(requestInfo, result)) {
            return false;
        }

        dismissLoading();

        final BaseBean bean = new Gson().fromJson(result.toString(), BaseBean.class);
        // For code requests the server message is always shown; 200 starts the countdown and
        // closes the captcha dialog, 201 only closes it, and any other code leaves the dialog open
        // for another try.
        if (requestInfo.getRequestCode() == SEND_SMS_CODE) {
            showLongToast(bean.msg);
            if (bean.code == 200) {
                startCountDown(true, sendCodeButton);
                humanVerificationDialog.dismiss();
            } else if (bean.code == 201) {
                humanVerificationDialog.dismiss();
            }
        } else if (requestInfo.getRequestCode() == CHANGE_PASSWORD) {
            if (bean.code == 200) {
                showSuccessDialog();
            } else {
                showLongToast(bean.msg);
            }
        } else if (requestInfo.getRequestCode() == SEND_MAIL_CODE) {
            showLongToast(bean.msg);
            if (bean.code == 200) {
                startCountDown(false, sendCodeButton);
                humanVerificationDialog.dismiss();
            } else if (bean.code == 201) {
                humanVerificationDialog.dismiss();
            }
        } else if (requestInfo.getRequestCode() == 3) {
            if (bean.code == 200) {
                showSuccessDialog();
            } else {
                showLongToast(bean.msg);
            }
        } else if (requestInfo.getRequestCode() == MODIFY_PASSWORD) {
            if (bean.code == 200) {
                showSuccessDialog();
            } else {
                showLongToast(bean.msg);
            }
        }
        return true;
    }

    /**
     * Network failures map to local messages: both code requests share one text, the old-password
     * change has its own, and the two code-based resets share a third.
     */
    @Override
    public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception e) {
        if (!super.onHttpFailure(requestInfo, e)) {
            return false;
        }

        dismissLoading();

        final int requestType = requestInfo.getRequestCode();
        if (requestType == SEND_SMS_CODE) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_verification_get));
        } else if (requestType == SEND_MAIL_CODE) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_verification_get));
        } else if (requestType == MODIFY_PASSWORD) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_modify_password_failed));

        } else if (requestType == CHANGE_PASSWORD || requestType == 3) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_forget_password_failed));
        }
        return true;
    }

    /**
     * Initializes the views.
     */
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.modify_password);

        oldPasswordInput = findViewById(R.id.et_password_old);
        passwordInput = findViewById(R.id.et_password);
        confirmPasswordInput = findViewById(R.id.et_password_confirm);
        verificationLayout = findViewById(R.id.cl_verification);
        verificationInput = findViewById(R.id.et_verification);
        verificationSelect = findViewById(R.id.tv_verification_select);
        verificationCodeInput = findViewById(R.id.et_verification_code);
        sendCodeButton = findViewById(R.id.btn_verification_code);
        submitButton = findViewById(R.id.btn_submit);

        // One captcha dialog is reused for both SMS and e-mail; each show call swaps in the
        // listener for the matching send method.
        humanVerificationDialog = new HumanVerificationDialog(this, 3);
    }

    /**
     * Bind listeners to the views.
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        oldPasswordInput.setOnClickListener(this);
        passwordInput.setOnClickListener(this);
        confirmPasswordInput.setOnClickListener(this);
        verificationSelect.setOnClickListener(this);
        verificationInput.setOnClickListener(this);
        verificationCodeInput.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * The send button picks SMS only when verificationType is 2; every other type, including 1,
     * takes the e-mail route.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        final int id = view.getId();
        if (id == R.id.btn_verification_code) {
            if (verificationType == 2) {
                showSmsVerificationDialog();
            } else {
                showMailVerificationDialog();
            }

        } else if (id == R.id.btn_submit) {
            submit();
        } else if (id == R.id.tv_verification_select) {
            showVerificationTypeDialog();
        }
    }

    /**
     * Offers every mode except the current one, and SMS or e-mail only when the profile has that
     * contact; e.g. type 1 with a phone but no e-mail yields just the SMS choice, and type 1 with
     * neither yields an empty list.
     */
    public final void showVerificationTypeDialog() {
        final List<ChoiceItem> items = new ArrayList<>();
        if (verificationType != 1) {
            items.add(new ChoiceItem(
                    1, getString(R.string.modify_password_verification_password)));
        }
        if (verificationType != 2 && !TextUtils.isEmpty(userInfo.phone)) {
            items.add(new ChoiceItem(
                    2, getString(R.string.modify_password_verification_sms)));
        }

        if (verificationType != 3 && !TextUtils.isEmpty(userInfo.email)) {
            items.add(new ChoiceItem(
                    3, getString(R.string.modify_password_verification_mail)));
        }

        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.modify_password_verification_select_title))
                .setItems(items)
                .setFilterListener(this::onVerificationTypeChosen)
                .show();
    }

    /**
     * Only the first selected item counts; its data is the mode number given to ChoiceItem and is
     * cast back to Integer before the view is refreshed.
     */
    private boolean onVerificationTypeChosen(final List list) {
        verificationType = (Integer) ((ChoiceItem) list.get(0)).getData();
        updateVerificationView();
        return true;
    }

    /**
     * Cancels any running timer of the same kind first so two countdowns never both write to the
     * button, then starts a 60 s timer ticking every second.
     */
    public final void startCountDown(boolean sms, Button button) {
        if (sms) {
            if (smsTimer != null) {
                smsTimer.cancel();
            }
        } else {
            if (mailTimer != null) {
                mailTimer.cancel();
            }
        }

        final CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Guards against updating views while the activity is finishing.
                if (!isFinishing()) {
                    // Shows whole seconds left by integer division, e.g. 59500 ms displays 59.
                    button.setText(getString(R.string.format_countdown_second,
                            millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                if (!isFinishing()) {
                    button.setText(R.string.get_verification_code);
                    button.setEnabled(true);
                }
            }
        };
        countDownTimer.start();

        // Stored so the next send or onDestroy can cancel it.
        if (sms) {
            smsTimer = countDownTimer;
        } else {
            mailTimer = countDownTimer;
        }

        // Disabled right after starting; only onFinish re-enables it.
        button.setEnabled(false);
    }

    public final void showMailVerificationDialog() {
        humanVerificationDialog
                .setOnVerifiedListener(this::sendMailCode)
                .show();
    }

    public final void showSmsVerificationDialog() {
        humanVerificationDialog
                .setOnVerifiedListener(this::sendSmsCode)
                .show();
    }

    /**
     * The number is read from the input at the moment the captcha passes, so edits made after
     * opening the dialog are what get sent; the 3 matches the value given to the captcha dialog.
     */
    private void sendSmsCode(String captcha) {
        new HttpRequest(this)
                .get(ServerUrls.getSmsCodeUrl(verificationInput.getText().toString(),
                        3, captcha), SEND_SMS_CODE);
    }

    private void sendMailCode(String captcha) {
        new HttpRequest(this)
                .get(ServerUrls.getEmailCodeUrl(
                        verificationInput.getText().toString(),3, captcha), SEND_MAIL_CODE);
    }

    /**
     * Mode 1 shows the old-password field and uses the username; modes 2 and 3 show the code area
     * and overwrite the account input with the profile phone or e-mail, discarding anything typed
     * there.
     */
    public final void updateVerificationView() {
        if (verificationType == 1) {
            accountName = userInfo.username;
            oldPasswordInput.setVisibility(View.VISIBLE);
        } else {
            oldPasswordInput.setVisibility(View.GONE);
        }

        if (verificationType == 2 || verificationType == 3) {
            verificationLayout.setVisibility(View.VISIBLE);
            if (verificationType == 2) {
                accountName = userInfo.phone;
            } else {
                accountName = userInfo.email;
            }
            verificationInput.setText(accountName);
        } else {
            verificationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Any type other than 1 or 2 falls through to the e-mail reset.
     */
    public final void submit() {
        if (verificationType == 1) {
            submitChangePassword();
        } else if (verificationType == 2) {
            submitByPhone();
        } else {
            submitByEmail();
        }
    }

    /**
     * Checks run in field order and stop at the first failure with a toast and focus on that
     * field: e-mail present and well formed, code at least 4 characters, both passwords at least 6
     * and equal.
     */
    public final void submitByEmail() {
        final String mail = verificationInput.getText().toString();
        final String verificationCode = verificationCodeInput.getText().toString();
        final String password = passwordInput.getText().toString();
        final String confirmPassword = confirmPasswordInput.getText().toString();

        if (TextUtils.isEmpty(mail)) {
            showLongToast(R.string.err_mail_null);
            verificationInput.requestFocus();
            return;
        }

        if (!RegexUtils.isEmail(mail)) {
            showLongToast(R.string.err_mail_rule);
            verificationInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(verificationCode)) {
            showLongToast(R.string.err_verification_null);
            verificationCodeInput.requestFocus();
            return;
        }
        if (verificationCode.length() < 4) {
            showLongToast(R.string.err_verification_rule);
            verificationCodeInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showLongToast(R.string.err_password_null);
            passwordInput.requestFocus();
            return;
        }
        if (password.length() < 6) {
            showLongToast(R.string.err_password_rule);
            passwordInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            showLongToast(R.string.err_password_null);
            confirmPasswordInput.requestFocus();
            return;
        }
        if (confirmPassword.length() < 6) {
            showLongToast(R.string.err_password_rule);
            confirmPasswordInput.requestFocus();
            return;
        }

        if (!password.equals(confirmPassword)) {
            showLongToast(R.string.err_password_equal);
            confirmPasswordInput.requestFocus();
            return;
        }

        KeyboardUtils.hideSoftInput(this);
        final Map<String, String> map = new HashMap<>();
        map.put("email", mail);
        map.put("password", password);
        map.put("repassword", confirmPassword);
        map.put("emailCode", verificationCode);

        // Records the address actually submitted, which may differ from the profile value, so the
        // success dialog hands it to the login screen.
        accountName = mail;

        showLoading();
        new HttpRequest(this)
                .post(ServerUrls.getResetPasswordEmailUrl(), map, 3);
    }

    /**
     * Same checks as the reset forms but on old, new and confirm passwords; the confirmation is
     * only compared locally and is not sent.
     */
    public final void submitChangePassword() {
        final String oldPassword = oldPasswordInput.getText().toString();
        final String newPassword = passwordInput.getText().toString();
        final String confirmPassword = confirmPasswordInput.getText().toString();

        if (TextUtils.isEmpty(oldPassword)) {
            showLongToast(R.string.err_password_null);
            oldPasswordInput.requestFocus();
            return;
        }
        if (oldPassword.length() < 6) {
            showLongToast(R.string.err_password_rule);
            oldPasswordInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(newPassword)) {
            showLongToast(R.string.err_password_null);
            passwordInput.requestFocus();
            return;
        }
        if (newPassword.length() < 6) {
            showLongToast(R.string.err_password_rule);
            passwordInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            showLongToast(R.string.err_password_null);
            confirmPasswordInput.requestFocus();
            return;
        }
        if (confirmPassword.length() < 6) {
            showLongToast(R.string.err_password_rule);
            confirmPasswordInput.requestFocus();
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            showLongToast(R.string.err_password_equal);
            confirmPasswordInput.requestFocus();
            return;
        }



        KeyboardUtils.hideSoftInput(this);
        final Map<String, String> map = new HashMap<>();
        // The server expects the old password under "password" and the new one under
        // "newpassword", plus the stored user key; accountName keeps the username set earlier.
        map.put("password", oldPassword);
        map.put("newpassword", newPassword);
        map.put("userKey", LoginUtils.getUserKey());

        showLoading();
        new HttpRequest(this)
                .post(ServerUrls.getResetPasswordUrl(), map, MODIFY_PASSWORD);
    }

    /**
     * Same validation order as submitByEmail, with an exact mobile-number check in place of the
     * e-mail check.
     */
    public final void submitByPhone() {
        final String phone = verificationInput.getText().toString();
        final String verificationCode = verificationCodeInput.getText().toString();
        final String password = passwordInput.getText().toString();
        final String confirmPassword = confirmPasswordInput.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            showLongToast(R.string.err_phone_null);
            verificationInput.requestFocus();
            return;
        }

        if (!RegexUtils.isMobileExact(phone)) {
            showLongToast(R.string.err_phone_rule);
            verificationInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(verificationCode)) {
            // Uses the showToast overload with extra arguments instead of showLongToast, unlike
            // every other check here.
            showToast(R.string.err_verification_null, 17, 1);
            verificationCodeInput.requestFocus();
            return;
        }
        if (verificationCode.length() < 4) {
            showLongToast(R.string.err_verification_rule);
            verificationCodeInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showLongToast(R.string.err_password_null);
            passwordInput.requestFocus();
            return;
        }
        if (password.length() < 6) {
            showLongToast(R.string.err_password_rule);
            passwordInput.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            showLongToast(R.string.err_password_null);
            confirmPasswordInput.requestFocus();
            return;
        }
        if (confirmPassword.length() < 6) {
            showLongToast(R.string.err_password_rule);
            confirmPasswordInput.requestFocus();
            return;
        }

        if (!password.equals(confirmPassword)) {
            showLongToast(R.string.err_password_equal);
            confirmPasswordInput.requestFocus();
            return;
        }

        KeyboardUtils.hideSoftInput(this);
        final Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("password", password);
        map.put("repassword", confirmPassword);
        map.put("smsCode", verificationCode);

        showLoading();
        // The submitted number becomes the login name shown after success.
        accountName = phone;
        new HttpRequest(this)
                .post(ServerUrls.getResetPasswordPhoneUrl(), map, CHANGE_PASSWORD);
    }

    /**
     * Positive press opens the login screen prefilled with accountName and finishes this screen;
     * negative press only closes the dialog and stays here.
     */
    public final void showSuccessDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage(getString(R.string.find_password_success_message))
                .setTitle(getString(R.string.find_password_success_title))
                .setSingleButton(true)
                .setOnClickListener(new CommonDialog.OnClickListener() {
                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        final Intent intent = new Intent(
                                ModifyPasswordActivity.this, LoginActivity.class);
                        intent.putExtra("loginName", accountName);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }

}
