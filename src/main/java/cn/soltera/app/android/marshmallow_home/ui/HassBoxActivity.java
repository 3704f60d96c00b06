/*
 * Shows and controls one discovered box: the constructor takes the current place, and onCreate
 * decodes the box from the launching intent, fills the header and wires the clicks. It then starts
 * a status fetch. Each action (bind, unbind, SSH toggle, two kinds of reset) shows a loading state
 * and sends an HttpRequest tagged with its own request code. onHttpSuccess and onHttpFailure route
 * replies by that code to a matching result handler. A successful action triggers another status
 * fetch, whose reply updates the shared hassbox bean and redraws the status views.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.blankj.utilcode.util.ClipboardUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.HassboxBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

public class HassBoxActivity extends BaseActivity {
    /**
     * Decoded from the "hassbox" intent extra in initData; every status fetch then updates this
     * same object in place through parseStatus.
     */
    public HassboxBean hassbox;
    /**
     * Taken from LoginUtils when the activity is constructed; its env key feeds the bind
     * parameters, the status URL and the Authorization token.
     */
    public PlaceInfoBean placeInfo;

    /**
     * Set in onCreate as "Bearer " plus the place env key and sent as the Authorization header on
     * the reset, unbind and SSH requests.
     */
    public String token;
    /**
     * Title-bar action view created in initTitleBarViews; it must exist before bindClickListeners
     * and onClick use it.
     */
    public Button bindButton;

    /**
     * Request codes 1 to 6 tag each HttpRequest so the success and failure callbacks can tell
     * which action a reply belongs to; they must stay distinct.
     */
    public int infoRequest = 1;
    public int sshRequest = 2;
    public int bindRequest = 3;
    public int unbindRequest = 4;
    public int hassResetRequest = 5;
    public int deviceResetRequest = 6;

    public HassBoxActivity() {
        placeInfo = LoginUtils.getCurrentPlace();
    }

    /**
     * Unlike the other actions, bind posts the env key as a form parameter and adds no
     * Authorization header.
     */
    public final void requestBind() {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("env_key", placeInfo.getEnvKey());
        new HttpRequest(this)
                .post(hassbox.getAuthoriseUrl(), params, bindRequest);
    }

    /**
     * Shared ending for bind: clears loading and shows the message, and on success refetches
     * status so the button label and status rows follow the new state.
     */
    public final void onBindResult(boolean isSuccess, String msg) {
        dismissLoading();
        showLongToast(msg);
        if (isSuccess) {
            requestInfo();
        }
    }

    public final void openConsoleUrl(HassboxBean hassbox) {
        Uri webUri = Uri.parse(hassbox.getHassUrl());
        Intent linkIntent = new Intent();
        linkIntent.setAction(Intent.ACTION_VIEW);
        linkIntent.setData(webUri);
        this.startActivity(linkIntent);
    }

    public final void copyConsoleUrl(HassboxBean hassbox) {
        ClipboardUtils.copyText(hassbox.getHassUrl());
        showLongToast(R.string.copy_success);
    }

    /**
     * The reply arrives in onHttpSuccess under infoRequest; there it refreshes the views, and on
     * failure it goes to onInfoFailure.
     */
    public final void requestInfo() {
        showLoading();
        new HttpRequest(this)
                .get(hassbox.getDeviceStatusUrl(placeInfo.getEnvKey()), infoRequest);
    }

    public final void onInfoFailure(String msg) {
        dismissLoading();
        showLongToast(msg);
    }

    /**
     * All three reset-URL actions post to the same endpoint and differ only in op_type: "3" here,
     * "1" for the Home Assistant reset and "2" for unbind.
     */
    public final void requestDeviceReset() {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("op_type", "3");
        new HttpRequest(this)
                .addHeader("Authorization", token)
                .post(hassbox.getResetUrl(), params, deviceResetRequest);
    }


    /**
     * The reset is only sent from the dialog's positive listener, so dismissing the dialog sends
     * nothing.
     */
    public final void showDeviceResetDialog() {
        new CommonDialog(this)
                .setTitle(getString(R.string.hassbox_config_reset_title))
                .setMessage(R.string.hassbox_config_reset_message)
                .setOnPositiveListener(() -> onConfirmDeviceReset())
                .show();
    }


    private void onConfirmDeviceReset() {
        requestDeviceReset();
    }

    public final void onDeviceResetResult(boolean isSuccess, String msg) {
        dismissLoading();
        showLongToast(msg);
        if (isSuccess) {
            requestInfo();
        }

    }

    /**
     * Same endpoint and header as the device reset, with op_type "1".
     */
    public final void requestHassReset() {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("op_type", "1");
        new HttpRequest(this)
                .addHeader("Authorization", token)
                .post(hassbox.getResetUrl(), params, hassResetRequest);
    }

    public final void showHassResetDialog() {
        new CommonDialog(this)
                .setTitle(getString(R.string.hassbox_config_hass_reset_title))
                .setMessage(R.string.hassbox_config_hass_reset_message)
                .setOnPositiveListener(() -> onConfirmHassReset()).show();
    }

    private void onConfirmHassReset() {
        requestHassReset();
    }

    public final void onHassResetResult(boolean isSuccess, String msg) {
        dismissLoading();
        showLongToast(msg);
        if (isSuccess) {
            requestInfo();
        }

    }

    /**
     * Reached from the bind button when bind_status is true; posts op_type "2" to the reset URL.
     */
    public final void requestUnbind() {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("op_type", "2");
        new HttpRequest(this)
                .addHeader("Authorization", token)
                .post(hassbox.getResetUrl(), params, unbindRequest);
    }

    public final void onUnbindResult(boolean isSuccess, String msg) {
        dismissLoading();
        showLongToast(msg);
        if (isSuccess) {
            requestInfo();
        }
    }

    /**
     * Called only after a successful status reply; it clears the loading state itself. Each
     * CheckedTextView's checked flag mirrors the same boolean as its text.
     */
    public final void refreshStatusViews() {
        dismissLoading();
        CheckedTextView cb = findViewById(R.id.tv_eth_status);
        cb.setText(hassbox.isEthConnected() ? R.string.connected : R.string.disconnected);
        cb.setChecked(hassbox.isEthConnected());

        cb = findViewById(R.id.tv_wifi_status);
        cb.setText(hassbox.isWlanConnected() ? R.string.connected : R.string.disconnected);
        cb.setChecked(hassbox.isWlanConnected());

        TextView tv = findViewById(R.id.tv_wifi_ssid);
        tv.setText(getString(R.string.hassbox_net_wifi_ssid, hassbox.getWlanConnection()));
        // The SSID line is shown only while WLAN is connected and is removed from layout
        // otherwise.
        tv.setVisibility(hassbox.isWlanConnected() ? View.VISIBLE : View.GONE);

        cb = findViewById(R.id.tv_console_status);
        cb.setText(hassbox.homeassistant_running ? R.string.enabled : R.string.disabled);
        cb.setChecked(hassbox.homeassistant_running);

        tv = findViewById(R.id.tv_console_url);
        tv.setText(hassbox.getHassUrl());

        cb = findViewById(R.id.tv_ssh_status);
        cb.setText(hassbox.remote_ssh_enable ? R.string.enabled : R.string.disabled);
        cb.setChecked(hassbox.remote_ssh_enable);

        // This row is inverted: when SSH is enabled it reads "disable" and is unchecked. onClick
        // passes this checked state straight to requestSshToggle, so a click asks for the opposite
        // of the current state.
        cb = findViewById(R.id.tv_ssh_remote);
        cb.setText(hassbox.remote_ssh_enable ? R.string.disable : R.string.enable);
        cb.setChecked(!hassbox.remote_ssh_enable);

        // The label is refreshed here because a successful bind or unbind changes bind_status on
        // the next status fetch.
        if (hassbox.bind_status) {
            bindButton.setText(R.string.hassbox_config_unbind);
        } else {
            bindButton.setText(R.string.hassbox_config_bind);
        }
    }

    /**
     * Sends a PUT to the URL built for the requested state, with no body parameters, tagged
     * sshRequest.
     */
    public final void requestSshToggle(boolean active) {
        showLoading();
        new HttpRequest(this)
                .addHeader("Authorization", token)
                .put(hassbox.getRemoteSshUrl(active), sshRequest);
    }

    public final void onSshResult(boolean isSuccess, String msg) {
        dismissLoading();
        showLongToast(msg);
        if (isSuccess) {
            requestInfo();
        }
    }

    /**
     * Wi-Fi management needs the box to be bound and to grant permission; if either check fails, a
     * toast explains why and nothing opens.
     */
    public final void openWifiSettings() {
        if (!hassbox.bind_status) {
            showLongToast(R.string.hassbox_config_err_unbound);
            return;
        }
        if (!hassbox.has_perm) {
            showLongToast(R.string.hassbox_config_err_perm);
            return;
        }
        Intent intent = new Intent(this, HassBoxWiFiActivity.class);
        Gson jsonParser = new Gson();
        intent.putExtra("hassbox", jsonParser.toJson(hassbox));
        intent.putExtra("token", token);
        // 7878 is matched in onActivityResult; the bean and token go across as strings so the next
        // screen can call the same endpoints.
        startActivityForResult(intent, 7878);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the Wi-Fi screen closes this screen as well; any other result just
        // refetches status.
        if (requestCode == 7878) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            } else {
                requestInfo();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: initData must set hassbox before initTitleBarViews reads it, and
        // initTitleBarViews creates bindButton, which bindClickListeners then uses.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hassbox);
        initData();
        initTitleBarViews();
        bindClickListeners();
        // The token is built before the first request, since the Authorization-header actions read
        // it.
        token = "Bearer " + placeInfo.getEnvKey();

        requestInfo();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int vid = view.getId();
        if (vid == R.id.tv_console_web) {
            openConsoleUrl(hassbox);
        } else if (vid == R.id.tv_console_copy) {
            copyConsoleUrl(hassbox);
        } else if (vid == R.id.tv_ssh_remote) {
            // Example: with SSH enabled, refreshStatusViews left this view unchecked, so active is
            // false and the request turns SSH off.
            boolean active = ((CheckedTextView) view).isChecked();
            requestSshToggle(active);
        } else if (vid == R.id.tv_hass_reset) {
            showHassResetDialog();
        } else if (vid == R.id.tv_reset) {
            showDeviceResetDialog();
        } else if (vid == R.id.tv_wifi_mgmt) {
            openWifiSettings();
        } else if (vid == bindButton.getId()) {
            if (hassbox.bind_status) {
                requestUnbind();
            } else {
                requestBind();
            }
        }
    }

    @Override
    public void initData() {
        super.initData();
        String strHassbox = getIntent().getStringExtra("hassbox");
        // Gson maps the JSON string written by the list screen (or the Wi-Fi screen's caller) back
        // into a HassboxBean.
        hassbox = new Gson().fromJson(strHassbox, HassboxBean.class);

    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        int[] ids = {
                R.id.tv_console_web,
                R.id.tv_console_copy,
                R.id.tv_ssh_remote,
                R.id.tv_hass_reset,
                R.id.tv_reset,
                R.id.tv_wifi_mgmt
        };
        for (int vid : ids) {
            findViewById(vid).setOnClickListener(this);
        }

        // Registered separately because bindButton is created by the title bar rather than found
        // by a known id.
        bindButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(hassbox.name);
        TextView tv = findViewById(R.id.tv_name);
        tv.setText(hassbox.name);
        tv = findViewById(R.id.tv_ip);
        tv.setText(hassbox.host);
        tv = findViewById(R.id.tv_sn);
        tv.setText(hassbox.sn);
        // The initial label comes from the bind status carried in the intent; refreshStatusViews
        // updates it later.
        if (hassbox.bind_status) {
            bindButton = showTitleBarActionText(R.string.hassbox_config_unbind);
        } else {
            bindButton = showTitleBarActionText(R.string.hassbox_config_bind);
        }
    }

    @Override
    public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception e) {
        // If the base class declines the failure, this returns false without touching the
        // per-request handlers. Otherwise every request code reports a connect-timeout message.
        if (!super.onHttpFailure(requestInfo, e)) {
            return false;
        }
        final int requestId = requestInfo.getRequestCode();
        if (requestId == infoRequest) {
            onInfoFailure(getString(R.string.connect_timeout));
        } else if (requestId == sshRequest) {
            onSshResult(false, getString(R.string.connect_timeout));
        } else if (requestId == bindRequest) {
            onBindResult(false, getString(R.string.connect_timeout));
        } else if (requestId == unbindRequest) {
            onUnbindResult(false, getString(R.string.connect_timeout));
        } else if (requestId == hassResetRequest) {
            onHassResetResult(false, getString(R.string.connect_timeout));
        } else if (requestId == deviceResetRequest) {
            onDeviceResetResult(false, getString(R.string.connect_timeout));
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object obj) {
        if (!super.onHttpSuccess(requestInfo, obj)) {
            return false;
        }
        // Every branch first reads code and msg through BaseBean, and 200 counts as success.
        if (requestInfo.getRequestCode() == infoRequest) {
            Gson jsonParser = new Gson();
            BaseBean baseBean = jsonParser.fromJson(obj.toString(), BaseBean.class);
            if (baseBean.code == 200) {
                try {
                    // Status replies must be a JSONObject with a "data" object. If that is
                    // missing, the exception is printed and the views redraw from the previous
                    // status.
                    JSONObject jsonObject = (JSONObject) obj;
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    hassbox.parseStatus(dataObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshStatusViews();
            } else {
                onInfoFailure(baseBean.msg);
            }
        } else if (requestInfo.getRequestCode() == sshRequest) {
            Gson jsonParser = new Gson();
            BaseBean baseBean = jsonParser.fromJson(obj.toString(), BaseBean.class);
            onSshResult(baseBean.code == 200, baseBean.msg);
        } else if (requestInfo.getRequestCode() == bindRequest) {
            Gson jsonParser = new Gson();
            BaseBean baseBean = jsonParser.fromJson(obj.toString(), BaseBean.class);
            onBindResult(baseBean.code == 200, baseBean.msg);
        } else if (requestInfo.getRequestCode() == unbindRequest) {
            Gson jsonParser = new Gson();
            BaseBean baseBean = jsonParser.fromJson(obj.toString(), BaseBean.class);
            onUnbindResult(baseBean.code == 200, baseBean.msg);
        } else if (requestInfo.getRequestCode() == hassResetRequest) {
            Gson jsonParser = new Gson();
            BaseBean baseBean = jsonParser.fromJson(obj.toString(), BaseBean.class);
            onHassResetResult(baseBean.code == 200, baseBean.msg);
        } else if (requestInfo.getRequestCode() == deviceResetRequest) {
            Gson jsonParser = new Gson();
            BaseBean baseBean = jsonParser.fromJson(obj.toString(), BaseBean.class);
            onDeviceResetResult(baseBean.code == 200, baseBean.msg);
        }
        return true;
    }
}
