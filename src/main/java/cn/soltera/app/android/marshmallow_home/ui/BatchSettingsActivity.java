/*
 * Lets the user pick devices from a list passed in by the launching screen and apply one batch
 * action to them: assign a room, assign a light subgroup, delete, show throughput, open another
 * settings screen, or start a device scan. Each request to DeviceUpdateApi returns a message id,
 * which is kept in pendingSettingMsgId, deleteMsgId or queryMsgId. MQTT reply and timeout events
 * are matched against those ids to carry the flow forward. After a batch run, or on return from a
 * child screen, the device list is read again page by page and saved to AppStorage. Events arrive
 * only between onStart and onStop.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ProgressDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ThroughputDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class BatchSettingsActivity extends BaseActivity {

    /**
     * Both are parsed from intent extras in initData. devices is later handed to the page parser,
     * then sorted and saved once the last page arrives.
     */
    public PlaceSettingsBean placeSettings;
    public List<DeviceBean> devices;

    /**
     * Final, so it is cleared and refilled on each selection rather than replaced. Room and
     * subgroup setters change the DeviceBean objects held here.
     */
    public final List<DeviceBean> selectedDevices = new ArrayList<>();
    /**
     * Set on each button click and read by sendNextDevice to decide which request to send for
     * every device in the batch.
     */
    public int selectedActionId;

    public ProgressDialog progressDialog;

    /**
     * -1 means no request is outstanding; it is also what DeviceUpdateApi returns when a publish
     * could not be made.
     */
    public int pendingSettingMsgId = -1;
    public int deleteMsgId = -1;
    public int queryMsgId = -1;
    /**
     * Index of the next device to send. It is advanced before its request goes out, so it equals
     * the number of devices already dispatched.
     */
    public int currentIndex = 0;

    public int successCount = 0;
    public int failureCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_settings);
        // initData runs before listeners are bound, so placeSettings and devices are set before
        // any dialog can read them.
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        int[] ids = {R.id.btn_room_light_subgroup, R.id.btn_light_subgroup, R.id.btn_room, R.id.btn_del,
                R.id.btn_light_adv, R.id.btn_ping, R.id.btn_find, R.id.btn_throughput};
        // The bound 8 must match the length of ids.
        for (int i = 0; i < 8; i++) {
            findViewById(ids[i]).setOnClickListener(this);
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.batch_settings_title);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Every action except btn_find goes through device selection first; btn_find only shows
        // the scan prompt.
        if (id == R.id.btn_room_light_subgroup || id == R.id.btn_room || id == R.id.btn_light_subgroup
                || id == R.id.btn_light_adv || id == R.id.btn_ping || id == R.id.btn_throughput
                || id == R.id.btn_del) {
            selectedActionId = id;
            showDeviceChoiceDialog(id);
        } else if (id == R.id.btn_find) {
            showFindTipsDialog();
        }
    }

    // ================= 动作入口 =================

    // 第一步：多选设备
    public final void showDeviceChoiceDialog(int actionId) {
        DeviceChoiceDialog dialog = new DeviceChoiceDialog(this);
        dialog.setPlaceSettings(placeSettings)
                .setDevices(devices)
                .setOptional(false)
                .setSelectListener(result -> onDevicesSelected(actionId, result));
        // The light-related actions pass 1 to filterByIds; the other actions show the unfiltered
        // list.
        if (actionId == R.id.btn_room_light_subgroup
                || actionId == R.id.btn_light_subgroup
                || actionId == R.id.btn_light_adv) {
            dialog.filterByIds(1);
        }
        // Delete pre-selects the devices that DeviceBean.filterByDevType returns for 4 and keeps
        // the dialog's default confirm text; every other action labels the button "next".
        if (actionId == R.id.btn_del) {
            dialog.setInitialDevices(DeviceBean.filterByDevType(devices, 4));
        } else {
            dialog.setConfirmText(R.string.next);
        }
        dialog.show();
    }

    // 用户确认了设备选择后回调
    private void onDevicesSelected(int actionId, List<DeviceBean> result) {
        // Replaces the previous selection so that a new action never carries devices over from an
        // earlier one.
        selectedDevices.clear();
        selectedDevices.addAll(result);

        if (actionId == R.id.btn_room_light_subgroup || actionId == R.id.btn_light_adv
                || actionId == R.id.btn_ping) {
            launchNextActivity(actionId);
        } else if (actionId == R.id.btn_light_subgroup) {
            showSubgroupDialog(actionId);
        } else if (actionId == R.id.btn_room) {
            showRoomDialog(actionId);
        } else if (actionId == R.id.btn_del) {
            confirmDelete();
        } else if (actionId == R.id.btn_throughput) {
            showThroughputDialog();
        }
    }

    // ================= 房间 =================

    public final void showRoomDialog(int actionId) {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setListener(room -> applyRoomToDevices(actionId, room))
                .show();
    }

    private void applyRoomToDevices(int actionId, RoomBean room) {
        // The room id is written into each selected device locally first; sendNextDevice later
        // reads it back with getRoom for the request.
        Timber.d("onPositive: room=%s", room.getName());
        for (DeviceBean device : selectedDevices) {
            device.setRoom(room.getId());
        }
        // The network run starts only for btn_room.
        if (actionId == R.id.btn_room) {
            startBatchOperation();
        }
    }

    // ================= 群组 =================

    public final void showSubgroupDialog(int actionId) {
        new SubgroupDialog(this)
                .setSubgroups(placeSettings.getLightsSubgroups())
                .setListener(subgroup -> applySubgroupToDevices(actionId, subgroup))
                .show();
    }

    private void applySubgroupToDevices(int actionId, SubgroupBean subgroup) {
        // Same pattern as rooms: store the subgroup locally, then let sendNextDevice send room and
        // subgroup together.
        for (DeviceBean device : selectedDevices) {
            device.setSubgroup(subgroup.getId());
        }
        if (actionId == R.id.btn_light_subgroup) {
            startBatchOperation();
        }
    }

    // ================= 删除 =================

    public final void confirmDelete() {
        new CommonDialog(this)
                .setMessage(getString(R.string.batch_settings_del_confirm, selectedDevices.size()))
                .setTitle(getString(R.string.tips))
                .setOnPositiveListener(this::deleteSelectedDevices)
                .show();
    }

    public final void deleteSelectedDevices() {
        // The loading state stays up until showSaveResult dismisses it, either at once on a -1 id
        // or when the reply or timeout for deleteMsgId arrives.
        showLoading();
        List<String> deleteDeviceSns = new ArrayList<>();
        for (DeviceBean device : selectedDevices) {
            deleteDeviceSns.add(device.getSn());
        }
        deleteMsgId = DeviceUpdateApi.queryDevices(deleteDeviceSns);
        if (deleteMsgId == -1) {
            showSaveResult(false);
        }
    }

    /**
     * Closes the loading state and reports the outcome of a delete request.
     */
    public final void showSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showLongToast(R.string.save_success);
        } else {
            showLongToast(R.string.save_fail);
        }
    }

    // ================= 扫描 =================

    public final void showFindTipsDialog() {
        new CommonDialog(this)
                .setTitle(getString(R.string.tips))
                .setMessage(R.string.batch_settings_find_tips)
                .setPositiveText(R.string.go_on)
                .setOnPositiveListener(DeviceUpdateApi::queryAllDeviceList)
                .show();
    }

    // ================= 设备信息 =================

    public final void requestDeviceList(int startingAddress) {
        // Asks for one page of devices starting at the given address. onMqttMessageEvent then asks
        // for the next page from the end the reply reports. For example, a reply ending at 16
        // leads to requestDeviceList(16), until a reply marks the last page.
        showLoading();
        queryMsgId = DeviceUpdateApi.queryDevicePageFrom(startingAddress);
        if (queryMsgId == -1) {
            onDeviceListLoaded(false);
        }
    }

    public final void onDeviceListLoaded(boolean success) {
        dismissLoading();
        if (!success) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_get_device));
        } else {
            // On success the whole devices list, not just the selection, is stored as JSON under
            // "deviceList".
            AppStorage.saveString("deviceList", DeviceBean.toJsonArray(devices).toString());
        }
    }

    // ================= 跳转 =================

    public final void launchNextActivity(int actionId) {
        // intent stays null for actions that have no follow-up screen, and then nothing is
        // launched.
        Intent intent = null;
        if (actionId == R.id.btn_room_light_subgroup) {
            intent = new Intent(this, ILightSettingsActivity.class);
        } else if (actionId == R.id.btn_light_adv) {
            intent = new Intent(this, ILightSettings2Activity.class);
        } else if (actionId == R.id.btn_ping) {
            intent = new Intent(this, BatchPingActivity.class);
        }
        if (intent != null) {
            intent.putExtra("devices", DeviceBean.toJsonArray(selectedDevices));
            intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
            // Request code 7878 is matched in onActivityResult to refresh the device list.
            startActivityForResult(intent, 7878);
        }
    }

    // ================= 批量设置 =================

    public final void sendNextDevice() {
        // Stops the chain once every selected device has been dispatched.
        if (currentIndex >= selectedDevices.size()) return;

        DeviceBean device = selectedDevices.get(currentIndex);
        currentIndex++;

        // Reset first, so that a stale id from the previous device cannot match a new reply if
        // this action sends nothing.
        pendingSettingMsgId = -1;
        if (selectedActionId == R.id.btn_room) {
            pendingSettingMsgId = DeviceUpdateApi.setDeviceRoom(device.getSn(), device.getRoom());
        } else if (selectedActionId == R.id.btn_light_subgroup) {
            pendingSettingMsgId = DeviceUpdateApi.setDeviceRoomSubgroup(device.getSn(), device.getRoom(), device.getSubgroup());
        }
        // A failed publish is counted at once. onDeviceProcessed then calls back into this method,
        // so a run of failures is worked through by recursion without waiting for events.
        if (pendingSettingMsgId == -1) {
            onDeviceProcessed(false);
        }
    }

    public final void startBatchOperation() {
        // Counters are reset before the first send so the progress dialog starts at zero for this
        // batch.
        successCount = failureCount = currentIndex = 0;
        updateProgress(selectedDevices.size(), failureCount, successCount, currentIndex);
        sendNextDevice();
    }

    public final void onDeviceProcessed(boolean success) {
        if (success) {
            successCount++;
        } else {
            failureCount++;
        }
        // Progress is shown before the next send, so the dialog reflects this result even if the
        // following publish fails at once.
        updateProgress(selectedDevices.size(), failureCount, successCount, currentIndex);
        sendNextDevice();

        // The refresh is keyed to currentIndex reaching the selection size; the emptiness check
        // keeps a zero-device selection from triggering it.
        if (!selectedDevices.isEmpty() && currentIndex == selectedDevices.size()) {
            requestDeviceList(0);
        }
    }

    public final void updateProgress(int total, int failures, int success, int current) {
        // Created lazily and reused across updates, so repeated calls refresh one dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setData(total, failures, success, current).show();
    }

    // ================= 网络诊断 =================

    public final void showThroughputDialog() {
        new ThroughputDialog(this)
                .setDevices(selectedDevices)
                .show();
    }

    // ================= 回调 =================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the child screen triggers a refresh, since it may have changed
        // device settings.
        if (requestCode == 7878) {
            requestDeviceList(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int msgId = event.getSeq();
        // A return code of 0 is treated as success in every branch below.
        int reasonCode = event.getRet();

        if (msgId == queryMsgId) {
            PosInfo<DeviceBean> result = MqttResponseParser.parseDevicePage(event, devices);
            // A page whose range is not valid ends the listing as a failure without requesting
            // further pages.
            if (!result.isRangeValid()) {
                onDeviceListLoaded(false);
                return;
            }

            if (result.isLastPage()) {
                DeviceBean.sort(devices);
                onDeviceListLoaded(true);
            } else {
                requestDeviceList(result.getEnd());
            }
        } else if (msgId == pendingSettingMsgId) {
            // Each reply for the device in flight advances the batch by one device.
            onDeviceProcessed(reasonCode == 0);
        } else if (msgId == deleteMsgId) {
            showSaveResult(reasonCode == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int msgId = event.getSeq();

        // Timeouts map onto the same three ids as replies, each treated as a failure.
        if (msgId == pendingSettingMsgId) {
            onDeviceProcessed(false);
        } else if (msgId == deleteMsgId) {
            showSaveResult(false);
        } else if (msgId == queryMsgId) {
            onDeviceListLoaded(false);
        }
    }
}
