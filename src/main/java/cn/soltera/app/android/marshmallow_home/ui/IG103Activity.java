/*
 * Shows one gateway device's mode, room, network mode and Wi-Fi status, and lets the user change
 * its room through an MQTT-backed API and its network settings over Bluetooth LE. The device and
 * place settings come from intent JSON and are refreshed by requestDeviceInfo, whose request id is
 * matched against MQTT events delivered through EventBus. Network edits need a GATT link:
 * startBleScan checks the adapter and permissions, scans, connects to the first match, raises the
 * MTU, discovers services and enables notifications on the config and query characteristics.
 * Writes go out on those characteristics, and JSON replies carrying ret and seq come back as
 * notifications that are handled on the UI thread. nextOp records which dialog to reopen once the
 * link is up.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MessageBuilder;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.WifiUtils;
import cn.soltera.app.android.marshmallow_home.wiget.BluetoothScanDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DelayDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class IG103Activity extends BaseActivity {

    /**
     * Kept as a field so a later SSID list reply can rebuild the dialog while it is still showing.
     */
    public ChoiceDialog ssidDialog;
    public PlaceSettingsBean placeSettings;
    public DeviceBean device;
    /**
     * Countdown dialog shown after a successful network change; onDeviceLoaded dismisses it once
     * fresh device data arrives.
     */
    public DelayDialog refreshDialog;
    /**
     * Ids of the pending MQTT requests, compared with the seq of incoming events; -1 means the
     * request could not be sent.
     */
    public int deviceRequestId = -1, roomRequestId = -1;
    public TextView modeText, roomText, networkText, statusText, ssidText, passwordText;
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG_CHAR_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    public static final UUID QUERY_CHAR_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public BleScanCallback scanCallback;
    public BluetoothGatt gatt;
    /**
     * isExit stops checkBluetoothReady from asking for permissions again after a denial;
     * bluetoothRefuse stops it from asking to turn Bluetooth on again after the user declined.
     */
    public Boolean isScanning = false, isConnected = false, isExit = false, bluetoothRefuse = false;
    public BluetoothScanDialog scanDialog;
    /**
     * Seq of the last notification handled, so a repeated notification with the same seq is
     * ignored.
     */
    public int lastSeq = -1;
    /**
     * SSID reported in a successful config reply; when it is non-empty the refresh countdown is 15
     * seconds instead of 61.
     */
    public String mConfigSsid = "";
    public boolean isSubmitting = false;
    /**
     * 1 reopens the network mode dialog, 2 the SSID choice and 3 the password dialog once the scan
     * dialog's next button is pressed.
     */
    public int nextOp = -1;
    /**
     * Stays null until the first query reply arrives; showSsidChoice then lists only the
     * manual-entry item.
     */
    public List<String> ssidList = null;

    /**
     * Runs 15 seconds after startBleScan. It does nothing once a link exists or the activity is
     * destroyed; otherwise it marks the scan dialog as failed (state -1) and stops scanning.
     */
    private void onScanTimeout() {
        if (isDestroyed() || isConnected) {
            return;
        }
        if (null != scanDialog) {
            scanDialog.setState(-1).updateState();
        }
        stopBleScan(false);
    }

    private void dismissScanDialog() {
        scanDialog.dismiss();
    }

    /**
     * Resumes the step that ensureConnected interrupted; for any other nextOp value the dialog is
     * only dismissed.
     */
    private void onScanDialogNext() {
        if (nextOp == 1) {
            showNetworkModeDialog();
        } else if (nextOp == 2) {
            showSsidChoice();
        } else if (nextOp == 3) {
            showPasswordDialog(device.getWifiSsid());
        }
        scanDialog.dismiss();
    }

    private void onNetworkModeChosen(ChoiceItem item) {
        onNetworkModeSelected((Integer) item.getData());
    }

    /**
     * Position -1 is the manual-entry item that showSsidChoice puts first, so it opens free text
     * entry instead of the password dialog.
     */
    private void onSsidChosen(ChoiceItem item) {
        if (item.getPos() == -1) {
            showSsidDialog();
        } else {
            showPasswordDialog(item.getText());
        }
    }

    /**
     * Runs after a link drop. If a config write was still waiting for its reply, it reports the
     * generic failure -1.
     */
    private void onSubmitCancelled() {
        if (isSubmitting) {
            showNetworkFail(-1);
        }
        refreshUi();
    }

    /**
     * Sets isExit before finishing so checkBluetoothReady will not raise the permission request
     * again, then opens this app's system settings page.
     */
    private boolean exitOnPermissionDenied() {
        isExit = true;
        finish();
        com.blankj.utilcode.util.AppUtils.launchAppDetailsSettings();
        return true;
    }

    /**
     * Ethernet and access-point modes need no credentials, so the SSID and password are sent
     * empty.
     */
    private boolean submitNetworkMode(int networkMode) {
        sendNetworkConfig(networkMode, "", "");
        return true;
    }

    /**
     * The countdown running out and the refresh button both re-query the device.
     */
    private void onRefreshDelayElapsed() {
        requestDeviceInfo();
    }

    private boolean onRefreshCancelled() {
        requestDeviceInfo();
        return true;
    }

    /**
     * Keeps the network mode already chosen in onNetworkModeSelected. Only the password is trimmed
     * here; a typed SSID is trimmed in onSsidInput, while an SSID picked from the list is passed
     * as it is.
     */
    private boolean submitWifi(String ssid, String password) {
        sendNetworkConfig(device.getNetwork(), ssid, password.trim());
        return true;
    }

    private boolean onSsidInput(String ssid) {
        showPasswordDialog(ssid.trim());
        return true;
    }

    private boolean retryScan() {
        startBleScan();
        return true;
    }

    /**
     * Only receives matches for the filter built in startBleScan; a match stops the scan and opens
     * a GATT connection to that device.
     */
    public class BleScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResult(result);
        }

        public final void addScanResult(ScanResult result) {
            stopBleScan(false);
            BluetoothDevice device = result.getDevice();
            // autoConnect is false, so this is a direct connection attempt, and the handle is
            // stored for all later writes.
            gatt = device.connectGatt(IG103Activity.this, false, new GattCallback());
        }

        @Override
        public void onScanFailed(int e) {
        }
    }

    public class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Status 257 and every other non-success status close the link as an unexpected drop,
            // so a pending submit is reported as failed.
            if (status == 257) {
                onDisconnected(false);
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                onDisconnected(false);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services are discovered only after the MTU exchange finishes in onMtuChanged; a
                // 512-byte request lets longer JSON messages fit in one packet.
                gatt.requestMtu(512);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected(false);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Discovery starts whatever status the MTU exchange reports.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // isConnected is assigned for the config characteristic and then again for the query
            // one, so the query characteristic's result decides the final value. If the service is
            // missing, it stays as it was and the dialog shows failure.
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic configCharacteristic = service.getCharacteristic(CONFIG_CHAR_UUID);
                if (configCharacteristic != null) {
                    configCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    isConnected = gatt.setCharacteristicNotification(configCharacteristic, true);
                }
                BluetoothGattCharacteristic queryCharacteristic = service.getCharacteristic(QUERY_CHAR_UUID);
                if (queryCharacteristic != null) {
                    queryCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    isConnected = gatt.setCharacteristicNotification(queryCharacteristic, true);
                    if (isConnected) {
                        // The SSID list is fetched as soon as query notifications are on, so the
                        // choice dialog usually has data before the user opens it.
                        requestSsidList();
                    }
                }
            }
            // GATT callbacks do not run on the main thread, so the dialog is updated by posting to
            // the UI thread.
            ThreadUtils.runOnUiThread(() -> updateScanDialog());
        }

        private void updateScanDialog() {
            if (isConnected) {
                scanDialog.setState(1);
            } else {
                scanDialog.setState(-1);
            }
            scanDialog.updateState();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Each notification is one UTF-8 JSON object. Replies that are not JSON, or that lack
            // an integer ret or seq, are dropped. For example, a second notification with seq 7
            // right after one with seq 7 is ignored because lastSeq is already 7.
            byte[] buffer = characteristic.getValue();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONObject jo;
            int seq, ret;
            try {
                jo = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            try {
                ret = jo.getInt("ret");
                seq = jo.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            if (seq == lastSeq) {
                return;
            }
            lastSeq = seq;
            // Handling is posted to the UI thread with a 200 ms delay because it shows dialogs.
            ThreadUtils.runOnUiThreadDelayed(() -> dispatchResponse(characteristic, seq, ret, jo), 200);
        }

        /**
         * The characteristic that sent the reply decides its meaning: config replies finish a
         * network change, and query replies carry the SSID list.
         */
        private void dispatchResponse(BluetoothGattCharacteristic characteristic, int seq, int ret, JSONObject jo) {
            if (characteristic.getUuid().equals(CONFIG_CHAR_UUID)) {
                handleConfigResponse(seq, ret, jo);
            } else if (characteristic.getUuid().equals(QUERY_CHAR_UUID)) {
                onSsidListReceived(seq, ret, jo);
            }
        }
    }

    /**
     * The chosen mode is stored on the local device before sending, and submitWifi later reads it
     * back. Ethernet and AP modes need only a confirmation; every other mode goes on to SSID
     * selection.
     */
    public final void onNetworkModeSelected(int networkMode) {
        device.setNetwork(networkMode);
        if (networkMode == DeviceBean.NETWORK_ETH || networkMode == DeviceBean.NETWORK_AP) {
            int msgResId = networkMode == DeviceBean.NETWORK_AP ? R.string.IG103_confirm_ap : R.string.IG103_confirm_eth;
            new DelayDialog(this).setOkSeconds(3).setOkText(getString(R.string.format_go_on_delay))
                .setPositiveText(R.string.go_on).setTitle(getString(R.string.ok)).setMessage(msgResId)
                .setOnPositiveListener(() -> submitNetworkMode(networkMode)).show();
        } else {
            showSsidChoice();
        }
    }

    /**
     * mConfigSsid is cleared first so an SSID from an earlier reply cannot pick the shorter
     * countdown. This expects gatt to be open with the service present. A false result from
     * writeCharacteristic means the write never started and is reported at once; otherwise
     * isSubmitting stays true until a reply or a link drop.
     */
    public final void sendNetworkConfig(int networkMode, String ssid, String password) {
        showLoading();
        mConfigSsid = "";
        String msg = MessageBuilder.buildNetworkMessage(device.getSn(), networkMode, ssid, password);
        BluetoothGattCharacteristic configCharacteristic = gatt.getService(SERVICE_UUID)
            .getCharacteristic(CONFIG_CHAR_UUID);
        configCharacteristic.setValue(msg);
        isSubmitting = gatt.writeCharacteristic(configCharacteristic);
        if (!isSubmitting) {
            showNetworkFail(-1);
        }
    }

    /**
     * -1 is the local failure used when a write could not start or the link dropped mid-submit.
     * Codes 101 to 105 each have their own message, and any other non-zero code gets the generic
     * one.
     */
    public final void showNetworkFail(int ret) {
        dismissLoading();
        isSubmitting = false;
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(getString(R.string.error)).setSingleButton(true).setPositiveText(R.string.cancel);
        if (ret == -1) {
            dialog.setMessage(R.string.IG103_network_fail_1);
        } else if (ret == 101) {
            dialog.setMessage(R.string.IG103_network_fail_101);
        } else if (ret == 102) {
            dialog.setMessage(R.string.IG103_network_fail_102);
        } else if (ret == 103) {
            dialog.setMessage(R.string.IG103_network_fail_103);
        } else if (ret == 104) {
            dialog.setMessage(R.string.IG103_network_fail_104);
        } else if (ret == 105) {
            dialog.setMessage(R.string.IG103_network_fail_105);
        } else {
            dialog.setMessage(R.string.IG103_network_fail_other);
        }
        dialog.show();
    }

    /**
     * ret 0 means success, and data.ssid is optional; {"ret":0,"seq":5,"data":{"ssid":"X"}} stores
     * "X" and leads to the 15-second countdown. A malformed data object is logged but still counts
     * as success.
     */
    public final void handleConfigResponse(int seq, int ret, JSONObject jo) {
        if (ret == 0) {
            if (jo.has("data")) {
                try {
                    JSONObject data = jo.getJSONObject("data");
                    if (null != data && data.has("ssid")) {
                        mConfigSsid = data.getString("ssid");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            showNetworkSuccess();
        } else {
            showNetworkFail(ret);
        }
    }

    /**
     * The GATT link is closed after success, so isConnected becomes false and any further network
     * edit needs a new scan. The dialog is skipped if the activity is finishing.
     */
    public final void showNetworkSuccess() {
        dismissLoading();
        closeGatt();
        isSubmitting = false;
        refreshDialog = new DelayDialog(this);
        refreshDialog.setTitle(getString(R.string.tips)).setPositiveText(R.string.refresh);
        if (!TextUtils.isEmpty(mConfigSsid)) {
            refreshDialog.setOkSeconds(15).setMessage(getString(R.string.IG103_network_success_ap, mConfigSsid));
        } else {
            refreshDialog.setOkSeconds(61).setMessage(R.string.IG103_network_success);
        }
        refreshDialog.setOkText(getString(R.string.format_refresh_delay))
            .setOnOkListener(() -> onRefreshDelayElapsed())
            .setOnPositiveListener(() -> onRefreshCancelled());
        if (!isFinishing()) {
            refreshDialog.show();
        }
    }

    /**
     * A -1 id means the request was not sent and is treated as failure at once; otherwise the
     * result arrives as an MQTT event whose seq equals roomRequestId.
     */
    public final void onRoomSelected(RoomBean room) {
        showLoading();
        roomRequestId = DeviceUpdateApi.setDeviceRoom(device.getSn(), room.getId());
        if (roomRequestId == -1) {
            onRoomSetResult(false);
        }
    }

    public final void onRoomSetResult(boolean success) {
        dismissLoading();
        if (success) {
            showShortToast(R.string.set_room_success);
            // On success the device is re-queried so the title and room label pick up the new
            // room.
            requestDeviceInfo();
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.err_set_room));
        }
    }

    /**
     * Without a link this records step 3 and offers a scan instead. The field is pre-filled with
     * the stored password and limited to 31 characters.
     */
    public final void showPasswordDialog(String ssid) {
        if (!ensureConnected(3)) {
            return;
        }
        new CommonEditTextDialog<>(this).setText(device.getWifiPassword())
            .setTitleText(getString(R.string.IG1_wifi_password)).setHint(R.string.password_hint_wifi)
            .setInputType(144).setConfirmText(R.string.save).setMaxLength(31)
            .setConfirmListener(s -> submitWifi(ssid, s)).show();
    }

    public final void showRoomDialog() {
        new RoomDialog(this).setRooms(placeSettings.getRooms())
            .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
            .setListener(room -> onRoomSelected(room)).show();
    }

    public final void showSsidDialog() {
        // The phone's current SSID is suggested only while the phone is on a 2.4 GHz band;
        // otherwise, or when it is empty, the device's stored SSID is used.
        String ssid = WifiUtils.isOn24GhzBand(this) ? WifiUtils.getSsid(this) : "";
        if (TextUtils.isEmpty(ssid)) {
            ssid = device.getWifiSsid();
        }
        new CommonEditTextDialog<>(this).setTitleText(getString(R.string.IG1_wifi_ssid))
            .setConfirmText(R.string.next).setHint(R.string.case_sensitive).setMaxLength(31)
            .setText(ssid).setConfirmListener(s -> onSsidInput(s)).show();
    }

    /**
     * Without a link this records step 2 and offers a scan. The list is rebuilt each time from
     * ssidList, and the device's current SSID is preselected.
     */
    public final void showSsidChoice() {
        if (!ensureConnected(2)) {
            return;
        }

        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem("", getString(R.string.IG103_wifi_manual), -1, false));
        for (int i = 0; (null != ssidList) && i < ssidList.size(); i++) {
            String ssid = ssidList.get(i);
            if (TextUtils.isEmpty(ssid)) {
                continue;
            }
            // The position is the index in ssidList, so empty names that are skipped leave gaps,
            // and no real entry ever has position -1.
            items.add(new ChoiceItem("", ssid, i, ssid.equals(device.getWifiSsid())));
        }
        // Any open instance is replaced so an SSID refresh redraws the list instead of stacking
        // dialogs.
        if (null != ssidDialog && ssidDialog.isShowing()) {
            ssidDialog.dismiss();
        }
        ssidDialog = new ChoiceDialog(this);
        ssidDialog.setTitleText2(getString(R.string.wifi_ssid)).setItems(items)
            .setMode(2).setSelectListener(item -> onSsidChosen(item)).setRefreshListener(() -> requestSsidList())
            .show();
    }

    /**
     * Without a link this starts a scan instead, and the list is fetched again once services are
     * discovered. The query carries only a new seq, and the write result is not checked.
     */
    public final void requestSsidList() {
        if (!isConnected) {
            startBleScan();
            refreshUi();
            return;
        }

        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(QUERY_CHAR_UUID);
        JSONObject jo = new JSONObject();
        try {
            jo.put("seq", MessageBuilder.nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        characteristic.setValue(jo.toString());
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * The list is replaced on every reply; if parsing fails partway, it keeps only the names read
     * before the error, which may be none.
     */
    public final void onSsidListReceived(int seq, int ret, JSONObject jo) {
        ssidList = new ArrayList<>();
        JSONArray array;
        try {
            array = jo.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                ssidList.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only redraws when the choice dialog is visible, so a reply arriving after the user
        // closed it stays silent.
        if ((null != ssidDialog && ssidDialog.isShowing())) {
            showSsidChoice(); // refresh UI
        }
    }

    /**
     * Builds every visible field from device and placeSettings. It has to run after initData and
     * initTitleBarViews because it reads both.
     */
    public final void refreshUi() {
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        if (device.isPlacementManager()) {
            modeText.setText(R.string.IG1_mode_master);
        } else {
            modeText.setText(R.string.IG1_mode_slave);
        }
        roomText.setText(DeviceBean.getRoomLabel(placeSettings.findRoom(device.getRoom()), device));
        int networkMode = device.getNetwork();
        // Wi-Fi details apply only to auto and station modes; a missing Wifi object is shown like
        // state -1 (syncing).
        if (networkMode == DeviceBean.NETWORK_AUTO || networkMode == DeviceBean.NETWORK_STA) {
            DeviceBean.Wifi wifi = device.getWifi();
            if (wifi == null) {
                wifi = new DeviceBean.Wifi(-1);
            }
            int wifiStatus = wifi.getState();
            // The local named ssid holds the IP address, which the connected status shows, and
            // ssidList holds the network name shown in ssidText.
            String ssid = wifi.getIp();
            String ssidList = wifi.getSsid();
            String password = wifi.getPassword();
            if (wifiStatus == -1) {
                statusText.setText(R.string.IG1_wifi_status_sync);
            } else if (wifiStatus == 0) {// none
                statusText.setText(R.string.IG1_wifi_status_none);
            } else if (wifiStatus == 1) {// connecting
                statusText.setText(R.string.IG1_wifi_status_connecting);
            } else if (wifiStatus == 2) {// connected
                String s = getString(R.string.IG1_wifi_status_connected, ssid);
                statusText.setText(s);
            } else if (wifiStatus == 4) {// invalid ssid
                statusText.setText(R.string.IG1_wifi_status_invalid_ssid);
            } else if (wifiStatus == 5) {// invalid password
                statusText.setText(R.string.IG1_wifi_status_invalid_password);
            } else {
                statusText.setText(R.string.IG1_wifi_status_unknown);
            }
            if (TextUtils.isEmpty(ssidList)) {
                ssidText.setText("");
                passwordText.setText("");
                passwordText.setEnabled(false);
            } else {
                ssidText.setText(ssidList);
                passwordText.setEnabled(true);
                if (TextUtils.isEmpty(password)) {
                    passwordText.setText(R.string.IG1_wifi_status_none);
                } else {
                    // The password is masked with one asterisk per character; for example, an
                    // 8-character password shows as eight asterisks.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < password.length(); i++) {
                        sb.append("*");
                    }
                    passwordText.setText(sb.toString());
                }
            }
            ssidText.setVisibility(View.VISIBLE);
            passwordText.setVisibility(View.VISIBLE);
            if (networkMode == DeviceBean.NETWORK_AUTO) {
                networkText.setText(R.string.IG103_network_mode_0);
            } else {
                networkText.setText(R.string.IG103_network_mode_1);
            }
        } else {
            ssidText.setVisibility(View.GONE);
            passwordText.setVisibility(View.GONE);
        }
        // AP mode hides the status line, and Ethernet mode reuses it for the IP address; both set
        // networkText here because the Wi-Fi branch above skipped them.
        if (networkMode == DeviceBean.NETWORK_AP) {
            networkText.setText(R.string.IG103_network_mode_2);
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.VISIBLE);
        }
        if (networkMode == DeviceBean.NETWORK_ETH) {
            networkText.setText(R.string.IG103_network_mode_4);
            statusText.setText(device.getIpAddress());
        }
    }

    /**
     * nextOp is recorded even when the link exists. When it does not, the dialog's positive button
     * starts a scan, and after connecting, the scan dialog's next button reopens the recorded
     * step.
     */
    public final boolean ensureConnected(int nextOp) {
        this.nextOp = nextOp;
        if (!isConnected) {
            new DelayDialog(this).setOkSeconds(5).setOkText(getString(R.string.format_go_on_delay))
                .setMessage(R.string.IG103_network_bluetooth).setTitle(getString(R.string.tips))
                .setPositiveText(R.string.go_on).setOnPositiveListener(() -> retryScan()).show();
            return false;
        }
        return true;
    }

    /**
     * stopScan is called only when scanning with the adapter on and a scanner available, but the
     * callback and flag are always cleared, so a later startBleScan can run.
     */
    public final void stopBleScan(boolean flag) {
        if (isScanning) {
            if (null != bluetoothAdapter && bluetoothAdapter.isEnabled() && null != leScanner) {
                leScanner.stopScan(scanCallback);
            }
        }
        scanCallback = null;
        isScanning = false;
    }

    /**
     * Leaving through this dialog finishes the activity and opens app settings; see
     * exitOnPermissionDenied.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        new CommonDialog(this).setMessage(R.string.perm_location_failed_message)
            .setTitle(getString(R.string.perm_location_failed_title)).setSingleButton(true)
            .setOnPositiveListener(() -> exitOnPermissionDenied()).show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        startBleScan();
    }

    /**
     * Errors from disconnect or close are ignored so the link state is always reset and gatt set
     * to null.
     */
    public void closeGatt() {
        if (gatt == null) {
            return;
        }
        try {
            gatt.disconnect();
            gatt.close();
        } catch (Exception ignored) {
        }
        isConnected = false;
        gatt = null;
    }

    /**
     * An unexpected drop also resets the UI and reports any pending submit, posted to the UI
     * thread because GATT callbacks call this.
     */
    public void onDisconnected(boolean expected) {
        closeGatt();
        if (!expected) {
            ThreadUtils.runOnUiThread(() -> onSubmitCancelled());
        }
    }

    /**
     * Returns true only when the BLE hardware exists, Bluetooth is on and permissions are granted.
     * Each false path shows a dialog or starts a request whose result calls startBleScan again
     * through onActivityResult or onPermissionsGranted.
     */
    public final boolean checkBluetoothReady() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            showBluetoothNotSupported();
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            showBluetoothNotSupported();
            return false;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showBluetoothNotSupported();
            return false;
        }
        // Enabling is requested only until the user has refused once; after that, the check below
        // shows the disabled warning instead.
        if (!bluetoothRefuse && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 291);
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            showBluetoothDisabled();
            return false;
        }
        // Below Android 12 BLE scanning needs fine location; from Android 12 on it needs the three
        // Bluetooth runtime permissions instead.
        String[] perms = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION} : new String[]{Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        if (!isExit && !EasyPermissions.hasPermissions(this, perms)) {
            PermissionRequest request = new PermissionRequest.Builder(this, 292, perms)
                .setRationale(R.string.IG103_location_req).setTheme(R.style.EasyPermissions).build();
            EasyPermissions.requestPermissions(request);
            return false;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            bluetoothAdapter.cancelDiscovery();
        }
        return true;
    }

    /**
     * Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public final void showBluetoothNotSupported() {
        new CommonDialog(this).setTitle(getString(R.string.error))
            .setMessage(R.string.err_bluetooth_not_supported).setSingleButton(true).show();
    }

    public final void showBluetoothDisabled() {
        new CommonDialog(this).setTitle(getString(R.string.warning))
            .setMessage(R.string.IG103_bluetooth_disabled).setSingleButton(true).show();
    }

    /**
     * The guards keep repeated taps from starting a second scan or rescanning while connected. The
     * filter matches both the config service UUID and the advertised name, and low-power mode is
     * used.
     */
    public final void startBleScan() {
        if (!checkBluetoothReady()) {
            return;
        }
        if (isScanning) {
            return;
        }
        if (isConnected) {
            return;
        }
        List<ScanFilter> scanFilterList = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID))
            .setDeviceName("IoT_Gateway").build();
        scanFilterList.add(filter);
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .build();

        scanCallback = new BleScanCallback();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        leScanner.startScan(scanFilterList, scanSettings, scanCallback);
        isScanning = true;

        // The scan dialog is reused, so its listeners are set again on each scan and its state is
        // reset to 0 (scanning).
        if (null == scanDialog) {
            scanDialog = new BluetoothScanDialog(this);
        }
        scanDialog.setBackListener(() -> dismissScanDialog()).setScanListener(this::startBleScan)
            .setNextListener(() -> onScanDialogNext()).setState(0).show();
        // 15 seconds
        ThreadUtils.runOnUiThreadDelayed(this::onScanTimeout, 15000);
    }

    /**
     * 291 is the enable-Bluetooth request made in checkBluetoothReady; a refusal sets
     * bluetoothRefuse so it is not asked again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 291) {
            if (resultCode == RESULT_OK) {
                startBleScan();
            } else {
                showBluetoothDisabled();
                bluetoothRefuse = true;
            }
        }
    }

    /**
     * Room edits go through MQTT, and the other three fields go through the BLE flow guarded by
     * ensureConnected.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_network) {
            showNetworkModeDialog();
        } else if (id == R.id.tv_ssid) {
            showSsidChoice();
        } else if (id == R.id.tv_password) {
            showPasswordDialog(device.getWifiSsid());
        }
    }

    /**
     * Intent data is read before the views are found, and refreshUi runs last because it needs
     * both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ig103);
        initData();
        initTitleBarViews();
        bindClickListeners();
        refreshUi();
    }

    /**
     * After an MQTT reconnect, the device is fetched again so the screen does not stay stale.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionEvent(MqttConnectionEvent event) {
        if (!event.isConnected()) {
            return;
        }
        requestDeviceInfo();
    }

    /**
     * Events are matched to this screen's pending requests by seq, and unrelated events are
     * ignored. A device reply that cannot be parsed is shown as an error and keeps the old device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == deviceRequestId) {
            DeviceBean parsed = MqttResponseParser.parseFirstDevice(event);
            if (null == parsed) {
                showDeviceError();
                return;
            }
            device = parsed;
            onDeviceLoaded();
        } else if (seq == roomRequestId) {
            onRoomSetResult(ret == 0);
        }
    }

    /**
     * A timed-out device query shows an error; a timed-out room change is handled as a failed one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int reqId = event.getSeq();
        if (reqId == deviceRequestId) {
            showDeviceError();
        } else if (reqId == roomRequestId) {
            onRoomSetResult(false);
        }
    }

    /**
     * Fresh data ends the post-configuration countdown early.
     */
    public final void onDeviceLoaded() {
        refreshUi();
        if (null != refreshDialog && refreshDialog.isShowing()) {
            refreshDialog.dismiss();
        }
    }

    /**
     * Events are received only between onStart and onStop, and the device is re-queried each time
     * the screen becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        requestDeviceInfo();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Scanning and the GATT link are released before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        stopBleScan(false);
        closeGatt();
        super.onDestroy();
    }

    /**
     * A -1 id means the query was not sent; otherwise the reply arrives in onMqttMessageEvent.
     */
    public final void requestDeviceInfo() {
        deviceRequestId = DeviceUpdateApi.queryDeviceWithTypes(device.getSn());
        if (deviceRequestId == -1) {
            showDeviceError();
        }
    }

    public final void showDeviceError() {
        showLongToast(StringResUtil.getMessage(this, R.string.err_get_device));
    }

    /**
     * Both beans are parsed from the JSON string extras "placeSettings" and "device".
     */
    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        roomText.setOnClickListener(this);
        networkText.setOnClickListener(this);
        ssidText.setOnClickListener(this);
        passwordText.setOnClickListener(this);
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

    /**
     * Without a link this records step 1 and offers a scan. The current mode is preselected, and
     * the AP option is offered only when device.isPlacementManager() is true.
     */
    public final void showNetworkModeDialog() {
        if (!ensureConnected(1)) {
            return;
        }
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.IG103_network_mode_0),
            device.getNetwork() == DeviceBean.NETWORK_AUTO));
        items.add(new ChoiceItem(1, getString(R.string.IG103_network_mode_1),
            device.getNetwork() == DeviceBean.NETWORK_STA));
        if (device.isPlacementManager()) {
            items.add(new ChoiceItem(2, getString(R.string.IG103_network_mode_2),
                device.getNetwork() == DeviceBean.NETWORK_AP));
        }
        items.add(new ChoiceItem(4, getString(R.string.IG103_network_mode_4),
            device.getNetwork() == DeviceBean.NETWORK_ETH));
        new ChoiceDialog(this).setTitleText2(getString(R.string.IG103_network_mode)).setItems(items)
            .setManualConfirm(true).setSelectListener(item -> onNetworkModeChosen(item)).show();
    }
}
