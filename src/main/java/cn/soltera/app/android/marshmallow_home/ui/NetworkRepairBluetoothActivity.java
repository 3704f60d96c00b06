/*
 * Reconfigures a gateway's network over Bluetooth LE by scanning for a device that advertises one
 * service under one name, connecting over GATT and exchanging JSON messages on two
 * characteristics. startScan first runs checkBluetoothReady. The first scan result stops the scan
 * and opens a connection. GattClientCallback then requests the MTU, discovers services, subscribes
 * and asks for the SSID list, and it posts each notification to the UI thread for
 * handleConfigResponse or handleSsidListResponse. The mode, SSID and password dialogs are each
 * guarded by requireConnection, which stores pendingOp so that onScanNext can reopen the same
 * dialog after a rescan. The flags isConnected, isScanning, writePending and lastSeq are shared
 * between the UI thread and the Bluetooth callback thread.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.app.Activity;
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
import android.content.Context;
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
import cn.soltera.app.android.marshmallow_home.util.MessageBuilder;
import cn.soltera.app.android.marshmallow_home.util.WifiUtils;
import cn.soltera.app.android.marshmallow_home.wiget.BluetoothScanDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DelayDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class NetworkRepairBluetoothActivity extends BaseActivity {
    public TextView modeView;
    public TextView tipsView;
    public TextView ssidView;
    public TextView passwordView;

    /**
     * Used both as the scan filter in startScan and to look up the service after discovery and
     * before every write.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");

    /**
     * Carries network configuration writes from submitNetworkConfig, and the device's replies come
     * back as notifications that go to handleConfigResponse.
     */
    public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");

    /**
     * The SSID list request is written here, and the notified list is routed to
     * handleSsidListResponse.
     */
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    /**
     * 1: WiFi，2: AP，4: 以太网
     */
    public int networkMode = 1;
    /**
     * Pre-fills the manual SSID dialog and is the SSID passed when the password row is tapped;
     * when it is empty, updateViews blanks and disables the password row.
     */
    public String savedSsid = "";
    /**
     * Pre-fills the password dialog; updateViews shows it only as one asterisk per character.
     */
    public String savedPassword = "";

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bluetoothLeScanner;

    /**
     * Stops startScan from starting a second scan and tells stopScan whether the scanner actually
     * needs stopping.
     */
    public Boolean isScanning = false;

    /**
     * Set only by onServicesDiscovered from the result of enabling notifications, and cleared by
     * handleDisconnect.
     */
    public Boolean isConnected = false;

    /**
     * Once true, checkBluetoothReady stops asking for permissions again.
     */
    public Boolean permissionDenied = false;

    /**
     * Set when the user declines the enable-Bluetooth screen, so checkBluetoothReady does not
     * reopen it on every scan attempt.
     */
    public Boolean enableRefused = false;

    public BluetoothScanDialog scanDialog;

    /**
     * Passed to the scanner's stopScan, so stopScan uses it before setting it to null.
     */
    public BleScanCallback scanCallback;

    /**
     * Created by BleScanCallback. handleDisconnect closes it but keeps the reference.
     */
    public BluetoothGatt bluetoothGatt;

    public DelayDialog delayDialog;
    /**
     * The seq of the last accepted notification, starting at -1. Only an immediate repeat is
     * dropped: seq 7, 7, 8 dispatches 7 and 8, while 5, 6, 5 dispatches all three.
     */
    public int lastSeq = -1;

    public class GattClientCallback extends BluetoothGattCallback {

        /**
         * Maps isConnected to scan dialog state 1 (connected) or -1 (failed). It runs on the UI
         * thread after service discovery.
         */
        private void updateScanState() {
            if (isConnected) {
                scanDialog.setState(1);
            } else {
                scanDialog.setState(-1);
            }
            scanDialog.updateState();
        }

        /**
         * Routes a parsed notification by the characteristic it arrived on; notifications from any
         * other characteristic are dropped.
         */
        private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic, int seq, int ret, JSONObject response) {
            if (characteristic.getUuid().equals(CONFIG_CHARACTERISTIC_UUID)) {
                handleConfigResponse(seq, ret, response);
            } else {
                // WiFi列表
                if (characteristic.getUuid().equals(DATA_CHARACTERISTIC_UUID)) {
                    handleSsidListResponse(seq, ret, response);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Each notification must be one UTF-8 JSON object with integer "ret" and "seq" fields.
            // A message that is not valid JSON, or lacks either field, is dropped with no feedback
            // to the user.
            byte[] recv = characteristic.getValue();
            String json = new String(recv, StandardCharsets.UTF_8);
            JSONObject jsonMessage;
            try {
                jsonMessage = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            int ret;
            int seq;
            try {
                ret = jsonMessage.getInt("ret");
                seq = jsonMessage.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // One seq counter is shared by both characteristics, so a config reply and a list
            // reply that carry the same seq back to back lose the second one.
            if (seq == lastSeq) {
                return;
            }
            lastSeq = seq;
            //200ms后
            ThreadUtils.runOnUiThreadDelayed(() -> dispatchCharacteristic(characteristic, seq, ret, jsonMessage), 200);
        }

        /**
         * 蓝牙连接状态改变
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // This status and every other non-success status are treated like a disconnect: the
            // GATT is closed and onConnectionLost runs on the UI thread.
            if (status == 0x101) {
                handleDisconnect(false);
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleDisconnect(false);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {//蓝牙已经连接
                // The setup chain runs in a fixed order: connect, MTU, discovery, subscribe.
                // Service discovery is started only from onMtuChanged.
                gatt.requestMtu(512);// 设置MTU为512，在onMtuChanged回调中调用discoverServices
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {//蓝牙已断开
                handleDisconnect(false);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // 当MTU更改后，调用发现服务
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery returns before updateScanState, so the scan dialog keeps its
            // scanning state until the 15-second timeout marks it failed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic readList = service.getCharacteristic(CONFIG_CHARACTERISTIC_UUID);
                if (readList != null) {
                    readList.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // The config characteristic's result is overwritten below whenever the data
                    // characteristic exists, so isConnected ends up reflecting the last
                    // subscription attempted; if the service is missing it stays unchanged.
                    isConnected = gatt.setCharacteristicNotification(readList, true);
                }
                // WiFi列表
                BluetoothGattCharacteristic ssidCharacteristic = service.getCharacteristic(DATA_CHARACTERISTIC_UUID);
                if (ssidCharacteristic != null) {
                    ssidCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    isConnected = gatt.setCharacteristicNotification(ssidCharacteristic, true);
                    if (isConnected) {
                        // Asks for the SSID list right after subscribing, so the list is usually
                        // filled before the user opens the SSID chooser.
                        requestSsidList();
                    }
                }
            }
            // This callback runs on a Bluetooth thread, so the dialog update is posted to the UI
            // thread.
            ThreadUtils.runOnUiThread(this::updateScanState);
        }
    }

    // Scanning
    public class BleScanCallback extends ScanCallback {
        public final void addScanResult(ScanResult result) {
            //停止搜索
            stopScan(false);
            BluetoothDevice device = result.getDevice();
            // autoConnect is false, so this is a direct connection attempt. The new GATT replaces
            // the field that later writes and handleDisconnect use.
            bluetoothGatt = device.connectGatt(NetworkRepairBluetoothActivity.this, false, new GattClientCallback());
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    }

    /**
     * Posted 15 seconds after each startScan. It does nothing if the activity is gone or a
     * connection was made, and otherwise marks the dialog failed and stops the scan.
     */
    private void onScanTimeout() {
        if (isDestroyed() || isConnected) {
            return;
        }
        if (scanDialog != null) {
            scanDialog.setState(-1)
                    .updateState();
        }
        stopScan(false);
    }

    /**
     * Only closes the dialog; a scan still running keeps going until the timeout or the first
     * result.
     */
    private void onScanCancel() {
        scanDialog.dismiss();
    }

    /**
     * The operation to resume after a reconnect: 1 is the mode chooser, 2 the SSID chooser and 3
     * the password dialog. It is set by requireConnection, and -1 means nothing is pending.
     */
    public int pendingOp = -1;

    /**
     * Example: the user taps the password row while disconnected, so pendingOp becomes 3; after a
     * rescan connects and the user taps Next, this calls showPasswordDialog(savedSsid) and closes
     * the scan dialog.
     */
    private void onScanNext() {
        switch (pendingOp) {
            case 1:
                showNetworkModeChoice();
                break;
            case 2:
                showSsidChoice();
                break;
            case 3:
                showPasswordDialog(savedSsid);
                break;
        }
        scanDialog.dismiss();
    }

    /**
     * AP (2) and Ethernet (4) need no credentials, so after a confirmation they are submitted with
     * an empty SSID and password. WiFi (1) goes on to SSID selection.
     */
    public final void onNetworkModeChosen(int network) {
        if (network == 4 || network == 2) {
            //确认所选网络模式
            String message = network == 2 ? getString(R.string.IG103_confirm_ap) : getString(R.string.IG103_confirm_eth);
            new DelayDialog(this)
                    .setOkSeconds(3)
                    .setOkText(getString(R.string.format_go_on_delay))
                    .setPositiveText(R.string.go_on)
                    .setTitle(getString(R.string.ok))
                    .setMessage(message)
                    .setOnPositiveListener(() -> submitWithoutCredentials(network))
                    .show();
        } else {
            //进入选择SSID界面
            showSsidChoice();
        }
    }

    private void onSsidSelected(ChoiceItem item) {
        // Position -1 marks the manual-entry item that showSsidChoice always places first.
        if (item.getPos() == -1) {
            //手动输入
            showManualSsidDialog();
        } else {
            showPasswordDialog(item.getText());
        }
    }

    private void onSsidRefresh() {
        requestSsidList();
    }

    private void onNetworkModeSelected(ChoiceItem item) {
        // The item's data is the mode integer stored by showNetworkModeChoice, so the cast unboxes
        // 1, 2 or 4.
        onNetworkModeChosen((Integer) item.getData());
    }

    private boolean onSsidEntered(String ssid) {
        showPasswordDialog(ssid);
        return true;
    }

    /**
     * Always submits mode 1 (WiFi), pairing the SSID captured when the dialog opened with the
     * typed password.
     */
    private boolean onPasswordEntered(String ssid, String prev) {
        submitNetworkConfig(1, ssid, prev);
        return true;
    }

    /**
     * A generic failure (-1) is shown only if a configuration write was in flight when the link
     * dropped; the views are refreshed either way.
     */
    private void onConnectionLost() {
        if (writePending) {
            showNetworkFail(-1);
        }
        updateViews();
    }

    /**
     * Bound to the success dialog's OK button, so confirming success closes the screen.
     */
    private boolean closeAfterSuccess() {
        finish();
        return true;
    }

    /**
     * Holds the boolean that writeCharacteristic returned for the last configuration write, and is
     * cleared when a success or failure dialog appears.
     */
    public boolean writePending = false;

    /**
     * Device error codes 101 to 105 get their own messages; every other code, including -1 from a
     * lost connection, gets the generic message. The loading indicator is closed first.
     */
    public final void showNetworkFail(int ret) {
        dismissLoading();
        writePending = false;
        String message;
        switch (ret) {
            case 101:
                message = getString(R.string.IG103_network_fail_101);
                break;
            case 102:
                message = getString(R.string.IG103_network_fail_102);
                break;
            case 103:
                message = getString(R.string.IG103_network_fail_103);
                break;
            case 104:
                message = getString(R.string.IG103_network_fail_104);
                break;
            case 105:
                message = getString(R.string.IG103_network_fail_105);
                break;
            default:
                message = getString(R.string.IG103_network_fail_1);
                break;
        }
        new CommonDialog(this)
                .setTitle(getString(R.string.error))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveText(R.string.cancel)
                .show();
    }

    /**
     * A ret of 0 means success. The optional data.ssid is stored so the success message can name
     * the network; a malformed data object is logged and success is still shown with the default
     * message.
     */
    public final void handleConfigResponse(int seq, int ret, JSONObject response) {
        if (ret != 0) {
            showNetworkFail(ret);
        } else {
            if (response.has("data")) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    if (data != null && data.has("ssid")) {
                        deviceSsid = data.getString("ssid");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            showConfigSuccess();
        }
    }

    /**
     * The message that names the device's SSID is used only when handleConfigResponse found one.
     * The dialog is not shown while the activity is finishing, so no window is attached to a
     * closing screen.
     */
    public final void showConfigSuccess() {
        dismissLoading();
        writePending = false;
        delayDialog = new DelayDialog(this);
        delayDialog
                .setTitle(getString(R.string.tips))
                .setPositiveText(R.string.ok);
        if (!TextUtils.isEmpty(deviceSsid)) {
            delayDialog.setOkSeconds(15)
                    .setMessage(getString(R.string.IG103_network_success_ap, deviceSsid));
        } else {
            delayDialog
                    .setOkSeconds(15)
                    .setMessage(R.string.network_repair_bluetooth_success_message);
        }
        delayDialog.setOkText(getString(R.string.format_ok_delay))
                .setOnPositiveListener(this::closeAfterSuccess);
        if (!isFinishing()) {
            delayDialog.show();
        }
    }

    /**
     * Cleared at the start of every submit, so a name from an earlier reply cannot appear in a
     * later success message.
     */
    public String deviceSsid = "";

    private void submitWithoutCredentials(int network) {
        submitNetworkConfig(network, "", "");
    }

    /**
     * Requires an open GATT connection whose service has been discovered. The JSON from
     * MessageBuilder is written to the config characteristic, and the reply arrives later as a
     * notification that handleConfigResponse handles.
     */
    public final void submitNetworkConfig(int network, String ssid, String prev) {
        showLoading();
        deviceSsid = "";
        String json = MessageBuilder.buildNetworkMessage("", network, ssid, prev);
        // 蓝牙写入network配置
        BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic configCharacteristic = service.getCharacteristic(CONFIG_CHARACTERISTIC_UUID);
        configCharacteristic.setValue(json);
        this.writePending = bluetoothGatt.writeCharacteristic(configCharacteristic);
    }

    /**
     * Checks the connection first so the password is never collected without a link to send it
     * over. Input is limited to 144 characters.
     */
    public final void showPasswordDialog(String ssid) {
        if (!requireConnection(3)) {
            return;
        }
        new CommonEditTextDialog<>(this)
                .setText(savedPassword)
                .setTitleText(getString(R.string.IG1_wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setMaxLength(144)
                .setConfirmText(R.string.save)
                .setInputType(31)
                .setConfirmListener(x -> onPasswordEntered(ssid, x))
                .show();
    }

    /**
     * Pre-fills the phone's current SSID only when WifiUtils.isOn24GhzBand returns true;
     * otherwise, or if that SSID is empty, savedSsid is used.
     */
    public final void showManualSsidDialog() {
        String ssid = "";
        if (WifiUtils.isOn24GhzBand(this)) {
            ssid = WifiUtils.getSsid(this);
        }
        if (TextUtils.isEmpty(ssid)) {
            ssid = savedSsid;
        }
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.IG1_wifi_ssid))
                .setConfirmText(R.string.next)
                .setHint(R.string.case_sensitive)
                .setInputType(31)
                .setText(ssid)
                .setConfirmListener(this::onSsidEntered)
                .show();
    }

    /**
     * Example: networkMode 2 hides the SSID and password rows, shows the tips text and sets the
     * mode label to the mode_2 string. A mode other than 1, 2 or 4 leaves the label text
     * unchanged.
     */
    public final void updateViews() {
        setTitle(R.string.network_repair_1_title);
        if (networkMode == 1) {
            {
                ssidView.setText(savedSsid);
                if (TextUtils.isEmpty(savedSsid)) {
                    passwordView.setEnabled(false);
                    ssidView.setText("");
                    passwordView.setText("");
                } else {
                    passwordView.setEnabled(true);
                    if (TextUtils.isEmpty(savedPassword)) {
                        passwordView.setText(R.string.IG1_wifi_status_none);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        // Masks the stored password with one asterisk per character, so "abc"
                        // shows as "***".
                        for (int i = 0; i < savedPassword.length(); i++) {
                            builder.append("*");
                        }
                        passwordView.setText(builder.toString());
                    }
                }
            }
            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);
            modeView.setText(R.string.IG103_network_mode_1);
        } else {
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }
        if (networkMode == 2) {
            modeView.setText(R.string.IG103_network_mode_2);
            tipsView.setVisibility(View.VISIBLE);
        } else {
            tipsView.setVisibility(View.GONE);
        }
        if (networkMode == 4) {
            modeView.setText(R.string.IG103_network_mode_4);
        }
    }

    /**
     * softDisconnect true, from onDestroy, skips the UI follow-up on a screen being torn down.
     * False posts onConnectionLost to the UI thread because callers include GATT callbacks.
     */
    public void handleDisconnect(boolean softDisconnect) {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            isConnected = false;
        }
        if (!softDisconnect) {//直接断开
            ThreadUtils.runOnUiThread(this::onConnectionLost);
        }
    }

    /**
     * The flags are reset even when the scanner call is skipped, so a later startScan can begin a
     * new scan.
     */
    public final void stopScan(boolean isPassively) {
        if (isScanning && bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        scanCallback = null;
        isScanning = false;
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        CommonDialog dialog = new CommonDialog(this);
        dialog
                .setMessage(getString(R.string.perm_location_failed_message))
                .setTitle(getString(R.string.perm_location_failed_title))
                .setCancelable(true)
                .setOnClickListener(new CommonDialog.OnClickListener() {
                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositiveClick() {
                        dialog.dismiss();
                        permissionDenied = true;
                        finish();
                        com.blankj.utilcode.util.AppUtils.launchAppDetailsSettings();
                    }
                })
                .show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Re-enters startScan, where checkBluetoothReady now passes its permission step.
        startScan();
    }

    private void rescan() {
        startScan();
    }

    /**
     * pendingOp is stored before the check, so a later rescan can reopen the requested dialog.
     * When disconnected, the dialog's continue button starts a new scan.
     */
    public final boolean requireConnection(int op) {
        pendingOp = op;
        if (!isConnected) {
            new DelayDialog(this)
                    .setOkSeconds(5)
                    .setOkText(getString(R.string.format_go_on_delay))
                    .setMessage(R.string.IG103_network_bluetooth)
                    .setTitle(getString(R.string.tips))
                    .setPositiveText(R.string.go_on)
                    .setOnPositiveListener(this::rescan)
                    .show();
            return false;
        }
        return true;
    }

    public final void showBluetoothDisabled() {
        new CommonDialog(this)
                .setTitle(getString(R.string.warning))
                .setMessage(R.string.IG103_bluetooth_disabled)
                .setCancelable(true)
                .show();
    }

    /**
     * Checks in this order: service, adapter, LE support, Bluetooth enabled, permissions. It
     * returns false whenever it starts an asynchronous request, and onActivityResult or
     * onPermissionsGranted resume by calling startScan again.
     */
    public final boolean checkBluetoothReady() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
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
        // Ensure Bluetooth is enabled on the device. If Bluetooth is not currently enabled, then open the screen which will
        // ask the user to enable Bluetooth. But do not open that screen if the user has already refused.
        if (!enableRefused && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 291);
            return false;
        }
        String[] perms;
        // Below Android 12 (S), BLE scanning is gated by fine location; from S on, the separate
        // Bluetooth scan, advertise and connect permissions are requested instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            perms = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        }
        if (!permissionDenied && !EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 292, perms)
                    .setRationale(R.string.IG103_location_req)
                    .setTheme(R.style.EasyPermissions)
                    .build());
            return false;
        }
        // Classic discovery is cancelled only when the scan permission is held.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            bluetoothAdapter.cancelDiscovery();
        }
        return true;
    }

    public final void showBluetoothNotSupported() {
        new CommonDialog(this)
                .setTitle(getString(R.string.error))
                .setMessage(R.string.err_bluetooth_not_supported)
                .setCancelable(true)
                .show();
    }

    /**
     * Filters on both the service UUID and the device name "IoT_Gateway" in low-power mode, reuses
     * a single scan dialog, and schedules onScanTimeout 15 seconds later.
     */
    public final void startScan() {
        if (!checkBluetoothReady()) {
            return;
        }
        if (isScanning) {
            return;
        }
        if (isConnected) {
            return;
        }
        List<ScanFilter> filterList = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .setDeviceName("IoT_Gateway")
                .build();
        filterList.add(filter);
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        scanCallback = new BleScanCallback();
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        bluetoothLeScanner.startScan(filterList, scanSettings, scanCallback);
        isScanning = true;
        if (scanDialog == null) {
            scanDialog = new BluetoothScanDialog(this);
        }
        // The dialog's scan button calls startScan again, where the isScanning and isConnected
        // guards stop duplicate scans.
        scanDialog
                .setBackListener(this::onScanCancel)
                .setScanListener(this::startScan)
                .setNextListener(this::onScanNext)
                .setState(0)
                .show();
        ThreadUtils.runOnUiThreadDelayed(this::onScanTimeout, 15000);
    }

    public final void showNetworkModeChoice() {
        if (!requireConnection(1)) {
            return;
        }
        List<ChoiceItem> items = new ArrayList<>();
        // Each item carries its mode number as data, which onNetworkModeSelected reads back, and
        // the current networkMode is pre-checked.
        items.add(new ChoiceItem(1, getString(R.string.IG103_network_mode_1), networkMode == 1));
        items.add(new ChoiceItem(2, getString(R.string.IG103_network_mode_2), networkMode == 2));
        items.add(new ChoiceItem(4, getString(R.string.IG103_network_mode_4), networkMode == 4));
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.IG103_network_mode))
                .setItems(items)
                .setSelectListener(this::onNetworkModeSelected)
                .show();
    }

    public ChoiceDialog ssidDialog;

    /**
     * Stays null until the first list reply arrives, and until then the SSID chooser offers only
     * manual entry.
     */
    public List<String> ssidList = null;

    /**
     * When disconnected, a scan is started instead. Otherwise a JSON object with a fresh "seq" is
     * written to the data characteristic, and the list arrives by notification.
     */
    public final void requestSsidList() {
        if (!isConnected) {
            startScan();
            updateViews();
            return;
        }
        // 蓝牙请求WiFi列表
        BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic ssidCharacteristic = service.getCharacteristic(DATA_CHARACTERISTIC_UUID);
        JSONObject request = new JSONObject();
        try {
            request.put("seq", MessageBuilder.nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ssidCharacteristic.setValue(request.toString());
        bluetoothGatt.writeCharacteristic(ssidCharacteristic);
    }

    /**
     * Ignores seq and code and rebuilds the list from the "data" array; if parsing fails partway,
     * the entries read so far are kept. An open chooser is rebuilt so refreshed results appear.
     */
    public final void handleSsidListResponse(int seq, int code, JSONObject jsonObject) {
        ssidList = new ArrayList<>();
        try {
            JSONArray array = jsonObject.getJSONArray("data");
            for (int i1 = 0; i1 < array.length(); i1++) {
                ssidList.add(array.getString(i1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ssidDialog != null && ssidDialog.isShowing()) {
            showSsidChoice();
        }
    }

    /**
     * Example: list ["", "Home"] gives the manual item at position -1 and "Home" at position 1;
     * empty names are skipped but keep their index. Any open chooser is replaced by a new one.
     */
    public final void showSsidChoice() {
        if (!requireConnection(2)) {
            return;
        }
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem("", getString(R.string.IG103_wifi_manual), -1, false));
        for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
            String ssid = ssidList.get(i);
            if (!TextUtils.isEmpty(ssid)) {
                items.add(new ChoiceItem("", ssid, i, ssid.equals(savedSsid)));
            }
        }
        if (ssidDialog != null && ssidDialog.isShowing()) {
            ssidDialog.dismiss();
        }
        ssidDialog = new ChoiceDialog(this);
        ssidDialog
                .setTitleText2(getString(R.string.wifi_ssid))
                .setItems(items)
                .setMode(2)
                .setSelectListener(this::onSsidSelected)
                .setRefreshListener(this::onSsidRefresh)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //启用蓝牙请求
        if (requestCode == 291) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
            } else {
                showBluetoothDisabled();
                enableRefused = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Each row opens its dialog, and each dialog first checks the connection through
        // requireConnection.
        if (id == R.id.tv_network) {//网络模式配置
            showNetworkModeChoice();
        } else if (id == R.id.tv_ssid) {//SSID配置
            showSsidChoice();
        } else if (id == R.id.tv_password) {//密码配置
            showPasswordDialog(savedSsid);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_repair_bluetooth);
        // initTitleBarViews must run before bindClickListeners and updateViews, because both use
        // the views it looks up. No scan is started here; it starts only when a row is tapped.
        initData();
        initTitleBarViews();
        bindClickListeners();
        updateViews();
    }

    @Override
    public void onDestroy() {
        // A soft disconnect closes the GATT without posting UI work to the activity being
        // destroyed.
        handleDisconnect(true);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the result into onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        modeView = findViewById(R.id.tv_network);
        ssidView = findViewById(R.id.tv_ssid);
        passwordView = findViewById(R.id.tv_password);
        tipsView = findViewById(R.id.tv_tips);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        modeView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
    }
}
