/*
 * Lets the user pick or type a Wi-Fi SSID and a password for a hassbox, then posts both to that
 * box. The box JSON and the auth token arrive as intent extras in initData, and the starting SSID
 * is the box's current WLAN connection. Tapping the SSID field fetches the box's Wi-Fi list under
 * REQUEST_SSID and shows it in a ChoiceDialog that has a manual-entry row. Tapping the password
 * field opens a text dialog, and the submit button validates both values and posts them under
 * REQUEST_SUBMIT. Both HTTP callbacks branch on the request code, and the ssid and password fields
 * are the shared state that the dialogs write and submit reads.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.JsonUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.HassboxBean;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * Hassbox WiFi设置
 */
public class HassBoxWiFiActivity extends BaseActivity {

    /**
     * Raw value of the "token" extra, sent unchanged as the Authorization header on both requests.
     */
    public String token;
    /**
     * Parsed from the "hassbox" extra; supplies the title, the tips flag, the current WLAN
     * connection and both request URLs.
     */
    public HassboxBean hassBox;

    public TextView wifiSsid;
    public TextView wifiPassword;

    /**
     * Request codes passed to HttpRequest and compared in onHttpSuccess and onHttpFailure to tell
     * the SSID-list response from the submit response.
     */
    public final int REQUEST_SSID = 1;
    public final int REQUEST_SUBMIT = 2;
    /**
     * Kept so that a refresh can dismiss the dialog still on screen before a new one is built.
     */
    public ChoiceDialog choiceDialog;

    /**
     * Chosen SSID; starts as the box's current WLAN connection and is later replaced by a list
     * row's text or by trimmed manual entry.
     */
    public String ssid = "";

    /**
     * Stays empty until the password dialog confirms, so submit refuses to send before then.
     */
    public String password = "";

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_ssid) {
            requestGetSSID();
        } else if (id == R.id.tv_password) {
            showPasswordDialog();
        } else if (id == R.id.btn_submit) {
            submit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before views are looked up, initData must fill
        // hassBox before initTitleBarViews reads its name, and wifiSsid must be found before
        // updateSsidText writes to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hassbox_wifi);
        initData();
        initTitleBarViews();
        bindClickListeners();
        updateSsidText();
    }

    @Override
    public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception e) {
        // When the base class declines the failure, false is passed on and nothing below runs.
        if (!super.onHttpFailure(requestInfo, e)) {
            return false;
        }

        if (requestInfo.getRequestCode() == REQUEST_SSID) {
            getInfoFail(getString(R.string.connect_timeout));
        } else if (requestInfo.getRequestCode() == REQUEST_SUBMIT) {
            // A failed submit toasts the timeout message, still reports RESULT_OK to the caller
            // and closes the screen.
            submitFail(false, getString(R.string.connect_timeout));
            setResult(RESULT_OK);
            finish();
        }

        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object result) {
        if(!super.onHttpSuccess(requestInfo, result)){
            return false;
        }
        if (requestInfo.getRequestCode() == REQUEST_SSID) {
            // 获取SSID列表结果
            Gson jsonParser = new Gson();

            // The response is read twice: through Gson for code and msg, and through a cast for
            // the data array, so result must be a JSONObject here.
            BaseBean baseBean = jsonParser.fromJson(result.toString(), BaseBean.class);
            if (baseBean.code == 200) {
                JSONArray data = null;
                try {
                    data = ((JSONObject) result).getJSONArray("data");
                    // A missing or non-array data field throws before the dialog is built and is
                    // only logged, but updateSsidText below still dismisses the loading indicator.
                    choiceSsid(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateSsidText();
            } else {
                getInfoFail(baseBean.msg);
            }
        } else if (requestInfo.getRequestCode() == REQUEST_SUBMIT) {
            BaseBean baseBean = new Gson().fromJson(
                    result.toString(), BaseBean.class);
            // A 200 and any other code both end here, dismissing loading and toasting the server's
            // msg.
            submitFail(baseBean.code == 200, baseBean.msg);

        }

        return true;
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        token = intent.getStringExtra("token");
        Gson jsonParser = new Gson();
        hassBox = jsonParser.fromJson(intent.getStringExtra("hassbox"),
                HassboxBean.class);
        // Seeds the SSID with the box's current connection so the field is filled on first
        // display.
        ssid = hassBox.getWlanConnection();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        int[] viewIds = {R.id.tv_ssid, R.id.tv_password, R.id.btn_submit};
        for (int viewId : viewIds) {
            findViewById(viewId).setOnClickListener(this);
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(hassBox.name);
        wifiSsid = findViewById(R.id.tv_ssid);
        wifiPassword = findViewById(R.id.tv_password);

        if (hassBox.isTipsNeeded()) {
            findViewById(R.id.tv_tips).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取Hassbox WiFi SSID 列表
     */
    public final void requestGetSSID() {
        // Loading stays visible until choiceSsid, getInfoFail or updateSsidText dismisses it.
        showLoading();
        HttpRequest getInfoRequest = new HttpRequest(this);
        getInfoRequest.addHeader("Authorization", token);
        String connectWifiUrl = hassBox.getWifiListUrl();
        getInfoRequest.get(connectWifiUrl, REQUEST_SSID);
    }

    /**
     * 获取SSID列表失败
     */
    public final void getInfoFail(String msg) {
        dismissLoading();
        showLongToast(msg);
    }

    /**
     * 选择SSID
     */
    public final void choiceSsid(JSONArray data) {
        dismissLoading();
        List<String> ssidList = new ArrayList<>();
        // A null array still yields a dialog holding only the manual-entry row; entries that are
        // not objects are logged and skipped, and entries with an empty or missing ssid are
        // dropped.
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject item = data.getJSONObject(i);
                    String ssid = JsonUtils.getString(item, "ssid", "");
                    if (!TextUtils.isEmpty(ssid)) {
                        ssidList.add(ssid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        List<ChoiceItem> choiceItems = new ArrayList<>();
        // The manual-entry row uses position -1, which onSsidChosen maps to the typing dialog;
        // list rows use their index in ssidList, starting at 0.
        choiceItems.add(new ChoiceItem("", getString(R.string.IG103_wifi_manual), -1, false));
        for (int i = 0; i < ssidList.size(); i++) {
            String ssid = ssidList.get(i);

            // A row is pre-selected when its name equals the box's current WLAN connection, not
            // the SSID chosen so far; e.g. with connection "Home" and list [Guest, Home], the row
            // at position 1 is marked.
            if (!TextUtils.isEmpty(ssid))
                choiceItems.add(new ChoiceItem("",
                        ssid,
                        i, ssid.equals(hassBox.getWlanConnection())));
        }
        String title = getString(R.string.wifi_ssid);

        // The dialog's refresh listener calls requestGetSSID, which leads back here, so the
        // earlier dialog is closed before its replacement is shown.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(this);
        choiceDialog.setTitleText2(title)
                .setItems(choiceItems)
                .setMode(2)
                .setSelectListener(new ChoiceDialog.ChoiceSelectListener() {
                    @Override
                    public void onSelect(ChoiceItem choiceItem) {
                        onSsidChosen(choiceItem);
                    }
                })
                .setRefreshListener(new ChoiceDialog.ChoiceRefreshListener() {
                    @Override
                    public void onRefresh() {
                        requestGetSSID();
                    }
                })
                .show();
    }

    private void onSsidChosen(ChoiceItem ssid) {
        // Any other row copies its text into ssid as is, without trimming.
        if (ssid.getPos() == -1) {
            showSsidDialog();
        } else {
            this.ssid = ssid.getText();
            updateSsidText();
        }

    }

    /**
     * 输入路由器wifi密码
     */
    public final void showPasswordDialog() {
        // Input is shown as a visible password and capped at 31 characters, the same upper bound
        // that submit checks.
        new CommonEditTextDialog<>(HassBoxWiFiActivity.this)
                .setText(password)
                .setTitleText(getString(R.string.IG1_wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setMaxLength(31)
                .setConfirmListener(new CommonEditTextDialog.TextConfirmListener() {
                    @Override
                    public boolean onConfirm(String text) {
                        return onPasswordEntered(text);
                    }
                }).show();
    }

    /**
     * 密码设置结果
     */
    private boolean onPasswordEntered(String password) {
        this.password = password;
        updateSsidText();
        // Returning true lets the dialog close; updateSsidText only rewrites wifiSsid, so
        // wifiPassword's text is left as it was.
        return true;
    }

    /**
     * 输入wifi名称
     */
    public final void showSsidDialog() {
        CommonEditTextDialog<String> dialog = new CommonEditTextDialog<>(HassBoxWiFiActivity.this);
        dialog.setTitleText(getString(R.string.wifi_ssid))
                .setConfirmText(R.string.next)
                .setHint(R.string.case_sensitive)
                .setMaxLength(31)
                .setText(ssid)
                .setConfirmListener(new CommonEditTextDialog.TextConfirmListener() {
                    @Override
                    public boolean onConfirm(String text) {
                        // Input is trimmed, so a name made only of spaces becomes empty and submit
                        // rejects it.
                        ssid = text.trim();
                        updateSsidText();
                        return true;
                    }
                }).show();

    }

    /**
     * 提交WiFi名称和密码
     */
    public final void submit() {
        if (TextUtils.isEmpty(ssid)) {
            showLongToast(R.string.hassbox_wifi_ssid_null);
            return;
        }
        // Accepted length is 8 to 31 characters; e.g. a 7-character password gets the same toast
        // as an empty one.
        if (TextUtils.isEmpty(password) || password.length() < 8 || password.length() > 31) {
            showLongToast(R.string.hassbox_wifi_password_null);
            return;
        }
        showLoading();
        // Sent as form parameters to the box's connect URL, with the same token header as the list
        // request.
        Map<String, String> params = new HashMap<>();

        params.put("ssid", ssid);
        params.put("password", password);

        HttpRequest getInfoRequest = new HttpRequest(HassBoxWiFiActivity.this);
        getInfoRequest.addHeader("Authorization", token);
        String connectWifiUrl = hassBox.getConnectWifiUrl();
        getInfoRequest.post(connectWifiUrl, params, REQUEST_SUBMIT);
    }

    public final void submitFail(boolean success, String msg) {
        dismissLoading();
        showLongToast(msg);
    }

    public final void updateSsidText() {
        // Also dismisses loading, which is why onHttpSuccess calls it after choiceSsid to clear
        // the indicator that requestGetSSID showed.
        dismissLoading();
        wifiSsid.setText(ssid);
    }

}
