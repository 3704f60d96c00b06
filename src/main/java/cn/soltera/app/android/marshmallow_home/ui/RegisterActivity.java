/*
 * Registration screen with a phone tab and a mail tab, each needing a verification code that is
 * requested only after a human verification dialog yields a token. Four request codes tie the HTTP
 * calls to their replies: 1 phone registration, 2 SMS code, 3 mail registration and 4 mail code. A
 * successful code request starts a 60 second countdown on that tab's code button, and a successful
 * registration shows a dialog that opens login with the account prefilled. The views are looked up
 * in initTitleBarViews, so it must run before bindClickListeners.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.google.gson.Gson;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.HumanVerificationDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册账号（手机号或邮箱）
 */
public class RegisterActivity extends BaseActivity {
   // 验证码用途：注册
   public static final int OP_TYPE_REGISTER = 1;

   public CheckedTextView phoneTab;

   public CheckedTextView mailTab;

   public LinearLayout phoneLayout;

   public LinearLayout mailLayout;

   public Button phoneButton;

   public Button mailButton;

   public Button phoneCodeButton;

   public Button mailCodeButton;

   /**
    * One dialog instance serves both tabs, and each open replaces its verified listener, so the
    * tab that opened it last decides which code is requested.
    */
   public HumanVerificationDialog verificationDialog;

   public ClearEditText phoneInput;

   public ClearEditText mailInput;
   /**
    * Set at submit time and read when the success dialog's positive button starts the login
    * screen.
    */
   public String account;

   /**
    * One timer per tab so that the two code buttons count down independently.
    */
   public CountDownTimer phoneTimer;
   public CountDownTimer mailTimer;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_register);
      initTitleBarViews();
      bindClickListeners();
   }

   @Override
   public void onDestroy() {
      // Closing the dialog and stopping the timers here means no tick updates a button after the
      // activity is destroyed.
      if (verificationDialog != null) {
         verificationDialog.dismiss();
      }
      if (phoneTimer != null) {
         phoneTimer.cancel();
      }
      if (mailTimer != null) {
         mailTimer.cancel();
      }
      super.onDestroy();
   }

   @Override
   public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception e) {
      // Carries on only when the base handler returns true; otherwise its false is passed on and
      // loading is not dismissed here.
      if (!super.onHttpFailure(requestInfo, e)) {
         return false;
      }
      dismissLoading();
      // Code requests (2, 4) and registrations (1, 3) get different messages; after a failed code
      // request the verification dialog stays open.
      switch (requestInfo.getRequestCode()) {
         case 2:
         case 4:
            showLongToast(StringResUtil.getMessage(this, R.string.err_verification_get));
            break;
         case 1:
         case 3:
            showLongToast(StringResUtil.getMessage(this, R.string.err_register_failed));
            break;
      }
      return true;
   }

   @Override
   public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object obj) {
      if (!super.onHttpSuccess(requestInfo, obj)) {
         return false;
      }
      dismissLoading();
      // Every reply is parsed from obj's string form into BaseBean before the request code is
      // examined.
      BaseBean resp = new Gson().fromJson(obj.toString(), BaseBean.class);
      switch (requestInfo.getRequestCode()) {
         case 2: {
            showLongToast(resp.msg);
            // 200 means the code was sent, so the countdown starts and the dialog closes; 201
            // closes the dialog without a countdown, and any other code leaves it open for another
            // try. The message is toasted in every case.
            if (resp.code == 200) {
               startCountdown(true, phoneCodeButton);
               verificationDialog.dismiss();
            } else if (resp.code == 201) {
               verificationDialog.dismiss();
            }
            break;
         }
         case 4: {
            showLongToast(resp.msg);
            if (resp.code == 200) {
               startCountdown(false, mailCodeButton);
               verificationDialog.dismiss();
            } else if (resp.code == 201) {
               verificationDialog.dismiss();
            }
            break;
         }
         case 1:
         // On success a registration reply shows the dialog instead of a toast.
         case 3: {
            if (resp.code == 200) {
               showRegisterSuccess();
            } else {
               showLongToast(resp.msg);
            }
            break;
         }
      }
      return true;
   }

   @Override
   public void bindClickListeners() {
      super.bindClickListeners();
      phoneTab.setOnClickListener(this);
      mailTab.setOnClickListener(this);
      phoneButton.setOnClickListener(this);
      mailButton.setOnClickListener(this);
      phoneCodeButton.setOnClickListener(this);
      mailCodeButton.setOnClickListener(this);
   }

   @Override
   public void initTitleBarViews() {
      super.initTitleBarViews();
      setTitle(R.string.register_title);
      phoneInput = findViewById(R.id.et_phone);
      mailInput = findViewById(R.id.et_mail);
      phoneTab = findViewById(R.id.tv_phone_tab);
      mailTab = findViewById(R.id.tv_mail_tab);
      phoneLayout = findViewById(R.id.ll_phone_tab);
      mailLayout = findViewById(R.id.ll_mail_tab);
      // Needs the two tabs and the two layouts found above, so it must stay after those lookups;
      // the screen starts on the phone tab.
      switchTab(R.id.tv_phone_tab);
      phoneButton = findViewById(R.id.btn_phone);
      mailButton = findViewById(R.id.btn_mail);
      phoneCodeButton = findViewById(R.id.btn_sms_code);
      mailCodeButton = findViewById(R.id.btn_mail_code);
      // Created with the register operation type, the same value sent as the operation in both
      // code URLs.
      verificationDialog = new HumanVerificationDialog(this, OP_TYPE_REGISTER);
   }

   public final void switchTab(int viewId) {
      if (viewId == R.id.tv_phone_tab) {
         phoneLayout.setVisibility(View.VISIBLE);
         mailLayout.setVisibility(View.GONE);
         mailTab.setChecked(false);
         phoneTab.setChecked(true);
      } else {
         mailTab.setChecked(true);
         phoneTab.setChecked(false);
         phoneLayout.setVisibility(View.GONE);
         mailLayout.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public void onClick(View v) {
      super.onClick(v);
      // Both tabs go to switchTab, which treats any id other than the phone tab as the mail tab.
      if (v.getId() == R.id.tv_phone_tab || v.getId() == R.id.tv_mail_tab) {
         switchTab(v.getId());
      } else if (v.getId() == R.id.btn_phone) {
         submitPhoneRegister();
      } else if (v.getId() == R.id.btn_mail) {
         submitMailRegister();
      } else if (v.getId() == R.id.btn_sms_code) {
         showSmsVerification();
      } else if (v.getId() == R.id.btn_mail_code) {
         showMailVerification();
      }
   }

   public final void showSmsVerification() {
      // The dialog opens only for a number that RegexUtils accepts as an exact mobile number;
      // otherwise focus goes to the phone field.
      if (!RegexUtils.isMobileExact(phoneInput.getText().toString())) {
         showToast(R.string.err_phone_rule, Gravity.CENTER, Toast.LENGTH_LONG);
         phoneInput.requestFocus();
         return;
      }
      verificationDialog.setOnVerifiedListener(this::requestSmsCode).show();
   }

   /**
    * Runs with the token from the verification dialog and reads the phone field again at that
    * moment, so an edit made while the dialog was open is what gets sent.
    */
   private void requestSmsCode(String token) {
      HttpRequest request = new HttpRequest(this);
      String url = ServerUrls.getSmsCodeUrl(phoneInput.getText()
            .toString(), OP_TYPE_REGISTER, token);
      request.get(url, 2);
   }

   public final void showMailVerification() {
      if (!RegexUtils.isEmail(mailInput.getText()
            .toString())) {
         showLongToast(R.string.err_mail_rule);
         mailInput.requestFocus();
         return;
      }
      verificationDialog.setOnVerifiedListener(this::requestMailCode).show();
   }

   /**
    * Same as requestSmsCode but for the mail field, using request code 4.
    */
   private void requestMailCode(String token) {
      HttpRequest request = new HttpRequest(this);
      String url = ServerUrls.getEmailCodeUrl(mailInput.getText()
            .toString(), OP_TYPE_REGISTER, token);
      request.get(url, 4);
   }

   public final void startCountdown(boolean phone, Button btn) {
      // Picks this tab's current timer and cancels it, so a restart never leaves two timers
      // writing to the same button.
      CountDownTimer timer = phone ? phoneTimer : mailTimer;
      if (timer != null) {
         timer.cancel();
      }
      // 60 s in total with one tick per second; for example, 42300 ms left shows 42 because of
      // integer division.
      timer = new CountDownTimer(60000, 1000) {
         @Override
         public void onTick(long millisUntilFinished) {
            // Skips view updates once the activity is finishing.
            if (!RegisterActivity.this.isFinishing()) {
               btn.setText(getString(R.string.format_countdown_second, millisUntilFinished / 1000));
            }
         }

         @Override
         public void onFinish() {
            if (!RegisterActivity.this.isFinishing()) {
               btn.setText(R.string.get_verification_code);
               btn.setEnabled(true);
            }
         }
      };
      timer.start();
      // The new timer is stored back in the matching field so that a later restart or onDestroy
      // can cancel it.
      if (phone) {
         phoneTimer = timer;
      } else {
         mailTimer = timer;
      }
      btn.setEnabled(false);
   }

   /**
    * 检查验证码和两次输入的密码，有误时提示并返回 false
    */
   public final boolean checkCodeAndPassword(EditText verificationInput, ClearEditText passwordInput,
                                             ClearEditText rePasswordInput) {
      String code = verificationInput.getText().toString();
      String password = passwordInput.getText().toString();
      String rePassword = rePasswordInput.getText().toString();

      // Checks run in order and stop at the first problem, focusing its field: empty code, code
      // under 4 characters, empty password, password under 6, empty confirmation, mismatch. For
      // example, code "123" fails the length check before the passwords are looked at.
      if (TextUtils.isEmpty(code)) {
         showLongToast(R.string.err_verification_null);
         verificationInput.requestFocus();
         return false;
      }

      if (code.length() < 4) {
         showLongToast(R.string.err_verification_rule);
         verificationInput.requestFocus();
         return false;
      }

      if (TextUtils.isEmpty(password)) {
         showLongToast(R.string.err_password_null);
         passwordInput.requestFocus();
         return false;
      }

      if (password.length() < 6) {
         showLongToast(R.string.err_password_rule);
         passwordInput.requestFocus();
         return false;
      }

      // An empty confirmation reuses the empty-password message.
      if (TextUtils.isEmpty(rePassword)) {
         showLongToast(R.string.err_password_null);
         rePasswordInput.requestFocus();
         return false;
      }

      if (!password.equals(rePassword)) {
         showLongToast(R.string.err_password_equal);
         rePasswordInput.requestFocus();
         return false;
      }
      return true;
   }

   public final void submitMailRegister() {
      EditText verificationInput = findViewById(R.id.et_mail_verification_code);
      ClearEditText passwordInput = findViewById(R.id.et_mail_password);
      ClearEditText rePasswordInput = findViewById(R.id.et_mail_password_confirm);

      String mail = mailInput.getText().toString();
      // The empty and format checks on the address come before the shared code and password
      // checks.
      if (TextUtils.isEmpty(mail)) {
         showLongToast(R.string.err_mail_null);
         mailInput.requestFocus();
         return;
      }

      if (!RegexUtils.isEmail(mail)) {
         showLongToast(R.string.err_mail_rule);
         mailInput.requestFocus();
         return;
      }

      if (!checkCodeAndPassword(verificationInput, passwordInput, rePasswordInput)) {
         return;
      }

      KeyboardUtils.hideSoftInput(this);
      Map<String, String> args = new HashMap<>();
      args.put("email", mail);
      args.put("password", passwordInput.getText().toString());
      args.put("repassword", rePasswordInput.getText().toString());
      args.put("emailCode", verificationInput.getText().toString());
      // Kept so that the success dialog can prefill the login name.
      account = mail;

      showLoading();
      HttpRequest request = new HttpRequest(this);
      // Request code 3 routes the reply to the registration branch.
      request.post(ServerUrls.getRegisterEmailUrl(), args, 3);
   }

   public final void submitPhoneRegister() {
      EditText verificationInput = findViewById(R.id.et_phone_verification_code);
      ClearEditText passwordInput = findViewById(R.id.et_phone_password);
      ClearEditText rePasswordInput = findViewById(R.id.et_phone_password_confirm);

      String phone = phoneInput.getText().toString();
      if (TextUtils.isEmpty(phone)) {
         showLongToast(R.string.err_phone_null);
         phoneInput.requestFocus();
         return;
      }

      if (!RegexUtils.isMobileExact(phone)) {
         showLongToast(R.string.err_phone_rule);
         phoneInput.requestFocus();
         return;
      }

      if (!checkCodeAndPassword(verificationInput, passwordInput, rePasswordInput)) {
         return;
      }

      KeyboardUtils.hideSoftInput(this);
      Map<String, String> args = new HashMap<>();
      args.put("phone", phone);
      args.put("password", passwordInput.getText().toString());
      args.put("repassword", rePasswordInput.getText().toString());
      args.put("smsCode", verificationInput.getText().toString());
      account = phone;

      showLoading();
      HttpRequest request = new HttpRequest(this);
      // Request code 1, whose reply is handled together with code 3.
      request.post(ServerUrls.getRegisterPhoneUrl(), args, 1);
   }

   public final void showRegisterSuccess() {
      CommonDialog dialog = new CommonDialog(this);
      // Cancelable; the negative button only closes the dialog and stays on this screen.
      dialog.setMessage(getString(R.string.register_success_message))
            .setTitle(getString(R.string.register_success_title))
            .setCancelable(true)
            .setOnClickListener(new CommonDialog.OnClickListener() {

               @Override
               public void onNegativeClick() {
                  dialog.dismiss();
               }

               @Override
               public void onPositiveClick() {
                  dialog.dismiss();
                  // Starts login with loginName set to the registered account and finishes this
                  // screen, so Back does not return here.
                  Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                  intent.putExtra("loginName", account);
                  startActivity(intent);
                  finish();
               }
            })
            .show();
   }
}
