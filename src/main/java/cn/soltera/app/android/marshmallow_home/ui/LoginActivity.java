/*
 * Runs the sign-in screen. It pre-fills a saved account, asks the server whether a picture code is
 * needed, validates the form and posts the credentials. After a good answer it fetches the place
 * list and opens place management or the main screen. Requests go through HttpRequest with a
 * numeric code, and onHttpSuccess and onHttpFailure branch on it: 1 is login, 2 is picture bytes,
 * 3 is the picture-code check and 4 is the place list. mNeedImageCode and mRecords are shared by
 * the form, the callbacks and the saved-account popup. On first start the consent dialog must be
 * accepted before location permission is requested.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.KeyboardUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginRecord;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DropdownEditText;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import com.example.zhouwei.library.CustomPopWindow;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends MyActivity {

    /**
     * Popup of saved accounts under the user field; rebuilt each time showRecordPopup opens it and
     * used by the pick, delete and dismiss handlers.
     */
    public CustomPopWindow mListPopup;
    /**
     * Saved accounts from LoginUtils, replaced by the list LoginUtils returns after each add or
     * remove; isEmpty is called on it without a null check, so fillSavedLogin must load it before
     * the popup opens.
     */
    public List<LoginRecord> mRecords;

    /**
     * Turned on only by the server's check (request 3); when true the picture-code field becomes
     * required and imageCode is added to the login post.
     */
    public boolean mNeedImageCode = false;
    public DropdownEditText mUserView;
    public ClearEditText mPasswordView;
    public CheckBox mRemPassword;
    public CheckBox mCheckBox;
    public EditText mImageCodeEdt;
    public ImageView mImageCodeImv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTitleBarViews();
        bindClickListeners();
        checkImageCode();
        showAgreementDialog();
    }

    @Override
    public void initTitleBarViews() {
        mUserView = findViewById(R.id.et_user);
        mPasswordView = findViewById(R.id.et_password);
        mRemPassword = findViewById(R.id.cb_remember_password);
        mImageCodeEdt = findViewById(R.id.et_image_code);
        mImageCodeImv = findViewById(R.id.iv_image_code);
        mCheckBox = findViewById(R.id.cb_agree);
        // The agree box mirrors the stored consent flag, which the consent dialog's accept button
        // also sets.
        mCheckBox.setChecked(AppStorage.isAgreementAccepted());
        fillSavedLogin();
    }

    @Override
    public void bindClickListeners() {
        // Each of these ids is routed through onClick below; the user field is bound separately
        // because tapping it opens the saved-account popup.
        int[] viewIds = {
                R.id.tv_register,
                R.id.tv_forget_password,
                R.id.iv_image_code,
                R.id.btn_submit,
                R.id.tv_agreement,
                R.id.tv_privacy,
                R.id.cb_agree,
        };
        for (int id : viewIds) {
            findViewById(id).setOnClickListener(this);
        }
        mUserView.setOnClickListener(this::onUserInputClick);
    }

    /**
     * Opens the saved-account list and always reports false back to the field's listener.
     */
    private boolean onUserInputClick() {
        showRecordPopup();
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_register) {
            openRegister();
        } else if (id == R.id.tv_forget_password) {
            openFindPassword();
        } else if (id == R.id.iv_image_code) {
            loadImageCode();
        } else if (id == R.id.btn_submit) {
            attemptLogin();
        } else if (id == R.id.tv_agreement) {
            openAgreement();
        } else if (id == R.id.tv_privacy) {
            openPrivacy();
        } else if (id == R.id.cb_agree) {
            // Ticking or clearing the agree box writes the consent flag at once, so the choice
            // persists even without logging in.
            saveRememberChoice(((CheckBox) v).isChecked());
        }
    }

    public final void openPrivacy() {
        Intent toAgreement = new Intent(this, AgreementActivity.class);
        toAgreement.putExtra("target", "privacy");
        startActivity(toAgreement);
    }

    public final void openAgreement() {
        Intent toAgreement = new Intent(this, AgreementActivity.class);
        toAgreement.putExtra("target", "agreement");
        startActivity(toAgreement);
    }

    public final void saveRememberChoice(boolean checked) {
        AppStorage.saveAgreementAccepted(checked);
    }

    /**
     * If no picture code is known to be needed, this asks the server (request 3) and lets
     * onHttpSuccess decide. Otherwise it skips the check and fetches a fresh picture directly.
     */
    public final void checkImageCode() {
        if (!mNeedImageCode) {
            HttpRequest httpRequest = new HttpRequest(this);
            String url = ServerUrls.getNeedImageCodeUrl(5);
            httpRequest.get(url, 3);
        } else {
            loadImageCode();
        }
    }

    /**
     * Checks in a fixed order (user, password, picture code if required, consent) and stops at the
     * first failure with a toast and focus on that field. The keyboard is shown for text fields
     * but not for the checkbox; only the user name and code are trimmed, the password is taken as
     * typed.
     */
    public final void attemptLogin() {
        String userInput = mUserView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        boolean rememberPassword = mRemPassword.isChecked();
        boolean agreed = mCheckBox.isChecked();

        if (userInput.equals("")) {
            showLongToast(R.string.err_user_null);
            mUserView.requestFocus();
            KeyboardUtils.showSoftInput();
            return;
        }

        if (password.equals("")) {
            showLongToast(R.string.err_password_null);
            mPasswordView.requestFocus();
            KeyboardUtils.showSoftInput();
            return;
        }

        if (mNeedImageCode) {
            String imgCode = mImageCodeEdt.getText().toString().trim();
            if (imgCode.equals("")) {
                showLongToast(R.string.err_auth_code_null);
                mImageCodeEdt.requestFocus();
                KeyboardUtils.showSoftInput();
                return;
            }
        }

        if (!agreed) {
            showLongToast(R.string.err_agree_privacy);
            mCheckBox.requestFocus();
            return;
        }

        // With remember ticked the account is stored before the request is sent, and mRecords
        // takes the updated list.
        if (rememberPassword) {
            mRecords = LoginUtils.addLoginRecord(userInput, password);
        }

        submitLogin();
    }

    /**
     * Builds the request 1 form from the current field text; clientType is fixed to 1 and
     * clientInfo is the device model.
     */
    public final void submitLogin() {
        showLoading();
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("username", mUserView.getText().toString());
        paramsMap.put("password", mPasswordView.getText().toString());
        paramsMap.put("clientType", "1");
        paramsMap.put("clientInfo", DeviceUtils.getModel());
        // The id stored locally for this user name is sent only when nonzero, since 0 means none
        // is stored; both lookup and username use the untrimmed field text.
        long mqttId = LoginUtils.getStoredLong(mUserView.getText().toString());
        if (mqttId != 0)//有本地Id则传递，
            paramsMap.put("mqttId", mqttId + "");
        //是否需要验证码处理
        if (mNeedImageCode) {
            String imageCode = mImageCodeEdt.getText().toString().trim();
            paramsMap.put("imageCode", imageCode);
        }

        HttpRequest httpRequest = new HttpRequest(this);
        String baseUrl = ServerUrls.getLoginPasswordUrl();
        httpRequest.post(baseUrl, paramsMap, 1);
    }

    @Override
    public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception e) {
        if (!super.onHttpFailure(requestInfo, e)) {
            return false;
        }
        if (requestInfo.getRequestCode() == 1) {
            showLoginFailed(null);
        } else if (requestInfo.getRequestCode() == 4) {
            showPlaceError();
        }
        return true;
    }

    /**
     * 获取家庭列表失败提示
     */
    public final void showPlaceError() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_place_get_network));
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object result) {
        if (!super.onHttpSuccess(requestInfo, result)) {
            return false;
        }
        dismissLoading();
        if (requestInfo.getRequestCode() == 3) {//获取需要验证码处理
            BaseBean baseBean = ResponseParser.parseBaseBean(result);
            // Reset before parsing, so any non-200 answer leaves the picture code off; only a 200
            // answer that isImageCode accepts turns it on and loads a picture.
            mNeedImageCode = false;
            if (baseBean.code == 200) {
                mNeedImageCode = ResponseParser.isImageCode(result);
                if (mNeedImageCode) {//获取验证码
                    loadImageCode();
                }
            }
        } else if (requestInfo.getRequestCode() == 2) {
            // Request 2 returns raw picture bytes, decoded straight into a bitmap for the code
            // image.
            byte[] imgStr = (byte[]) result;
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgStr, 0, imgStr.length);
            mImageCodeImv.setImageBitmap(bitmap);
        } else if (requestInfo.getRequestCode() == 1) {//登录
            BaseBean baseBean = ResponseParser.parseBaseBean(result);
            LoginSession loginBean = ResponseParser.parseLogin(result);
            // Login counts as good only with status 200 and a parsed session that has user info
            // and a nonzero mqtt id; the session is stored before the place list (request 4) is
            // requested.
            if (baseBean.code == 200 && loginBean != null && loginBean.getUserInfo() != null && loginBean.getMqttId() != 0) {
                LoginUtils.saveLoginSession(new LoginSession(loginBean.getSessionId(), loginBean.getUserInfo(), loginBean.getMqttId()));
                requestEnvList();
                //获取家庭列表
            } else {
                // Shows the server's message, or the generic failure text when it is empty, then
                // repeats the picture-code check so the code state and picture are refreshed.
                showLoginFailed(baseBean.msg);
                //登录失败，重新获取验证码
                checkImageCode();
            }
        } else if (requestInfo.getRequestCode() == 4) {//家庭列表
            BaseBean baseBean = ResponseParser.parseBaseBean(result);
            if (baseBean.code == 200) {
                List<PlaceInfoBean> placeInfoBeans = ResponseParser.parsePlaceInfos(result);
                // The place list goes to LoginUtils before navigating; a null or empty list opens
                // place management, otherwise the main screen.
                LoginUtils.chooseCurrentPlace(placeInfoBeans);
                if (placeInfoBeans == null || placeInfoBeans.isEmpty()) {//跳到家庭管理
                    openPlaceManager();
                } else {
                    openMain();
                }
            } else {
                // A non-200 answer only shows its message and the screen stays open.
                showLongToast(baseBean.msg);
            }
        }
        return true;
    }

    public final void requestEnvList() {
        HttpRequest httpRequest = new HttpRequest(this);
        String url = ServerUrls.getEnvListUrl();
        httpRequest.get(url, 4);
    }

    public final void openPlaceManager() {
        // Both exits finish this activity, so going back does not return to login.
        startActivity(new Intent(this, PlaceMgmtActivity.class));
        finish();
    }

    public final void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public final void openRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public final void openFindPassword() {
        startActivity(new Intent(this, FindPasswordActivity.class));
    }

    /**
     * 填充传入的用户名或最近的登录记录
     */
    public final void fillSavedLogin() {
        // An incoming loginName extra wins: it fills the name only, leaves the password empty and
        // unticks remember. Otherwise the first saved record, if any, fills both fields with its
        // decrypted password and ticks remember.
        mRecords = LoginUtils.loadLoginRecords();
        String defaultUser = getIntent().getStringExtra("loginName");
        if (!TextUtils.isEmpty(defaultUser)) {
            mUserView.setText(defaultUser);
            mRemPassword.setChecked(false);
        } else if (!mRecords.isEmpty()) {
            mUserView.setText(mRecords.get(0).getLoginName());
            mPasswordView.setText(mRecords.get(0).decryptPassword());
            mRemPassword.setChecked(true);
        }
    }

    public final void showLoginFailed(String errorMsg) {
        dismissLoading();
        showLongToast(TextUtils.isEmpty(errorMsg) ? StringResUtil.getMessage(this, R.string.err_login_failed) : errorMsg);
    }

    /**
     * With consent already stored it goes straight to the permission request; otherwise it builds
     * a message whose agreement and privacy words become links.
     */
    public final void showAgreementDialog() {
        if (AppStorage.isAgreementAccepted()) {
            requestPermissions();
        } else {
            String message = getString(R.string.splash_agreement_message);
            // Each link covers its found text from index to index plus length; text found at 12
            // with 4 characters spans 12 to 16. Both strings must occur in the message, since an
            // index of -1 gives an invalid span range.
            int agreementIndex = message.indexOf(getString(R.string.splash_agreement));
            int agreementLen = getString(R.string.splash_agreement).length();
            int privacyIndex = message.indexOf(getString(R.string.splash_privacy));
            int privacyLen = getString(R.string.splash_privacy).length();
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(message);
            ClickableSpan agreementClick = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openAgreementPage(LoginActivity.this);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ColorUtils.getColor(R.color.colorAccent));
                    // Links take the accent colour with no underline.
                    ds.setUnderlineText(false);
                }
            };
            ClickableSpan privacyClick = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openPrivacyPage(LoginActivity.this);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ColorUtils.getColor(R.color.colorAccent));
                    ds.setUnderlineText(false);
                }
            };
            spannableStringBuilder.setSpan(agreementClick, agreementIndex, agreementIndex + agreementLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(privacyClick, privacyIndex, privacyIndex + privacyLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            new CommonDialog(LoginActivity.this)
                    .setTitle(getString(R.string.splash_agreement_title))
                    .setMessage(spannableStringBuilder)
                    .setMessagePadding(30)
                    .setPositiveText(R.string.splash_agree)
                    .setNegativeText(R.string.splash_disagree)
                    .setOnPositiveListener(this::acceptAgreement)
                    .setOnNegativeListener(LoginActivity::declineAgreement)
                    .show();
        }
    }

    /**
     * Accepting stores consent and then requests permissions; returning true is handed back to
     * CommonDialog.
     */
    private boolean acceptAgreement() {
        AppStorage.saveAgreementAccepted(true);
        requestPermissions();
        return true;
    }

    /**
     * Declining consent exits the whole app, so the screen is never used without consent.
     */
    public static boolean declineAgreement() {
        AppUtils.exitApp();
        return true;
    }

    /**
     * These static helpers let the anonymous link spans call back into this activity.
     */
    public static void openPrivacyPage(LoginActivity loginActivity) {
        loginActivity.openPrivacy();
    }

    public static void openAgreementPage(LoginActivity loginActivity) {
        loginActivity.openAgreement();
    }

    /**
     * 获取图形验证码
     */
    public final void loadImageCode() {
        // Reveals the picture-code row the first time it is needed, then requests a new picture as
        // request 2, which onHttpSuccess decodes.
        RelativeLayout view = findViewById(R.id.rl_login_image_code);
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        HttpRequest httpRequest = new HttpRequest(this);
        String imgURL = ServerUrls.getImageCodeUrl();
        httpRequest.get(imgURL, 2, 1);
    }


    /**
     * Request code that EasyPermissions passes back to the granted and denied callbacks.
     */
    public final int PERMISSION_REQUEST_CODE = 1044;

    /**
     * Requests fine and coarse location, with the given rationale and theme, only when not all of
     * them are already held.
     */
    public final void requestPermissions() {
        String[] perms = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};

        HashMap<String, Boolean> permMap = new HashMap<>();
        for (String perm : perms) {
            permMap.put(perm, false);
        }
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, PERMISSION_REQUEST_CODE, perms)
                    .setRationale(R.string.perm_first_req)
                    .setTheme(R.style.EasyPermissions)
                    .build());
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        CommonDialog commonDialog = new CommonDialog(this);
        commonDialog
                .setMessage(getString(R.string.perm_first_failed_message))
                .setTitle(getString(R.string.perm_first_failed_title))
                .setSingleButton(true)
                .setOnPositiveListener(LoginActivity::dismissDialog)
                .show();
    }

    public static boolean dismissDialog() {
        AppUtils.launchAppDetailsSettings();
        return true;
    }

    /**
     * 通过系统回调将结果返回给EasyPermissions
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 是否通过
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding to EasyPermissions is what leads to onPermissionsGranted or
        // onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, LoginActivity.this);
    }

    /**
     * 显示登录记录下拉列表
     */
    public final void showRecordPopup() {
        // With no saved accounts only a short toast is shown.
        if (mRecords.isEmpty()) {
            showShortToast(R.string.login_no_record);
            return;
        }
        View m2ListView = LayoutInflater.from(this).inflate(R.layout.ppw_login_record, null);
        LoginRecordAdapter loginRecordAdapter = new LoginRecordAdapter(R.layout.item_login_record, mRecords);
        loginRecordAdapter.addChildClickViewIds(R.id.iv_login_record_delete);
        loginRecordAdapter.setOnItemClickListener(this::fillRecord);
        loginRecordAdapter.setOnItemChildClickListener(this::deleteRecord);

        RecyclerView mRecyclerView = m2ListView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(loginRecordAdapter);
        KeyboardUtils.hideSoftInput(this);
        // The popup takes the user field's measured width and sits 1 pixel below it; outside
        // touches close it, and the keyboard is hidden first so it does not cover the list.
        mListPopup = new CustomPopWindow.PopupWindowBuilder(this).setView(m2ListView).enableBackgroundDark(false).enableOutsideTouchableDissmiss(true)
                .setAnimationStyle(R.style.dropdown_anim).size(mUserView.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT).create().showAsDropDown(mUserView, 0, 1);

        mListPopup.getPopupWindow().setOnDismissListener(this::onPopupDismiss);
    }

    /**
     * Picking a record fills the name and decrypted password, ticks remember and closes the popup.
     */
    private void fillRecord(BaseQuickAdapter adapter, View view, int position) {
        LoginRecord loginRecord = (LoginRecord) adapter.getItem(position);
        mUserView.setText(loginRecord.getLoginName());
        mPasswordView.setText(loginRecord.decryptPassword());
        mRemPassword.setChecked(true);
        mListPopup.dissmiss();
    }

    /**
     * Deleting removes the record from storage (mRecords takes the returned list) and from the
     * adapter's data, then animates the row out; the popup closes once no records remain.
     */
    private void deleteRecord(BaseQuickAdapter adapter, View view, int position) {
        LoginRecord loginRecord = (LoginRecord) adapter.getItem(position);
        mRecords = LoginUtils.removeLoginRecord(loginRecord.getLoginName());
        adapter.getData().remove(position);
        adapter.notifyItemRemoved(position);
        if (mRecords.size() <= 0) {
            mListPopup.dissmiss();
        }
    }

    /**
     * Each row shows only the login name; the delete icon is wired up in showRecordPopup.
     */
    public class LoginRecordAdapter extends BaseQuickAdapter<LoginRecord, BaseViewHolder> {
        public LoginRecordAdapter(int item, List<LoginRecord> records) {
            super(item, records);
        }

        @Override
        public void convert(BaseViewHolder helper, LoginRecord item) {
            helper.setText(R.id.tv_login_record_user, item.getLoginName());
        }
    }

    /**
     * Runs when the popup window is dismissed, for example by an outside touch.
     */
    private void onPopupDismiss() {
        mListPopup.dissmiss();
    }
}
