/*
 * Shows the state of the current restore job and lets the user start a new one, using two
 * channels: MQTT requests whose replies and timeouts arrive through EventBus, and a Bluetooth GATT
 * link opened through GattHelperDialog. Each MQTT request stores the sequence number returned by
 * DeviceUpdateApi in its own request-id field, and the two subscriber methods route each reply by
 * matching that number. The aim code chosen from the add menu selects the flow. Codes 11 and 13
 * connect Bluetooth, set the gateway network and then pick a backup; 23 connects Bluetooth, picks
 * a gateway and forwards its data over GATT; 33 scans and picks sub devices; 41 picks a gateway
 * and starts at once. While the reported state is 1, the status is queried again every three
 * seconds.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceScanBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.util.MessageBuilder;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DelayDialog;
import cn.soltera.app.android.marshmallow_home.wiget.GattHelperDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RestoreBackupChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RestoreGwChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RestoreGwNetworkDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RestoreSubChoiceDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 恢复页面：显示当前恢复状态和恢复设备列表，可添加或停止恢复。
 */
public class RestoreActivity extends BaseActivity {

    /**
     * Data messages are written to the gateway on this characteristic, and its notifications are
     * routed to handleStartResult.
     */
    public static final UUID gatewayUuid = UUID.fromString("00000005-0000-1000-8000-00805f9b34fb");
    /**
     * Written with an ack message by sendCtrlRequest; its notifications are routed to
     * handleNetworkList as the gateway's Wi-Fi list.
     */
    public static final UUID controlUuid = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    public RecyclerView recyclerView;
    public TextView aimText;
    public TextView statusText;
    public TextView progressText;
    public Button stopButton;
    public Button addButton;

    /**
     * Holds the latest connection reported by the GATT dialog listener through setGatt.
     */
    public BluetoothGatt gatt;
    /**
     * Backing list for DeviceStateAdapter. The adapter holds this same list, so handleDeviceStates
     * refills it in place and updateProgress only needs to call notifyDataSetChanged.
     */
    public final List<DeviceState> deviceStates = new ArrayList<>();
    /**
     * Restore type picked in showAddChoice, or -1 before any pick. onGattDialogClosed,
     * refreshDeviceDialogs, sendRecoveryConfig and handleStartResult read it later.
     */
    public int aim = -1;
    /**
     * Set once the first status reply succeeds. showAddChoice passes !stateReceived as the last
     * ChoiceItem argument for aims 11 and 13, and stateReceived for the other aims.
     */
    public boolean stateReceived = false;
    /**
     * Holds at most one pending status poll. startCountdown cancels the old timer before creating
     * a new one, and onDestroy cancels it.
     */
    public CountDownTimer countDownTimer;
    /**
     * Each request-id field holds the sequence number of the latest request of its kind, or -1
     * when sending failed. A field keeps its value after the reply arrives, and a reply whose seq
     * matches no field is ignored.
     */
    public int currentReqId = -1;
    public int startReqId = -1;
    public int roomReqId = -1;

    // 设备列表
    public int deviceReqId = -1;
    /**
     * Collects device pages in order. It is cleared only when requestDevices starts at offset 0,
     * so later pages append.
     */
    public final List<DeviceBean> devices = new ArrayList<>();

    // 设备数据
    public int deviceDataReqId = -1;

    // 场所设置
    public int settingsReqId = -1;
    /**
     * Stays null until a settings reply parses. Both showGwChoice and the device-list chain check
     * it before use.
     */
    public PlaceSettingsBean placeSettings;

    // 扫描设备
    public int scanReqId = -1;
    /**
     * Kept between dialog openings. showSubChoice scans again only while this list is empty.
     */
    public final List<DeviceScanBean> scannedDevices = new ArrayList<>(); // 扫描到的设备列表

    // 查找设备
    public int wifiReqId = -1;

    // 当前的Dialog
    public RestoreGwChoiceDialog gwChoiceDialog;
    /**
     * While this is null, showNetworkDialog builds a new dialog; otherwise it only pushes
     * networkNames. onNetworkConfirmed resets it to null.
     */
    public RestoreGwNetworkDialog networkDialog;
    public RestoreSubChoiceDialog subChoiceDialog;
    /**
     * Kept so that handleStartResult and showErrorDialog can dismiss it once the gateway answers.
     */
    public RestoreBackupChoiceDialog backupChoiceDialog;

    // 网关扫描到的Wi-Fi列表
    public List<String> networkNames = new ArrayList<>();

    // 选中的旧设备SN
    public String targetSn;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);

        // Views are looked up before listeners are bound, because bindClickListeners dereferences
        // stopButton and addButton.
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a pending poll from calling requestRestoreStatus after the
        // activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // The checks run in order and the first matching field wins. Example: requestRestoreStatus
        // stores 7 in currentReqId; a reply with seq 7 and ret 0 goes to onStateReceived, and with
        // a nonzero ret it goes to showCurrentError.
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == currentReqId) {
            if (ret != 0) {
                showCurrentError(ret);
            } else {
                onStateReceived(event.getDataObject());
            }
        } else if (seq == roomReqId) {
            if (ret != 0) {
                onStopFailed(ret);
            } else {
                // The stop flow reuses requestRestoreStatus; its reply comes back through the
                // currentReqId branch above.
                requestRestoreStatus();
            }
        } else if (seq == startReqId) {
            if (ret != 0) {
                onRestoreStartFailed(ret);
            } else {
                requestRestoreStatus();
            }
        } else if (seq == deviceReqId) {  // 设备列表
            // parseDevicePage appends this page to devices. An invalid range ends the chain;
            // otherwise the next page is requested from posInfo.getEnd(). Example: a first page
            // ending at 20 leads to requestDevices(20), which keeps the existing entries.
            PosInfo<DeviceBean> posInfo = MqttResponseParser.parseDevicePage(event, devices);
            if (!posInfo.isRangeValid()) {
                onDeviceListFailed();
            } else if (posInfo.isLastPage()) { // 结束
                // The list is sorted only after the last page, so the dialogs get the full ordered
                // list in one refresh.
                DeviceBean.sort(devices);
                refreshDeviceDialogs();
            } else { // 未结束
                requestDevices(posInfo.getEnd());
            }
        } else if (seq == settingsReqId) {
            // The parser decides success here: a null result is treated as failure without a
            // separate ret check.
            placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (placeSettings == null) {
                onSettingsFailed();
            } else {
                onSettingsLoaded();
            }
        } else if (seq == scanReqId) {
            if (ret != 0) {
                onScanFailed();
            } else {
                List<DeviceScanBean> foundDevices = DeviceScanBean.parseList(event.getDataArray());
                // When parsing yields null, the previous scan results are kept, yet onScanSuccess
                // still runs and loads the devices.
                if (foundDevices != null) {
                    scannedDevices.clear();
                    scannedDevices.addAll(foundDevices);
                }
                onScanSuccess();
            }
        } else if (seq == wifiReqId) {
            if (ret != 0) {
                onWifiRequestFailed();
            } else {
                onWifiFound();
            }
        } else if (seq == deviceDataReqId) {
            if (ret != 0) {
                showDeviceDataError();
            } else {
                // On success, the returned data object is written to the gateway characteristic;
                // write errors show an error dialog.
                sendToGateway(event.getDataObject());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A publish timeout goes to the same failure handler as an error reply for the same
        // request, with the code shown here in place of a ret value.
        int seq = event.getSeq();
        if (seq == currentReqId) {
            showCurrentError(-2);
        } else if (seq == settingsReqId) {
            onSettingsFailed();
        } else if (seq == deviceReqId) {
            onDeviceListFailed();
        } else if (seq == roomReqId) {
            onStopFailed(-2);
        } else if (seq == startReqId) {
            onRestoreStartFailed(-1);
        } else if (seq == scanReqId) {
            onScanFailed();
        } else if (seq == wifiReqId) {
            onWifiRequestFailed();
        } else if (seq == deviceDataReqId) {
            showDeviceDataError();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int vId = v.getId();
        // The stop button is matched by its layout id. The add button is matched by the id of the
        // view that showTitleBarActionText created at runtime.
        if (vId == R.id.btn_stop) {
            confirmStop();
        } else if (vId == addButton.getId()) {
            showAddChoice();
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.restore_title);

        aimText = findViewById(R.id.tv_name);
        statusText = findViewById(R.id.tv_status);
        progressText = findViewById(R.id.tv_progress);
        stopButton = findViewById(R.id.btn_stop);
        // The add action lives in the title bar, and onClick compares against the id of this
        // returned button.
        addButton = showTitleBarActionText(R.string.add);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        stopButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before the status request ensures its main-thread reply finds a subscriber.
        // Unregistering in onStop drops replies while the activity is hidden, and the next onStart
        // queries again.
        EventBus.getDefault().register(this);
        requestRestoreStatus();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * One row of the restore list: the old device SN, an optional replacement SN, and the status
     * code from the status reply.
     */
    public static class DeviceState {
        public String newSn;
        public String oldSn;
        public int status;

        public DeviceState(String oldSn, int status) {
            this.oldSn = oldSn;
            this.status = status;
        }

        /**
         * Returns a two-element array of text resource and color resource; the color is always
         * textColorSecondary. Codes not listed, including 0, fall to the status-0 text. In this
         * class only index 0 is read.
         */
        public int[] getStatusStyle() {
            int textRes;
            int colorRes = R.color.textColorSecondary;
            switch (status) {
                case 1:
                    textRes = R.string.restore_device_status_1;
                    break;

                case 2:
                    textRes = R.string.restore_device_status_2;
                    break;

                case 3:
                    textRes = R.string.restore_device_status_3;
                    break;

                case 101:
                    textRes = R.string.restore_device_status_101;
                    break;

                case 102:
                    textRes = R.string.restore_device_status_102;
                    break;

                case 103:
                    textRes = R.string.restore_device_status_103;
                    break;

                case 201:
                    textRes = R.string.restore_device_status_201;
                    break;

                case 202:
                    textRes = R.string.restore_device_status_202;
                    break;

                case 203:
                    textRes = R.string.restore_device_status_203;
                    break;

                case 204:
                    textRes = R.string.restore_device_status_204;
                    break;

                case 205:
                    textRes = R.string.restore_device_status_205;
                    break;

                default:
                    textRes = R.string.restore_device_status_0;
                    break;
            }
            return new int[]{textRes, colorRes};
        }

        public void setNewSn(String newSn) {
            this.newSn = newSn;
        }
    }

    /**
     * Non-static so that convert can call the activity's getString and setListItemBackground.
     */
    public class DeviceStateAdapter extends BaseQuickAdapter<DeviceState, BaseViewHolder> {

        public DeviceStateAdapter(int layoutId, List<DeviceState> data) {
            super(layoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceState item) {
            // Without a replacement SN, only the old SN is shown as plain text. With one, both
            // lines use labelled format strings.
            if (TextUtils.isEmpty(item.newSn)) {
                helper.setGone(R.id.tv_dev_new, true);
                helper.setText(R.id.tv_dev_old, item.oldSn);
            } else {
                helper.setGone(R.id.tv_dev_new, false);
                helper.setText(R.id.tv_dev_new, getString(R.string.restore_dev_new, item.newSn));
                helper.setText(R.id.tv_dev_old, getString(R.string.restore_dev_old, item.oldSn));
            }
            int[] styles = item.getStatusStyle();
            helper.setText(R.id.tv_status, styles[0]);
            // Passes the row position and the total count so that setListItemBackground can style
            // the row by its place in the list.
            setListItemBackground(helper.findView(R.id.root), getItemPosition(item), getItemCount());
        }
    }

    public final void onStateReceived(JSONObject dataObj) {
        // The flag is set before rendering so that the next add menu reflects that a status
        // exists.
        stateReceived = true;
        updateProgress(dataObj);
    }

    public final void showCurrentError(int ret) {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.restore_current_get_err));
    }

    public final void onStopFailed(int ret) {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.restore_stop_err));
    }

    public final void onRestoreStartFailed(int ret) {
        dismissLoading();
        // Both branches use the same string resource. Code 101 shows it directly, while every
        // other code goes through StringResUtil.getMessage.
        if (ret == 101) {
            showLongToast(R.string.restore_start_err);
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.restore_start_err));
        }
    }

    public final void onSettingsFailed() {
        dismissLoading();
    }

    public final void onSettingsLoaded() {
        dismissLoading();
        // Place settings come first, then the device list from offset 0, which clears any earlier
        // device list.
        requestDevices(0);
    }

    public final void onDeviceListFailed() {
        dismissLoading();
    }

    public final void refreshDeviceDialogs() {
        dismissLoading();
        // Only one dialog is refreshed: the gateway choice if it is showing, otherwise the sub
        // choice if it exists, whether shown or not.
        if (gwChoiceDialog != null && gwChoiceDialog.isShowing()) {
            gwChoiceDialog.setData(filterDevices(aim), placeSettings);
            gwChoiceDialog.refreshList();
        } else if (subChoiceDialog != null) {
            subChoiceDialog.setData(scannedDevices, filterDevices(aim), placeSettings);
            subChoiceDialog.refreshAdapter();
        }
    }

    public final void onWifiRequestFailed() {
        dismissLoading();
        showLongToast(R.string.err_ctrl_device);
    }

    public final void onWifiFound() {
        dismissLoading();
        showLongToast(R.string.dialog_choice_restore_sub_find_success);
    }

    /**
     * The Bluetooth dialog's done action continues the chosen flow. Codes 11 and 13 go to network
     * setup and 23 to gateway choice; any other aim just closes the dialog.
     */
    private void onGattDialogClosed(GattHelperDialog dialog) {
        dialog.dismiss();
        // 11、13：设置网关网络；23：选择网关
        if (aim == 11 || aim == 13) {
            showNetworkDialog();
        } else if (aim == 23) {
            showGwChoice(aim);
        }
    }

    private void onGwDeviceSelected(int aim, DeviceBean dev) {
        // For aim 23 the dialog stays open while the device data is fetched. For aim 41 the
        // restore starts at once with a single old SN and no new SNs.
        if (aim == 23) {
            requestSnInfo(dev.getSn());
        } else if (aim == 41) {
            List<String> oldSnList = new ArrayList<>();
            oldSnList.add(dev.getSn());
            startRestore(aim, oldSnList, null);
            gwChoiceDialog.dismiss();
        }
    }

    private void dismissGwChoice() {
        gwChoiceDialog.dismiss();
        // Clearing the field stops refreshDeviceDialogs from feeding a closed dialog.
        gwChoiceDialog = null;
    }

    private void onSsidSelected(String ssid) {
        // The text from the sub choice dialog's find action is sent as a device query by SN; the
        // reply only produces a toast.
        requestSsidCheck(ssid);
    }

    private void retryScanWifi() {
        requestScanWifi();
    }

    private void retryGwDevices() {
        requestGwDevices();
    }

    private void refreshCurrentRestore() {
        requestRestoreStatus();
    }

    private void onSubChoiceConfirmed(int aim, List<String> oldSnList, List<String> newSnList) {
        startRestore(aim, oldSnList, newSnList);
    }

    private void dismissSubChoice() {
        subChoiceDialog.dismiss();
        subChoiceDialog = null;
    }

    private void onNetworkConfirmed(int aim, int networkMode, String ssid, String pwd) {
        networkDialog.dismiss();
        // The dialog is closed and cleared before the backup choice opens, so a later
        // showNetworkDialog builds a fresh one.
        networkDialog = null;
        // 进一步选择备份
        showBackupChoice(aim, networkMode, ssid, pwd);
    }

    public final void showBackupChoice(int aim, int networkMode, String ssid, String pwd) {
        (backupChoiceDialog = new RestoreBackupChoiceDialog(this))
                .setOnBackupChosenListener(backupBean -> sendRecoveryConfig(aim, networkMode, ssid, pwd, backupBean)).show();
    }

    /**
     * Builds the payload from the chosen backup's baseInfo object, which org.json returns by
     * reference, so the edits land inside backupBean. The network block is rewritten only when the
     * aim argument is 1: any stored wifi entry is removed, and a new one is added only for network
     * mode 1. Example: aim 1, mode 1 and ssid "home" give network 1, wifi {ssid "home", pwd}, plus
     * recovery {aim field, backup id}.
     */
    private void sendRecoveryConfig(int aim, int networkMode, String ssid, String pwd, JSONObject backupBean) {
        try {
            JSONObject data = backupBean.getJSONObject("baseInfo");
            if (aim == 1) {
                data.put("network", networkMode);
                if (data.has("wifi")) {
                    data.remove("wifi");
                }
                if (networkMode == 1) {
                    JSONObject wifiObj = new JSONObject();
                    wifiObj.put("ssid", ssid);
                    wifiObj.put("pwd", pwd);
                    data.put("wifi", wifiObj);
                }
            }
            JSONObject recoveryObj = new JSONObject();
            // The recovery block takes the activity's aim field, not the aim argument used above.
            recoveryObj.put("aim", this.aim);
            recoveryObj.put("backup", backupBean.getLong("id"));
            data.put("recovery", recoveryObj);
            // A failed write shows the -2 error, which also closes the backup dialog. A successful
            // write keeps loading shown until the gateway's notification reaches
            // handleStartResult.
            boolean result = GattHelperDialog.writeCharacteristic(gatewayUuid, MessageBuilder.buildDataMessage(data));
            if (!result) {
                showErrorDialog(-2);
            } else {
                showLoading();
            }
        } catch (JSONException e) {
            // A JSON error is only logged, so no loading indicator or error dialog appears.
            e.printStackTrace();
        }
    }

    /**
     * @param aim       恢复类型
     * @param oldSnList 需要恢复的旧设备
     * @param newSnList 新设备，可为null
     */
    public final void startRestore(int aim, List<String> oldSnList, List<String> newSnList) {
        // Loading stays visible until the reply or timeout arrives. A -1 id means the request was
        // not sent, and that failure is handled right away.
        showLoading();
        startReqId = DeviceUpdateApi.setAutomationTargets(aim, oldSnList, newSnList);
        if (startReqId == -1) {
            onRestoreStartFailed(-1);
        }
    }

    public final void requestSsidCheck(String ssid) {
        showLoading();
        wifiReqId = DeviceUpdateApi.queryDevicesBySn(ssid);
        if (wifiReqId == -1) {
            onWifiRequestFailed();
        }
    }

    public final void requestGwDevices() {
        showLoading();
        // 获取场所设置
        settingsReqId = DeviceUpdateApi.syncPlaceInfo();
        if (settingsReqId == -1) {
            onSettingsFailed();
        }
    }

    public final void requestDevices(int start) {
        showLoading();
        // Offset 0 marks a fresh listing; any other offset continues the current one.
        if (start == 0) {
            devices.clear();
        }
        // 获取设备列表
        deviceReqId = DeviceUpdateApi.queryDevicePageFrom(start);
        if (deviceReqId == -1) {
            onDeviceListFailed();
        }
    }

    public final void requestScanWifi() {
        showLoading();
        scanReqId = DeviceUpdateApi.scanDevices();
        if (scanReqId == -1) {
            onScanFailed();
        }
    }

    private void requestStop() {
        requestStopRestore();
    }

    public final void requestSnInfo(String sn) {
        showLoading();
        targetSn = sn;
        deviceDataReqId = DeviceUpdateApi.queryDeviceSnStatus(sn);
        if (deviceDataReqId == -1) {
            showDeviceDataError();
        }
    }

    public final void requestStopRestore() {
        showLoading();
        // Stopping is sent with queryRoomList, and its id is kept in roomReqId; the reply routing
        // relies on that pairing.
        roomReqId = DeviceUpdateApi.queryRoomList();
        if (roomReqId == -1) {
            onStopFailed(-1);
        }
    }

    public final void requestRestoreStatus() {
        showLoading();
        currentReqId = DeviceUpdateApi.queryHomeStatus();
        if (currentReqId == -1) {
            showCurrentError(-1);
        }
    }

    public final void onScanSuccess() {
        // After a scan, the place settings and then every device page are loaded, and
        // refreshDeviceDialogs finally fills the sub choice dialog.
        dismissLoading();
        requestGwDevices();
    }

    public final void onScanFailed() {
        dismissLoading();
    }

    public final void showScanWifiError() {
        showLongToast(R.string.err_scan_wifi);
    }

    private void onAimChosen(ChoiceItem item) {
        // The item data must be an Integer aim code. Codes not listed in the switch are stored but
        // start no flow.
        aim = (int) item.getData();
        switch (aim) {
            // 先连接蓝牙
            case 11:
            case 13:
            case 23:
                connectGattDialog();
                break;

            case 33:
                showSubChoice(aim);
                break;

            case 41:
                showGwChoice(aim);
                break;
        }
    }

    /**
     * 显示网关选择对话框，场所设置未加载时先获取
     */
    public final void showGwChoice(int aim) {
        // The listeners capture the aim argument. When settings are missing, the dialog opens
        // empty and is filled by refreshDeviceDialogs after settings and devices load.
        gwChoiceDialog = new RestoreGwChoiceDialog(this).setRefreshListener(this::retryGwDevices).setBackListener(this::dismissGwChoice).setDeviceSelectListener((dev) -> onGwDeviceSelected(aim, dev));
        if (placeSettings != null) {
            gwChoiceDialog.setData(filterDevices(aim), placeSettings);
        }
        gwChoiceDialog.show();
        if (placeSettings == null) {
            requestGwDevices();
        }
    }

    /**
     * 按恢复类型过滤设备
     */
    public final List<DeviceBean> filterDevices(int aim) {
        // Aim 23 keeps devices of type 4 but drops one placement manager, the last one found when
        // scanning from the end. Example: [A, B(pm), C(pm)] becomes [A, B]. Aim 33 keeps every
        // non-type-4 device, 41 keeps every type-4 device, and other aims get null.
        if (aim == 23) {
            List<DeviceBean> lanDevices = DeviceBean.filterByDevType(devices, 4);
            for (int i = lanDevices.size() - 1; i >= 0; i--) {
                if (lanDevices.get(i).isPlacementManager()) {
                    lanDevices.remove(i);
                    break;
                }
            }
            return lanDevices;
        } else if (aim == 33) {
            return DeviceBean.excludeByDevType(devices, 4);
        } else if (aim == 41) {
            return DeviceBean.filterByDevType(devices, 4);
        }
        return null;
    }

    /**
     * 显示网关网络设置对话框，已显示时更新Wi-Fi列表
     */
    public final void showNetworkDialog() {
        // The first call builds and shows the dialog. Later calls, made from handleNetworkList,
        // only pass in the current networkNames.
        if (networkDialog == null) {
            (networkDialog = new RestoreGwNetworkDialog(this)).setConfirmListener(this::onNetworkConfirmed).setScanListener(this::sendCtrlRequest).show();
        } else {
            networkDialog.setSsidList(networkNames);
        }
    }

    /**
     * 显示子设备选择对话框，无扫描结果时先扫描
     */
    public final void showSubChoice(int aim) {
        // Built the same way as the gateway choice. Stored scan results fill it immediately;
        // otherwise a scan starts after it is shown.
        subChoiceDialog =
                new RestoreSubChoiceDialog(this).setFindListener(this::onSsidSelected).setRefreshListener(this::retryScanWifi).setCancelListener(this::dismissSubChoice).setConfirmListener((oldSnList, newSnList) -> onSubChoiceConfirmed(aim, oldSnList, newSnList));
        if (!scannedDevices.isEmpty()) {
            subChoiceDialog.setData(scannedDevices, filterDevices(aim), placeSettings);
        }
        subChoiceDialog.show();
        if (scannedDevices.isEmpty()) {
            requestScanWifi();
        }
    }

    private void sendCtrlRequest() {
        // Serves as the network dialog's scan action. The notifications on this characteristic are
        // parsed by handleNetworkList.
        boolean result = GattHelperDialog.writeCharacteristic(controlUuid, MessageBuilder.buildAckMessage());
        if (!result) {
            showLongToast(R.string.err_ctrl_device);
        }
    }

    public final void handleStartResult(JSONObject jObj) {
        // A nonzero ret shows the error dialog and returns early, so the dismissals at the end are
        // skipped. For aim 23 the reply's sn becomes the single new SN paired with targetSn. For
        // other aims a delay dialog is shown.
        try {
            int ret = jObj.getInt("ret");
            if (ret != 0) {
                showErrorDialog(ret);
                return;
            }
            if (aim == 23) {
                JSONObject dataObj = jObj.getJSONObject("data");
                String newSn = dataObj.getString("sn");
                List<String> oldSnList = new ArrayList<>();
                oldSnList.add(targetSn);
                List<String> newSnList = new ArrayList<>();
                newSnList.add(newSn);
                startRestore(aim, oldSnList, newSnList);
            } else {
                showDelayDialog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply is shown as error -1, and the dialogs below are still closed.
            showErrorDialog(-1);
        }
        // The gateway dialog is dismissed here but its field is not cleared, so
        // refreshDeviceDialogs still checks isShowing on it.
        if (gwChoiceDialog != null && gwChoiceDialog.isShowing()) {
            gwChoiceDialog.dismiss();
        }
        if (backupChoiceDialog != null && backupChoiceDialog.isShowing()) {
            backupChoiceDialog.dismiss();
            backupChoiceDialog = null;
        }
    }

    /**
     * 解析网关wi-fi列表
     */
    public final void handleNetworkList(JSONObject jObj) {
        // The list is cleared before parsing, so a parse error keeps only the entries added before
        // the exception.
        networkNames.clear();
        try {
            JSONArray wifiArr = jObj.getJSONArray("data");
            for (int i = 0; i < wifiArr.length(); i++) {
                networkNames.add(wifiArr.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showScanWifiError();
        }
        // The dialog is updated only while visible. networkDialog is non-null there, so
        // showNetworkDialog takes its update branch.
        if (networkDialog != null && networkDialog.isShowing()) {
            showNetworkDialog();
        }
    }

    public final void updateProgress(JSONObject jObj) {
        dismissLoading();
        // These defaults describe the idle case: with state 0, aim and progress are not read and
        // stay 0. A JSON error keeps whatever values were read before it.
        int state = 0;
        int aim = 0;
        double progress = 0;
        try {
            state = jObj.getInt("state");
            if (state != 0) {
                aim = jObj.getInt("aim");
                progress = jObj.getDouble("progress");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (aim == 0) {
            aimText.setText(R.string.restore_aim_0);
        } else if (aim == 11) {
            aimText.setText(R.string.restore_aim_11);
        } else if (aim == 13) {
            aimText.setText(R.string.restore_aim_13);
        } else if (aim == 23) {
            aimText.setText(R.string.restore_aim_23);
        } else if (aim == 33) {
            aimText.setText(R.string.restore_aim_33);
        } else if (aim == 41) {
            aimText.setText(R.string.restore_aim_41);
        }
        // Progress is formatted with TimeFormatter and shown as a percentage.
        progressText.setText(TimeFormatter.format(progress) + "%");

        // By default stop is hidden and add is shown. State 1 swaps them and schedules another
        // query in 3 seconds, so polling runs while the state stays 1 and ends on any other state.
        stopButton.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        if (state == 0) {
            statusText.setText(R.string.restore_status_0);
        } else if (state == 1) {
            statusText.setText(R.string.restore_status_1);
            stopButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            startCountdown(3);
        } else if (state == 2) {
            statusText.setText(R.string.restore_status_2);
        } else if (state == 3) {
            statusText.setText(R.string.restore_status_3);
        } else if (state == 4) {
            statusText.setText(R.string.restore_status_4);
        }

        // Rows are rebuilt from the same reply before the adapter is set up or notified.
        handleDeviceStates(jObj);
        DeviceStateAdapter adapter = (DeviceStateAdapter) recyclerView.getAdapter();
        // The adapter is created on the first status reply and wired to status taps. Later replies
        // only notify it, because it shares deviceStates.
        if (adapter == null) {
            adapter = new DeviceStateAdapter(R.layout.item_restore_device_state, deviceStates);
            adapter.addChildClickViewIds(R.id.tv_status);
            adapter.setOnItemChildClickListener(this::onStatusClick);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public final void startCountdown(int seconds) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Both interval and total are seconds * 1000, so onTick has no work. For 3 seconds the
        // timer fires once, at 3000 ms.
        countDownTimer = new CountDownTimer(seconds * 1000L, seconds * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                RestoreActivity.refreshFromTimer(RestoreActivity.this);
            }
        }.start();
    }

    private void onStatusClick(BaseQuickAdapter adapter, View view, int position) {
        // Tapping a status shows that row's status text again as a toast.
        DeviceState deviceState = (DeviceState) adapter.getItem(position);
        if (view.getId() == R.id.tv_status) { // 显示状态说明
            int msgRes = deviceState.getStatusStyle()[0];
            showLongToast(msgRes);
        }
    }

    public final void confirmStop() {
        // Stopping is requested only after the user confirms in the dialog.
        new CommonDialog(this).setTitle(getString(R.string.tips)).setMessage(R.string.restore_stop_confirm).setOnPositiveListener(this::requestStop).show();
    }

    public final void showAddChoice() {
        List<ChoiceItem> items = new ArrayList<>();
        // Each ChoiceItem carries the aim code as data, which onAimChosen casts back to an int.
        items.add(new ChoiceItem(11, getString(R.string.restore_aim_11_desc), false, !stateReceived));
        items.add(new ChoiceItem(13, getString(R.string.restore_aim_13_desc), false, !stateReceived));
        items.add(new ChoiceItem(23, getString(R.string.restore_aim_23_desc), false, stateReceived));
        items.add(new ChoiceItem(33, getString(R.string.restore_aim_33_desc), false, stateReceived));
        items.add(new ChoiceItem(41, getString(R.string.restore_aim_41_desc), false, stateReceived));

        new ChoiceDialog(this).setTitleText2(getString(R.string.restore_aim_add)).setItems(items).setSelectListener(this::onAimChosen).show();
    }

    public final void showDeviceDataError() {
        dismissLoading();
        showLongToast(R.string.restore_device_data_get_err);
    }

    public final void sendToGateway(JSONObject dataObj) {
        boolean result = GattHelperDialog.writeCharacteristic(gatewayUuid, MessageBuilder.buildDataMessage(dataObj));
        if (!result) {
            showErrorDialog(-1);
        }
    }

    public final void showErrorDialog(int err) {
        // Codes 101 to 106 have their own messages, -2 also closes an open backup dialog, and any
        // other code gets the unknown message. The gateway choice dialog is dismissed whenever it
        // exists.
        dismissLoading();
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitle(getString(R.string.error)).setSingleButton(true);
        if (err == 101) {
            dialog.setMessage(getString(R.string.restore_gw_err_101));
        } else if (err == 102) {
            dialog.setMessage(getString(R.string.restore_gw_err_102));
        } else if (err == 103) {
            dialog.setMessage(getString(R.string.restore_gw_err_103));
        } else if (err == 104) {
            dialog.setMessage(getString(R.string.restore_gw_err_104));
        } else if (err == 105) {
            dialog.setMessage(getString(R.string.restore_gw_err_105));
        } else if (err == 106) {
            dialog.setMessage(getString(R.string.restore_gw_err_106));
        } else if (err == -2) {
            dialog.setMessage(getString(R.string.restore_gw_err__2));
            if (backupChoiceDialog != null && backupChoiceDialog.isShowing()) {
                backupChoiceDialog.dismiss();
                backupChoiceDialog = null;
            }
        } else {
            dialog.setMessage(getString(R.string.restore_gw_err_unknown));
        }
        dialog.show();

        if (gwChoiceDialog != null) {
            gwChoiceDialog.dismiss();
        }
    }

    /**
     * Builds rows from parallel arrays matched by index: devices holds the old SNs, devicesStates
     * the codes and deviceSubs the optional new SNs. If the old-SN and state arrays differ in
     * length, a toast appears and the list stays empty. Example: ["A","B"], [1,201], ["X"] give
     * rows A→X with status 1 and B with status 201.
     */
    public final void handleDeviceStates(JSONObject jObj) {
        deviceStates.clear();

        JSONArray oldSnArray = null;
        JSONArray statusArray = null;
        JSONArray newSnArray = null;
        try {
            if (jObj.has("devices")) {
                oldSnArray = jObj.getJSONArray("devices");
            }
            if (jObj.has("devicesStates")) {
                statusArray = jObj.getJSONArray("devicesStates");
            }
            if (jObj.has("deviceSubs")) {
                newSnArray = jObj.getJSONArray("deviceSubs");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (oldSnArray != null && statusArray != null && statusArray.length() != oldSnArray.length()) {
            showLongToast(R.string.data_invalid);
            return;
        }

        try {
            for (int i = 0; oldSnArray != null && i < oldSnArray.length(); i++) {
                DeviceState deviceState = new DeviceState(oldSnArray.getString(i), statusArray.getInt(i));
                // deviceSubs may be shorter than the other arrays; rows past its end get no new
                // SN.
                if (newSnArray != null && newSnArray.length() > i) {
                    deviceState.setNewSn(newSnArray.getString(i));
                }
                deviceStates.add(deviceState);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void showDelayDialog() {
        dismissLoading();
        // The dialog is set to 30 seconds with a refresh-delay format text, and its OK action
        // queries the status again.
        new DelayDialog(this).setOkSeconds(30).setOkTextRes(R.string.format_refresh_delay).setOnOkListener(this::refreshCurrentRestore).setPositiveText(R.string.ok).setTitle(getString(R.string.tips)).setMessage(R.string.restore_gw_err_0).show();
    }

    public static void refreshFromTimer(RestoreActivity activity) {
        // The poll timer reaches requestRestoreStatus through this static helper.
        activity.requestRestoreStatus();
    }

    public static UUID getGatewayUuid() {
        return gatewayUuid;
    }

    public static void handleGatewayMessage(RestoreActivity activity, JSONObject object) {
        activity.handleStartResult(object);
    }

    public static UUID getControlUuid() {
        return controlUuid;
    }

    public static void handleControlMessage(RestoreActivity activity, JSONObject object) {
        activity.handleNetworkList(object);
    }

    /**
     * Stores the connection on the given activity and returns the same object.
     */
    public static BluetoothGatt setGatt(RestoreActivity activity, BluetoothGatt gatt) {
        activity.gatt = gatt;
        return gatt;
    }

    /**
     * 弹出蓝牙连接对话框
     */
    public final void connectGattDialog() {
        // The dialog subscribes to notifications on both characteristics. Each payload is decoded
        // as UTF-8 JSON, invalid JSON is dropped, and the characteristic UUID picks the handler.
        // Closing the dialog continues the flow in onGattDialogClosed.
        final GattHelperDialog dialog = new GattHelperDialog(this);
        dialog.setGattListener(new GattHelperDialog.GattListener() {
            @Override
            public void onConnectionChanged(BluetoothGatt gatt) {
                setGatt(RestoreActivity.this, gatt);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                byte[] data = characteristic.getValue();
                String recv = new String(data, StandardCharsets.UTF_8);
                JSONObject jObj;
                try {
                    jObj = new JSONObject(recv);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (characteristic.getUuid().equals(getGatewayUuid())) {
                    handleGatewayMessage(RestoreActivity.this, jObj);
                } else if (characteristic.getUuid().equals(getControlUuid())) {
                    handleControlMessage(RestoreActivity.this, jObj);
                }
            }
        }).setOnDoneListener(() -> onGattDialogClosed(dialog)).addNotifyUuid(gatewayUuid).addNotifyUuid(controlUuid).show();
    }
}
