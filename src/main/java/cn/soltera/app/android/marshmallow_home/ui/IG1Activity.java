/*
 * Shows one device's settings and lets the user change them: working mode, room, network mode,
 * Wi-Fi SSID and password. Changes go out through DeviceUpdateApi. Each request returns a sequence
 * id, which is kept in one of the *RequestId fields; -1 means the send failed. Replies and
 * timeouts arrive through EventBus on the main thread and are routed by matching their seq against
 * those ids. Device data starts from the intent's JSON extras and is fetched again on onStart and
 * whenever the MQTT connection comes back. After a Wi-Fi change, a refresh dialog leads to a
 * reload, and the reloaded state decides whether a failure dialog appears.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.WifiUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DelayDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class IG1Activity extends BaseActivity {
    /**
     * Current device state; each parsed device-info reply replaces it, and its room id changes
     * locally only after a successful room request.
     */
    public DeviceBean device;
    public PlaceSettingsBean placeSettings;
    /**
     * Room picked in the room dialog; it is assigned before the request is sent so that
     * onSetRoomResult can copy its id into device on success.
     */
    public RoomBean room;

    public TextView modeText; // 工作模式: 主机, 从机
    public TextView roomText; // 房间
    public TextView statusText; // WIFI连接状态
    public TextView networkText; // 网络模式
    public TextView ssidText; // WIFI名称: SSID
    public TextView passwordText; // 密码
    /**
     * SSID preselected in the scanned list and offered as the manual-entry fallback; initData
     * clears it on a device hotspot, and onSsidChosen overwrites it when a scanned SSID is picked.
     */
    public String currentSsid;

    /**
     * Sequence ids of the pending requests, compared with the seq of incoming events; -1 means
     * nothing was sent or the send failed.
     */
    public int deviceRequestId = -1;
    public int roomRequestId = -1;
    public int scanRequestId = -1;
    public int wifiRequestId = -1;
    public int unsetWifiRequestId = -1;

    /**
     * Kept so that a scan reply can rebuild the SSID list, but only while that dialog is still
     * showing.
     */
    public ChoiceDialog choiceDialog;
    /**
     * Refresh dialog opened after a successful Wi-Fi set or unset; the next device-info reply
     * dismisses it.
     */
    public DelayDialog delayDialog;

    /**
     * Scanned SSIDs; null until the first successful scan reply, and each later reply replaces the
     * list rather than merging into it.
     */
    public List<String> ssidList = null;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The room row opens its picker directly, while the three network rows first pass through
        // a warning dialog; the number passed tells onGoOnConfirmed which editor to open next.
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_network) {
            showGoOnDialog(1);
        } else if (id == R.id.tv_ssid) {
            showGoOnDialog(2);
        } else if (id == R.id.tv_password) {
            showGoOnDialog(3);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ig1);

        // initData must run first because refreshUi reads device and placeSettings, and the views
        // must be found before their listeners are bound.
        initData(); // 加载界面数据
        initTitleBarViews(); // 初始化控件
        bindClickListeners(); // 绑定控件点击事件
        refreshUi(); // 刷新界面内容
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionEvent(MqttConnectionEvent event) {
        // After a reconnect the device info is requested again, since replies may have been lost
        // while disconnected; disconnect events do nothing.
        if (event.isConnected()) {
            requestDeviceInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        // A reply whose seq matches none of the pending ids is ignored.
        if (seq == deviceRequestId) {
            // A reply that yields no device shows the same error toast as a failed send.
            DeviceBean parsed = MqttResponseParser.parseFirstDevice(event);
            if (parsed != null) {
                device = parsed;
                onDeviceInfoLoaded();
            } else {
                showDeviceInfoError();
            }

        } else if (seq == scanRequestId) {
            // A scan reply with a nonzero ret is dropped silently; only the timeout path reports a
            // scan error.
            if (ret == 0) {
                ssidList = new ArrayList<>();
                JSONArray jsonArray = event.getDataArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // An entry that cannot be read as a string is logged and skipped, so the
                    // remaining SSIDs are still kept.
                    try {
                        String ssid = jsonArray.getString(i);
                        ssidList.add(ssid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The list is redrawn only if the SSID dialog is still open; otherwise the results
                // wait in ssidList until the dialog is next built.
                if (choiceDialog != null && choiceDialog.isShowing()) {
                    showSsidDialog();
                }
            }

        } else if (seq == roomRequestId) {
            // Any nonzero ret counts as a failed room change.
            onSetRoomResult(ret == 0);

        } else if (seq == wifiRequestId) {
            // The raw ret is passed on because 0 and 3 each get their own handling.
            onSetWifiResult(ret);

        } else if (seq == unsetWifiRequestId) {
            onUnsetWifiResult(ret);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A timeout is treated like a failed reply; the Wi-Fi handlers receive -1, which falls
        // into their generic error toast.
        int seq = event.getSeq();
        if (seq == deviceRequestId) {
            showDeviceInfoError();

        } else if (seq == roomRequestId) {
            onSetRoomResult(false);

        } else if (seq == scanRequestId) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_scan_wifi));

        } else if (seq == wifiRequestId) {
            onSetWifiResult(-1);

        } else if (seq == unsetWifiRequestId) {
            onUnsetWifiResult(-1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration happens before the request so that its reply can be delivered. Replies that
        // arrive after onStop unregisters are lost, and the info is requested again on the next
        // onStart.
        EventBus.getDefault().register(this);
        requestDeviceInfo();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();

        // Both extras are parsed from JSON, and the room is looked up by the id the device
        // carries.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
        room = placeSettings.findRoom(device.getRoom());
        // 手机连接的是设备热点时, 不作为默认SSID
        currentSsid = WifiUtils.getSsid(this);
        // For example, an SSID such as IoT_1234 becomes empty, so no scanned entry is preselected
        // and no phone SSID is offered for manual entry.
        if (currentSsid.contains("IoT_")) {
            currentSsid = "";
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        modeText = findViewById(R.id.tv_mode);
        roomText = findViewById(R.id.tv_room);
        statusText = findViewById(R.id.tv_status);
        networkText = findViewById(R.id.tv_network);
        ssidText = findViewById(R.id.tv_ssid);
        passwordText = findViewById(R.id.tv_password);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        roomText.setOnClickListener(this);
        networkText.setOnClickListener(this);
        ssidText.setOnClickListener(this);
        passwordText.setOnClickListener(this);
    }

    public final void refreshUi() {
        // The room is looked up again from device rather than taken from the room field, so the
        // title and room row follow the last confirmed room.
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));

        if (device.isPlacementManager()) {
            modeText.setText(R.string.IG1_mode_master);
        } else {
            modeText.setText(R.string.IG1_mode_slave);
        }

        roomText.setText(DeviceBean.getRoomLabel(placeSettings.findRoom(device.getRoom()), device));

        // The STA branch fills the status and Wi-Fi rows. The AP check below then overrides the
        // network label and hides the status row.
        int network = device.getNetwork();
        if (network == DeviceBean.NETWORK_STA) {
            networkText.setText(R.string.IG1_network_mode_1);

            ssidText.setVisibility(View.VISIBLE);
            passwordText.setVisibility(View.VISIBLE);

            int wifiStatus = device.getNetworkState();
            String wifiIp = device.getIpAddress();
            String ssid = device.getWifiSsid();
            String wifiPwd = device.getWifiPassword();

            // Each status code maps to its own label. 2 inserts the device IP, and 3 or any other
            // unlisted value shows the unknown text.
            if (wifiStatus == -1) {
                statusText.setText(R.string.IG1_wifi_status_sync);

            } else if (wifiStatus == 0) {
                statusText.setText(R.string.IG1_wifi_status_none);

            } else if (wifiStatus == 1) {
                statusText.setText(R.string.IG1_wifi_status_connecting);

            } else if (wifiStatus == 2) {
                String text = getString(R.string.IG1_wifi_status_connected, wifiIp);
                statusText.setText(text);

            } else if (wifiStatus == 4) {
                statusText.setText(R.string.IG1_wifi_status_invalid_ssid);

            } else if (wifiStatus == 5) {
                statusText.setText(R.string.IG1_wifi_status_invalid_password);

            } else {
                statusText.setText(R.string.IG1_wifi_status_unknown);
            }

            // With no SSID, the password row is cleared and disabled, so taps on it no longer
            // reach onClick.
            if (TextUtils.isEmpty(ssid)) {
                ssidText.setText("");
                passwordText.setText("");
                passwordText.setEnabled(false);
            } else {
                ssidText.setText(ssid);

                passwordText.setEnabled(true);
                if (TextUtils.isEmpty(wifiPwd)) {
                    passwordText.setText(R.string.IG1_wifi_status_none);
                } else {
                    // The password is masked with one asterisk per character; for example, abc123
                    // shows as ******.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < wifiPwd.length(); i++) {
                        sb.append("*");
                    }
                    passwordText.setText(sb.toString());
                }
            }
        } else {
            ssidText.setVisibility(View.GONE);
            passwordText.setVisibility(View.GONE);
        }

        // This check comes after the STA block, so every non-AP mode gets the status row made
        // visible again.
        if (network == DeviceBean.NETWORK_AP) {
            networkText.setText(R.string.IG103_network_mode_2);
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    public final void onDeviceInfoLoaded() {
        refreshUi();
        // refreshUi runs first so the screen shows the new state before any failure dialog appears
        // on top of it.
        handleWifiResultFailure();
    }

    private boolean onRefreshClicked() {
        requestDeviceInfo();
        return true;
    }

    private void onRefreshDelayDone() {
        requestDeviceInfo();
    }

    public final void handleWifiResultFailure() {
        // Any device-info reply closes the refresh dialog, whether the reload came from that
        // dialog or from onStart or a reconnect.
        if (delayDialog != null && delayDialog.isShowing()) {
            delayDialog.dismiss();
        }

        // 配网失败
        if (wifiRequestId != -1 && device.getNetwork() == DeviceBean.NETWORK_STA) {
            if (device.getNetworkState() != 2) {
                new CommonDialog(this)
                        .setSingleButton(true)
                        .setTitle(getString(R.string.error))
                        .setMessage(R.string.IG1_wifi_fail)
                        .show();
            }
            wifiRequestId = -1;
        }
    }

    public final void requestDeviceInfo() {
        // The id is stored before the check so that a later reply can be matched; -1 shows the
        // error at once.
        deviceRequestId = DeviceUpdateApi.queryDeviceWithTypes(device.getSn());
        if (deviceRequestId == -1) {
            showDeviceInfoError();
        }
    }

    public final void showDeviceInfoError() {
        showLongToast(StringResUtil.getMessage(this, R.string.err_get_device));
    }

    public final void showRoomDialog() {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(room)
                .setListener(this::onRoomChosen)
                .show();
    }

    private void onRoomChosen(RoomBean room) {
        setRoom(room);
    }

    public final void setRoom(RoomBean room) {
        this.room = room;

        showLoading();
        // showLoading is paired with the dismissLoading in onSetRoomResult, which a reply, a
        // timeout and a failed send all reach.
        roomRequestId = DeviceUpdateApi.setDeviceRoom(device.getSn(), room.getId());
        if (roomRequestId == -1) {
            onSetRoomResult(false);
        }
    }

    public final void onSetRoomResult(boolean result) {
        dismissLoading();
        if (result) { // success
            showShortToast(R.string.set_room_success);
            // device changes only on success, so a failed request leaves the displayed room as it
            // was, although the room field keeps the attempted choice.
            device.setRoom(room.getId());
            refreshUi();

        } else { // fail
            showLongToast(StringResUtil.getMessage(this, R.string.err_set_room));
        }
    }

    /**
     * Mode 1 leads to the network mode choice, 2 to the SSID list and 3 to the password; the
     * lambda carries the mode into onGoOnConfirmed.
     */
    public final void showGoOnDialog(int mode) {
        new DelayDialog(this)
                .setOkText(getString(R.string.format_go_on_delay))
                .setOkSeconds(5)
                .setTitle(getString(R.string.tips))
                .setMessage(getString(R.string.IG1_wifi_prepare, "IoT_xxxx"))
                .setPositiveText(R.string.go_on)
                .setOnPositiveListener(() -> onGoOnConfirmed(mode))
                .show();
    }

    private boolean onGoOnConfirmed(int mode) {
        // Mode 2 shows the list from any earlier scan at once and starts a fresh scan whose reply
        // redraws it. Any other value goes to the password dialog for the device's current SSID.
        if (mode == 1) {
            showNetworkModeDialog();
        } else if (mode == 2) {
            showSsidDialog();
            scanWifiList();
        } else {
            showPasswordDialog(device.getWifiSsid());
        }
        return true;
    }

    public final void scanWifiList() {
        scanRequestId = DeviceUpdateApi.queryLocalDevices();
        if (scanRequestId == -1) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_scan_wifi));
        }
    }

    public final void showNetworkModeDialog() {
        // Item data 1 and 2 are what onModeSelected later compares with the DeviceBean network
        // constants; the second option is added only when the device is a placement manager.
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(
                1,
                getString(R.string.IG1_network_mode_1),
                device.getNetwork() == DeviceBean.NETWORK_STA
        ));
        if (device.isPlacementManager()) {
            items.add(new ChoiceItem(
                    2,
                    getString(R.string.IG1_network_mode_2),
                    device.getNetwork() == DeviceBean.NETWORK_AP
            ));
        }

        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.IG1_network_mode))
                .setItems(items)
                .setFilterListener(this::onNetworkModeChosen)
                .show();
    }

    private boolean onNetworkModeChosen(List<ChoiceItem> items) {
        // Only the first selected item is used.
        onModeSelected((Integer) items.get(0).getData());
        return true;
    }

    public final void onModeSelected(int network) {
        // Ethernet and AP both go through the Wi-Fi unset confirmation; any other value starts the
        // SSID flow.
        if (network == DeviceBean.NETWORK_ETH || network == DeviceBean.NETWORK_AP) {
            showWifiUnsetDialog();
        } else {
            showSsidDialog();
            scanWifiList();
        }
    }

    public final void showWifiUnsetDialog() {
        new CommonDialog(this)
                .setMessage(R.string.IG1_wifi_unset_message)
                .setTitle(getString(R.string.IG1_wifi_unset_title))
                .setPositiveText(R.string.go_on)
                .setOnPositiveListener(this::onUnsetWifiConfirmed)
                .show();
    }

    private boolean onUnsetWifiConfirmed() {
        unsetWifi();
        return true;
    }

    public final void unsetWifi() {
        showLoading();
        // Follows the same id and -1 pattern as the other requests.
        unsetWifiRequestId = DeviceUpdateApi.queryLocalStatus();
        if (unsetWifiRequestId == -1) {
            onUnsetWifiResult(-1);
        }
    }

    public final void onUnsetWifiResult(int result) {
        dismissLoading();
        // 0 opens the refresh dialog and 3 shows a permission dialog. Any other value shows a
        // toast, including the -1 from timeouts and failed sends.
        if (result == 0) {
            showRefreshDelayDialog(
                    getString(R.string.IG1_wifi_unset_success_title),
                    String.format(getString(R.string.IG1_wifi_unset_success_message), "IoT_xxxx")
            );
        } else if (result == 3) {
            new CommonDialog(this)
                    .setMessage(getString(R.string.IG1_wifi_permission, "IoT_xxxx"))
                    .setTitle(getString(R.string.error))
                    .setSingleButton(true)
                    .show();
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.err_set_wifi));
        }
    }

    public final void showSsidDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        // The manual-entry item always comes first, with position -1, which is how onSsidChosen
        // tells it apart from scanned entries.
        items.add(new ChoiceItem("",
                getString(R.string.IG1_wifi_manual),
                -1, false));

        if (ssidList != null) {
            // Positions are indices into ssidList, so skipping empty SSIDs does not renumber the
            // rest; for the list "" and Home, the Home item gets position 1.
            for (int i = 0; i < ssidList.size(); i++) {
                String ssid = ssidList.get(i);
                if (!TextUtils.isEmpty(ssid)) {
                    items.add(new ChoiceItem("",
                            ssid,
                            i, ssid.equals(currentSsid)));
                }
            }
        }

        String title = getString(R.string.wifi_ssid);

        // Any open list is closed and a new one built, so a scan reply replaces the dialog rather
        // than stacking a second one on top.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(this);
        // The dialog's refresh action rescans, and that reply rebuilds this dialog through
        // onMqttMessageEvent.
        choiceDialog.setTitleText2(title)
                .setItems(items)
                .setMode(2)
                .setSelectListener(this::onSsidChosen)
                .setRefreshListener(this::rescanWifi)
                .show();
    }

    private void rescanWifi() {
        scanWifiList();
    }

    private void onSsidChosen(ChoiceItem item) {
        if (item.getPos() == -1) {
            // 'Enter manually'
            showSsidInputDialog();
        } else {
            // The picked SSID also becomes currentSsid, so it is preselected whenever the list is
            // rebuilt.
            showPasswordDialog(currentSsid = item.getText());
        }
    }

    public final void showSsidInputDialog() {
        String ssid = device.getWifiSsid();
        // The device's stored SSID takes priority; the phone's SSID is used only when the device
        // has none.
        if (TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(currentSsid)) {
            ssid = currentSsid;
        }
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.IG1_wifi_ssid))
                .setConfirmText(R.string.next)
                .setHint(R.string.case_sensitive)
                .setText(ssid)
                .setMaxLength(31)
                .setEmptyError(R.string.IG1_wifi_ssid_null)
                .setConfirmListener(this::onSsidEntered)
                .show();
    }

    private boolean onSsidEntered(String ssid) {
        // Whitespace is trimmed from the SSID here, and from the password in onPasswordEntered,
        // before sending.
        showPasswordDialog(ssid.trim());
        return true;
    }

    public final void showPasswordDialog(String ssid) {
        // The field is prefilled with the device's stored password, and the lambda captures the
        // SSID for the final request.
        new CommonEditTextDialog<>(this)
                .setText(device.getWifiPassword())
                .setTitleText(getString(R.string.IG1_wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setInputType(144)
                .setConfirmText(R.string.save)
                .setMaxLength(31)
                .setConfirmListener((text) -> onPasswordEntered(ssid, text))
                .show();
    }

    private boolean onPasswordEntered(String ssid, String password) {
        setWifi(ssid, password.trim());
        return true;
    }

    public final void setWifi(String ssid, String password) {
        showLoading();
        // A 0 reply only starts the refresh dialog; whether the device really connected is checked
        // by handleWifiResultFailure after the reload.
        wifiRequestId = DeviceUpdateApi.setWifiConfig(ssid, password);
        if (wifiRequestId == -1) {
            onSetWifiResult(-1);
        }
    }

    public final void onSetWifiResult(int result) {
        dismissLoading();
        if (result == 0) {
            showRefreshDelayDialog(
                    getString(R.string.IG1_wifi_success_title),
                    getString(R.string.IG1_wifi_success_message)
            );
        } else if (result == 3) {
            new CommonDialog(this)
                    .setMessage(getString(R.string.IG1_wifi_permission, "IoT_xxxx"))
                    .setTitle(getString(R.string.error))
                    .setSingleButton(true)
                    .show();
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.err_set_wifi));
        }
    }

    public final void showRefreshDelayDialog(String title, String message) {
        // The dialog is stored in delayDialog so that handleWifiResultFailure can close it. Both
        // its OK action, set to 60 seconds, and its refresh button lead to requestDeviceInfo.
        delayDialog = new DelayDialog(this);
        delayDialog.setOkSeconds(60)
                .setOkTextRes(R.string.format_refresh_delay)
                .setOnOkListener(this::onRefreshDelayDone)
                .setMessage(message)
                .setTitle(title)
                .setPositiveText(R.string.refresh)
                .setOnPositiveListener(this::onRefreshClicked)
                .show();
    }

}
