/*
 * Second step of adding a gateway: it finds the gateway over Bluetooth LE, collects room, network
 * mode, SSID and password from the user, and writes a configuration message to the device.
 * Scanning starts lazily, when the user asks for the SSID list, confirms the permission or
 * enable-Bluetooth prompts, or retries from the submit dialog. A scan result triggers a GATT
 * connect, then an MTU request, then service discovery, and finally notifications on two
 * characteristics. Device replies arrive as JSON notifications carrying ret and seq, and are
 * routed to the config or SSID handler by characteristic UUID. When a gateway id is passed in
 * (slave mode), the room list comes from place settings fetched over MQTT and delivered through
 * EventBus. The flags scanning, connected and submitting, together with the gatt handle, are
 * shared between UI callbacks and Bluetooth callback threads.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MessageBuilder;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.BluetoothScanDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class AddIG103Step2Activity extends BaseActivity {
    /**
     * Request code handed to EasyPermissions for the scan permission request, whether that is
     * location or Bluetooth permissions depending on the Android version.
     */
    private static final int REQUEST_CODE_LOCATION = 292;
    /**
     * Request code for the system enable-Bluetooth intent, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_BLUETOOTH_ENABLE = 291;

    /**
     * Used both as the scan filter's service UUID and to look up the GATT service after discovery.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic that submitConfig writes the configuration message to; its notifications are
     * handled by handleConfigResponse.
     */
    private static final UUID CONFIG_CHAR_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic that requestSsidList writes a seq request to; its notifications are parsed
     * into ssidList.
     */
    private static final UUID SSID_CHAR_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    private Button addButton;
    private TextView roomView;
    private TextView networkView;
    private TextView ssidView;
    private TextView passwordView;
    private CountDownDialog countDownDialog;
    private ChoiceDialog ssidDialog;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    private BluetoothLeScanner leScanner;
    private ScanResultCallback scanCallback;
    /**
     * True from a successful startScan2 until stopScanning; blocks a second scan and disables the
     * add button.
     */
    private Boolean scanning = false;
    /**
     * Set from the setCharacteristicNotification result in onServicesDiscovered and cleared by
     * disconnectGatt; submitConfig and requestSsidList both require it.
     */
    private Boolean connected = false;
    /**
     * Set once the user confirms the permission-denied dialog; afterwards checkBluetoothReady
     * stops prompting and the scan timeout no longer updates the dialog.
     */
    private Boolean permissionDenied = false;
    /**
     * Becomes true after the user declines the enable request, so checkBluetoothReady does not
     * launch the enable intent again.
     */
    private Boolean bluetoothEnableRequested = false;
    private BluetoothScanDialog scanDialog;

    private String gatewayId;
    private PlaceSettingsBean placeSettings;
    /**
     * Seq returned by DeviceUpdateApi.syncPlaceInfo; only MQTT events carrying this seq are
     * handled, and -1 means no request is pending.
     */
    private int mqttRequestSeq = -1;
    private int pendingSeq = -1;
    // 0: master gateway, 1: slave gateway
    private int gatewayMode = 0;
    private RoomBean room = null;
    private String ssid = "";
    private String password = "";
    private int networkMode = 1;
    /**
     * Random value in 1..0x7FFFFFFE, drawn anew on every submit and passed into the config
     * message.
     */
    private int nonce;
    /**
     * Seq of the last accepted notification from either characteristic; a notification repeating
     * it is dropped.
     */
    private int lastSeq = -1;
    /**
     * Holds the result of the config write; onConnectionLost uses it to decide whether a dropped
     * link counts as a failed submit.
     */
    private boolean submitting = false;
    /**
     * Filled from data.ssid in a successful config reply and shown in the success message.
     */
    private String connectedSsid = "";
    /**
     * Stays null until the first SSID notification arrives; each new reply replaces it.
     */
    private List<String> ssidList = null;

    @Override
    public void initData() {
        // Any non-empty gateway extra switches to slave mode (1); a missing or empty extra keeps
        // master mode (0).
        gatewayId = getIntent().getStringExtra("gateway");
        if (!TextUtils.isEmpty(gatewayId)) {
            gatewayMode = 1;
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.add_IG1_03_step2_title);

        addButton = findViewById(R.id.btn_add);
        roomView = findViewById(R.id.tv_room);
        networkView = findViewById(R.id.tv_network);
        ssidView = findViewById(R.id.tv_ssid);
        passwordView = findViewById(R.id.tv_password);
        TextView modeView = findViewById(R.id.tv_mode);
        TextView tipsView = findViewById(R.id.tv_tips);

        // Slave mode shows the tips and the room picker; master mode hides both, because the room
        // comes only from place settings that master mode does not fetch.
        if (gatewayMode == 1) {
            modeView.setText(R.string.IG1_mode_slave);

            tipsView.setVisibility(View.VISIBLE);
            roomView.setVisibility(View.VISIBLE);
        } else {
            tipsView.setVisibility(View.GONE);
            modeView.setText(R.string.IG1_mode_master);

            roomView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_03_step2);
        // initData must run first because initTitleBarViews reads gatewayMode, and
        // bindClickListeners dereferences the view fields that initTitleBarViews assigns.
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits MQTT event delivery to the visible
        // period; place settings are fetched only while none have been loaded.
        EventBus.getDefault().register(this);
        if (placeSettings == null) {
            loadPlaceSettings();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Passing true stops both helpers from posting a refreshViews or onConnectionLost to the
        // UI thread while the activity is being destroyed.
        stopScanning(true);
        cleanupGatt(true);
        super.onDestroy();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        addButton.setOnClickListener(this);
        networkView.setOnClickListener(this);
        roomView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.btn_add) {
            submitConfig();
        } else if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_network) {
            showNetworkModeDialog();
        } else if (id == R.id.tv_ssid) {
            // When no list is known, a request is sent, which starts a scan if not connected, and
            // the dialog opens at once with only the manual entry; parseSsidList rebuilds the
            // dialog when the reply arrives while it is still open.
            if (ssidList == null || ssidList.isEmpty()) {
                requestSsidList();
            }
            showSsidDialog();
        } else if (id == R.id.tv_password) {
            showPasswordDialog();
        }
    }

    /**
     * Without a loaded room it falls back to a RoomBean(1, 1, room1), so submitConfig always has a
     * room id to read once the views have been refreshed.
     */
    private void refreshViews() {
        if (room == null) {
            room = new RoomBean(1, 1, getString(R.string.room1));
        }
        roomView.setText(room.getName());
        if (networkMode == 0) {
            networkView.setText(R.string.add_IG1_03_step2_network_mode_0);
        } else if (networkMode == 1) {
            networkView.setText(R.string.add_IG1_03_step2_network_mode_1);
        } else if (networkMode == 2) {
            networkView.setText(R.string.add_IG1_03_step2_network_mode_2);
        } else if (networkMode == 4) {
            networkView.setText(R.string.add_IG1_03_step2_network_mode_3);
        }
        if (networkMode == 0 || networkMode == 1) {
            ssidView.setText(ssid);
            passwordView.setText(password);

            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);
        } else  {
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }

        TextView tipsView = findViewById(R.id.tv_tips2);
        if (networkMode == 2) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText(R.string.add_IG1_03_step2_tips2);
        } else {
            tipsView.setVisibility(View.GONE);
        }

        // The add button is disabled only while a scan runs; connected and disconnected states
        // both leave it enabled, so submitConfig handles the not-connected case itself.
        if (scanning) {
            addButton.setEnabled(false);
        } else if (connected) {
            addButton.setEnabled(true);
        } else {
            addButton.setEnabled(true);
        }
    }

    /**
     * The scanner is stopped only when a scan is running, the adapter exists and is enabled, and a
     * scanner was obtained; the callback and flag are cleared in every case.
     */
    private void stopScanning(boolean destroying) {
        if (scanning && bluetoothAdapter != null && bluetoothAdapter.isEnabled() && leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
        this.scanCallback = null;
        scanning = false;

        if (!destroying) {
            // Posted to the UI thread because this is also called from the scan callback thread.
            ThreadUtils.runOnUiThread(this::refreshViewsDelayed);
        }
    }

    private void exitOnScanCancel() {
        finish();
    }

    private void retryScanOnCancel() {
        startScan2();
    }

    /**
     * Runs 15 seconds after startScan2; it does nothing once the activity is destroyed, permission
     * was denied or a connection exists, and otherwise marks the scan dialog failed (-1) and stops
     * the scan.
     */
    private void stopScanOnTimeout() {
        if (!isDestroyed() && !permissionDenied && !connected) {
            if (scanDialog != null) {
                scanDialog.setState(-1).updateState();
            }
            stopScanning(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // startScan2 repeats every readiness check, so a partial grant sends the user back through
        // the permission prompt.
        startScan2();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Confirming the dialog marks permissions as denied, finishes the activity and opens the
        // app's system settings page.
        new CommonDialog(this)
                .setMessage(R.string.perm_location_failed_message)
                .setTitle(getString(R.string.perm_location_failed_title))
                .setSingleButton(true)
                .setOnPositiveListener(() -> onPermissionDenied())
                .show();
    }

    private void onPermissionDenied() {
        permissionDenied = true;
        exitActivity();
    }

    private void exitActivity() {
        finish();
        // Opens the system details page for this app so the user can grant permissions by hand.
        com.blankj.utilcode.util.AppUtils.launchAppDetailsSettings();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        // Events for other requests share the bus, so only the reply to this activity's
        // syncPlaceInfo seq is parsed; a null parse result is reported as an error.
        if (seq == mqttRequestSeq) {
            placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (placeSettings != null) {
                loadRoomFromPlaceSettings();
            } else {
                showPlaceSettingsError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A publish timeout for the pending seq is reported the same way as an unparseable reply.
        if (event.getSeq() == mqttRequestSeq) {
            showPlaceSettingsError();
        }
    }

    private void showPlaceSettingsError() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_get_place_settings));
        refreshViews();
    }

    /**
     * The first room in place settings becomes the selection; in master mode placeSettings is null
     * here, so room stays null and refreshViews substitutes the default room.
     */
    private void loadRoomFromPlaceSettings() {
        dismissLoading();
        if (placeSettings != null) {
            room = (RoomBean) placeSettings.getRooms().get(0);
        }
        refreshViews();
    }

    /**
     * Both paths end in dismissLoading: master mode immediately, slave mode when the MQTT reply or
     * timeout event arrives, or at once if the publish could not be issued.
     */
    private void loadPlaceSettings() {
        showLoading();

        if (gatewayMode == 0) {
            loadRoomFromPlaceSettings();
        } else {
            mqttRequestSeq = DeviceUpdateApi.syncPlaceInfo();
            // A returned seq of -1 means no request went out, so no event will arrive and the
            // error is shown right away.
            if (mqttRequestSeq == -1) {
                showPlaceSettingsError();
            }
        }
    }

    private void requestLocationPermissions(String[] permissions) {
        PermissionRequest request = new PermissionRequest.Builder(this, REQUEST_CODE_LOCATION, permissions)
                .setRationale(R.string.add_IG1_03_step2_location_req)
                .setTheme(R.style.EasyPermissions)
                .build();
        EasyPermissions.requestPermissions(request);
    }

    /**
     * The explanation dialog runs before the system prompt; only its positive button issues the
     * real permission request.
     */
    private void checkDialogBeforeScan(String[] permissions) {
        new CommonDialog(this)
                .setTitle(getString(R.string.tips))
                .setMessage(R.string.add_IG1_03_step2_location_req)
                .setSingleButton(true)
                .setPositiveText(R.string.next)
                .setOnPositiveListener(() -> requestLocationPermissions(permissions))
                .show();
    }

    /**
     * Reached after the user refuses to turn Bluetooth on; confirming closes the activity.
     */
    private void showBluetoothDisabled() {
        new CommonDialog(this)
                .setTitle(getString(R.string.warning))
                .setMessage(R.string.add_IG1_03_step2_bluetooth_disabled)
                .setSingleButton(true)
                .setOnPositiveListener(() -> {
                    finish();
                })
                .show();
    }

    private void showBluetoothNotSupported() {
        new CommonDialog(this)
                .setTitle(getString(R.string.warning))
                .setMessage(R.string.err_bluetooth_not_supported)
                .setSingleButton(true)
                .setOnPositiveListener(() -> {
                    exitOnBluetoothUnsupported();
                })
                .show();
    }

    private void exitOnBluetoothUnsupported() {
        finish();
    }

    /**
     * Each failed check either shows a dialog or launches a request and returns false; the retry
     * comes later from onActivityResult or onPermissionsGranted. As a side effect it stores
     * bluetoothAdapter, which startScan2 and stopScanning rely on.
     */
    private boolean checkBluetoothReady() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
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

        // The enable request is sent only once; when the user declines, onActivityResult sets the
        // flag and shows a dialog that closes the activity.
        if (!bluetoothEnableRequested && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_CODE_BLUETOOTH_ENABLE);
            return false;
        }

        String[] scanPermissions;
        // Below Android 12 (S), an LE scan needs fine location permission; from S on it needs the
        // runtime Bluetooth permissions instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            scanPermissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        } else {
            scanPermissions = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }

        // After the user has confirmed a denial, this prompt is skipped and the check continues.
        if (!permissionDenied && !EasyPermissions.hasPermissions(this, scanPermissions)) {
            checkDialogBeforeScan(scanPermissions);
            return false;
        }


        // Any running classic discovery is cancelled before the LE scan, but only when the
        // BLUETOOTH_SCAN grant allows the call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            bluetoothAdapter.cancelDiscovery();
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // OK restarts the whole scan path; any other result shows the disabled dialog and blocks a
        // second enable request.
        if (requestCode == REQUEST_CODE_BLUETOOTH_ENABLE) {
            if (resultCode == RESULT_OK) {
                startScan2();
            } else {
                showBluetoothDisabled();
                bluetoothEnableRequested = true;
            }
        }
    }

    /**
     * Returns without scanning unless Bluetooth is ready and no scan or connection exists. The
     * filter matches devices that advertise SERVICE_UUID under the name IoT_Gateway, and the scan
     * runs in low-power mode.
     */
    @SuppressLint("MissingPermission")
    private void startScan2() {
        if (!checkBluetoothReady()) {
            return;
        }
        if (scanning) {
            return;
        }
        if (connected) {
            return;
        }

        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .setDeviceName("IoT_Gateway")
                .build();
        filters.add(filter);

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        // A fresh callback per scan; stopScanning passes this same instance to stopScan.
        scanCallback = new ScanResultCallback();

        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        leScanner.startScan(filters, settings, scanCallback);
        scanning = true;

        // The dialog is reused across retries; its back action finishes the activity, and its scan
        // action starts another scan.
        if (scanDialog == null) {
            scanDialog = new BluetoothScanDialog(this);
        }
        scanDialog
                .setBackListener(this::exitOnScanCancel)
                .setScanListener(() -> retryScanOnCancel())
                .setState(0).show();
        // give up scanning after 15 seconds
        ThreadUtils.runOnUiThreadDelayed(() -> stopScanOnTimeout(), 15_000);
    }

    /**
     * Scan callback that connects to the first reported matching device.
     */
    private class ScanResultCallback extends ScanCallback {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResult(result);
        }

        @SuppressLint("MissingPermission")
        private void addScanResult(ScanResult result) {
            // The scan is stopped before the connect, so only one device is used. The null
            // autoConnect flag (false) requests a direct connection.
            stopScanning(false);

            BluetoothDevice device = result.getDevice();
            gatt = device.connectGatt(AddIG103Step2Activity.this, false, new GattCallback());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan error occurred
        }
    }

    private void retryScanAfterPermission() {
        startScan2();
    }

    private boolean exitFromDialog() {
        finish();
        return true;
    }

    /**
     * Connection chain: connect, then requestMtu(512), then onMtuChanged, then discoverServices,
     * then onServicesDiscovered. These callbacks run off the UI thread, so UI work is posted
     * through ThreadUtils.
     */
    private class GattCallback extends BluetoothGattCallback {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Any non-success status, and any disconnect, closes the GATT and posts
            // onConnectionLost.
            if (status == BluetoothGatt.GATT_FAILURE) {
                cleanupGatt(false);
                return;
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                cleanupGatt(false);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A larger MTU is requested before discovery so that JSON payloads get more room
                // per packet; discovery then starts from onMtuChanged whatever MTU status is
                // reported.
                gatt.requestMtu(512);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                cleanupGatt(false);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            gatt.discoverServices();
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic;
                characteristic = service.getCharacteristic(CONFIG_CHAR_UUID);
                if (characteristic != null) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // Each successful lookup overwrites connected, so the SSID characteristic's
                    // result decides when both exist; for example config true and SSID false
                    // leaves connected false.
                    connected = gatt.setCharacteristicNotification(characteristic, true);
                }

                characteristic = service.getCharacteristic(SSID_CHAR_UUID);
                if (characteristic != null) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = gatt.setCharacteristicNotification(characteristic, true);
                }
            }

            ThreadUtils.runOnUiThread(this::refreshScanDialogState);
        }

        /**
         * Dialog state 1 means connected and -1 means failed; scanDialog was created in startScan2
         * before any connection could start.
         */
        private void refreshScanDialogState() {
            if (connected) {
                scanDialog.setState(1);
            } else {
                scanDialog.setState(-1);
            }
            scanDialog.updateState();
        }

        /**
         * The payload is decoded as UTF-8 JSON; a payload that does not parse, or lacks an integer
         * ret or seq, is logged and dropped.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            String strData = new String(data, StandardCharsets.UTF_8);

            JSONObject json;
            try {
                json = new JSONObject(strData);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            int ret, seq;
            try {
                ret = json.getInt("ret");
                seq = json.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // ignore repeated notifications of the same message
            if (seq == lastSeq) {
                return;
            }

            // lastSeq is shared by both characteristics; for example a second notification with
            // seq 7 right after one with seq 7 is ignored.
            lastSeq = seq;
            // Handling moves to the UI thread after 100 ms, with seq, ret and the parsed JSON
            // captured in the lambda.
            ThreadUtils.runOnUiThreadDelayed(() -> dispatchCharacteristic(characteristic, seq, ret, json), 100);
        }

        /**
         * Routes by UUID: config replies go to handleConfigResponse, SSID replies to
         * parseSsidList.
         */
        private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic, int seq, int ret, JSONObject data) {
            if (characteristic.getUuid().equals(CONFIG_CHAR_UUID)) {
                handleConfigResponse(seq, ret, data);
            } else if (characteristic.getUuid().equals(SSID_CHAR_UUID)) {
                parseSsidList(seq, ret, data);
            }
        }
    }

    /**
     * A non-zero ret is passed to showSubmitFailure as the error code. A zero ret records the
     * optional data.ssid and reports success even if reading data throws.
     */
    private void handleConfigResponse(int seq, int ret, JSONObject json) {
        if (ret != 0) {
            showSubmitFailure(ret);
        } else {
            try {
                if (json.has("data")) {
                    JSONObject dataObj = json.getJSONObject("data");
                    if (dataObj != null && dataObj.has("ssid")) {
                        connectedSsid = dataObj.getString("ssid");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            showSubmitSuccess();
        }
    }

    private void showSubmitSuccess() {
        dismissLoading();

        // Calls disconnectGatt directly rather than cleanupGatt, so this path posts no
        // onConnectionLost.
        disconnectGatt();

        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }

        submitting = false;
        CommonDialog dialog = new CommonDialog(this);
        dialog.setSingleButton(true).setTitle(getString(R.string.tips));
        // Names the network the gateway joined when the reply carried one; the dialog appears only
        // while the activity is not finishing.
        if (!TextUtils.isEmpty(connectedSsid)) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_success_ap, connectedSsid));
        } else {
            dialog.setMessage(R.string.add_IG1_03_step2_success);
        }
        dialog.setOnPositiveListener(() -> exitAfterSuccess());

        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Called from GATT callbacks as well as onDestroy; unless destroying, it posts
     * onConnectionLost to the UI thread.
     */
    public void cleanupGatt(boolean destroying) {
        disconnectGatt();

        if (!destroying) {
            ThreadUtils.runOnUiThread(this::onConnectionLost);
        }
    }

    @SuppressLint("MissingPermission")
    public void disconnectGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            connected = false;
            gatt = null;
        }
    }

    private void onConnectionLost() {
        // A dropped link counts as a failed submit (-1) only in master mode with a write pending;
        // slave mode just refreshes the views.
        if (submitting && gatewayMode == 0) {
            showSubmitFailure(-1);
        }
        refreshViews();
    }

    /**
     * Codes -1 and 101 to 107 each get their own message, and anything else gets the generic one.
     * Only 106 turns the button into OK and finishes the activity; the rest leave a Cancel button.
     */
    private void showSubmitFailure(int error) {
        dismissLoading();

        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }

        submitting = false;
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(getString(R.string.err_add_device))
                .setSingleButton(true).setPositiveText(R.string.cancel);

        if (error == -1) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_1);
        } else if (error == 101) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_101);
        } else if (error == 102) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_102);
        } else if (error == 103) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_103);
        } else if (error == 104) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_104);
        } else if (error == 105) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_105);
        } else if (error == 106) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_106)
                    .setPositiveText(R.string.ok)
                    .setOnPositiveListener(() -> exitOnSubmitFailure());
        } else if (error == 107) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_107);
        } else {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_other);
        }

        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void exitOnSubmitFailure() {
        finish();
    }

    /**
     * Stores the typed SSID and returns true as the dialog's confirm result.
     */
    private boolean onSsidEntered(String text) {
        ssid = text;
        refreshViews();
        return true;
    }

    private boolean onPasswordEntered(String text) {
        password = text;
        refreshViews();
        return true;
    }

    private void refreshViewsDelayed() {
        refreshViews();
    }

    private void onRoomChosen(RoomBean item) {
        room = item;
        refreshViews();
    }

    private void onNetworkModeChosen(ChoiceItem item) {
        // The item data is the mode value given when the item was built in showNetworkModeDialog,
        // for example 4 for the mode_3 item.
        networkMode = (Integer) item.getData();
        refreshViews();
    }

    private void onSsidChosen(ChoiceItem item) {
        // Position -1 is the manual-entry item that showSsidDialog always adds first.
        if (item.getPos() == -1) { //手动输入
            showSsidInputDialog();
        } else {
            ssid = item.getText();
            refreshViews();
        }
    }

    /**
     * Wired as the SSID dialog's refresh action and sends a new list request.
     */
    private void onSsidDialogCancel() {
        requestSsidList();
    }

    private void exitAfterSuccess() {
        goToMainActivity(this);
    }

    /**
     * Rebuilds ssidList from the data array; a JSON error keeps the entries read so far. An open
     * SSID dialog is rebuilt to show the new list.
     */
    private void parseSsidList(int seq, int ret, JSONObject json) {
        ssidList = new ArrayList<>();
        try {
            JSONArray dataArray = json.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                String ssid = dataArray.getString(i);
                ssidList.add(ssid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (ssidDialog != null && ssidDialog.isShowing()) {
            showSsidDialog();
        }
    }

    /**
     * Items are listed in the order 0, 4, 1; mode 2 is added only in master mode, and the current
     * mode is pre-selected.
     */
    private void showNetworkModeDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(
                0,
                getString(R.string.add_IG1_03_step2_network_mode_0),
                networkMode == 0));
        items.add(new ChoiceItem(
                4,
                getString(R.string.add_IG1_03_step2_network_mode_3),
                networkMode == 4));
        items.add(new ChoiceItem(
                1,
                getString(R.string.add_IG1_03_step2_network_mode_1),
                networkMode == 1));

        if (gatewayMode == 0) {
            items.add(new ChoiceItem(
                    2,
                    getString(R.string.add_IG1_03_step2_network_mode_2),
                    networkMode == 2));
        }

        String title1 = getString(R.string.add_IG1_03_step2_network_mode);
        new ChoiceDialog(this)
                .setTitleText2(title1)
                .setItems(items)
                .setSingleChoice(true)
                .setSelectListener(item -> onNetworkModeChosen(item))
                .show();
    }

    private void showRoomDialog() {
        // Without place settings it starts a load instead of opening the picker, and the user has
        // to tap again; in master mode placeSettings stays null, so the picker never opens.
        if (placeSettings == null) {
            loadPlaceSettings();
            return;
        }

        List<RoomBean> list = placeSettings.getRooms();
        new RoomDialog(this)
                .setRooms(list)
                .setSelectedRoom(room)
                .setListener(roomBean -> onRoomChosen(roomBean))
                .show();
    }

    private void showSsidInputDialog() {
        // The SSID is limited to 31 characters, and an empty entry is rejected with the wifi_null
        // message.
        new CommonEditTextDialog<Object>(this)
                .setTitleText(getString(R.string.wifi_ssid))
                .setMaxLength(31)
                .setText(ssid)
                .setHint(R.string.wifi_2G)
                .setEmptyError(R.string.add_IG1_03_step2_wifi_null)
                .setConfirmListener(text -> onSsidEntered(text))
                .show();
    }

    /**
     * Builds the manual item, then one item per non-empty SSID, keeping its list index as
     * position; for example ["A", "", "B"] gives manual (-1), A (0) and B (2). Any open dialog is
     * replaced.
     */
    private void showSsidDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem("", getString(R.string.add_IG1_03_step2_ssid_manual), -1, false));
        for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
            String txt = ssidList.get(i);
            if (!TextUtils.isEmpty(txt)) {
                ChoiceItem item = new ChoiceItem("", txt, i, txt.equals(ssid));
                items.add(item);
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
                .setSelectListener(item -> onSsidChosen(item))
                .setRefreshListener(() -> onSsidDialogCancel())
                .show();
    }

    private void showPasswordDialog() {
        // Also capped at 31 characters, with visible-password input; no empty-text error is set,
        // so an empty password is accepted.
        new CommonEditTextDialog<Object>(this)
                .setText(password)
                .setTitleText(getString(R.string.add_IG1_03_step2_wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setMaxLength(31)
                .setConfirmListener(text -> onPasswordEntered(text))
                .show();
    }

    @SuppressLint("MissingPermission")
    private void requestSsidList() {
        // When not connected it starts a scan instead, and the list is requested again on a later
        // tap.
        if (!connected) {
            startScan2();
            refreshViews();
            return;
        }

        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(SSID_CHAR_UUID);

        // The request body carries only a new seq; the reply arrives as a notification on the same
        // characteristic.
        JSONObject json = new JSONObject();
        try {
            json.put("seq", MessageBuilder.nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        characteristic.setValue(json.toString());
        gatt.writeCharacteristic(characteristic);
    }

    @SuppressLint("MissingPermission")
    private void submitConfig() {
        // Offers to rescan (go on) or close the activity (discard) when no connection exists.
        if (!connected) {
            new CommonDialog(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(R.string.add_IG1_03_step2_bluetooth_fail)
                    .setNegativeText(R.string.discard)
                    .setPositiveText(R.string.go_on)
                    .setOnPositiveListener(() -> retryScanAfterPermission())
                    .setOnNegativeListener(() -> exitFromDialog())
                    .show();
            return;
        }

        // Modes 0 and 1 need an SSID; the other modes submit without one.
        if ((networkMode == 0 || networkMode == 1)
                && TextUtils.isEmpty(ssid)) {
            showLongToast(R.string.add_IG1_03_step2_wifi_null);
            return;
        }

        // nextInt(0x7FFFFFFE) returns 0..0x7FFFFFFD, and adding 1 shifts the range to
        // 1..0x7FFFFFFE, so the nonce is never 0.
        nonce = new Random().nextInt(0x7FFFFFFF - 1) + 1;

        String raw = MessageBuilder.buildConfigMessage(gatewayMode, room.getId(), networkMode, ssid, password, nonce);

        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CONFIG_CHAR_UUID);
        characteristic.setValue(raw);

        // The countdown starts even when the write call returns false; in that case submitting
        // stays false, and a later disconnect reports no failure.
        submitting = gatt.writeCharacteristic(characteristic);

        startCountDown();
    }

    /**
     * A 60-second countdown that waits for the config reply; cancelling it closes the dialog, and
     * in slave mode it also queries the center status through DeviceUpdateApi.
     */
    private void startCountDown() {
        countDownDialog = new CountDownDialog(this);
        countDownDialog
                .setDuration(60_000)
                .setStartDelay(3000).setTickInterval(5000).setInterval(1000)
                .setListener(new CountDownDialog.CountDownTickListener() {
                    @Override
                    public boolean onTick(long duration) {
                        return false;
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onCancel() {
                        countDownDialog.dismiss();

                        if (gatewayMode == 1) {
                            DeviceUpdateApi.queryCenterStatus();
                        }
                    }
                })
                .show();
    }
}
