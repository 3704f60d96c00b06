/*
 * Lets the user set the room and subgroup for one light or a whole batch of lights passed in as
 * JSON intent extras, then pushes the values to each device in turn. The devices list is shared
 * state: dialogs write the chosen value into every device, while validation, the title and the
 * displayed values read only the first device. Each call to DeviceUpdateApi returns a sequence id,
 * or -1 when nothing was sent. MQTT replies and timeouts arrive over EventBus on the main thread
 * and are routed by comparing their seq with the stored request ids. With exactly one device,
 * onStart fetches its configuration once, which fills the power statistics and may reveal the
 * advanced button. Saving walks the devices one at a time, and each result, whether a reply, a
 * timeout or -1, triggers the next send.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ProgressDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupDialog;

import com.google.gson.Gson;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置界面，如果有多个设备，则为批量设置，如果只有一个，则为单一设置
 */
public class ILightSettingsActivity extends BaseActivity {

    /**
     * Parsed from the "placeSettings" extra; it supplies the room and subgroup lists and the
     * id-to-name lookups used by the dialogs and refreshViews.
     */
    public PlaceSettingsBean placeSettings;

    /**
     * Parsed from the "devices" extra; element 0 is read unconditionally in many places, so the
     * list must hold at least one device.
     */
    public List<DeviceBean> devices;

    public Button submitButton;
    public TextView roomText;
    public TextView subgroupText;

    /**
     * Sequence ids of the latest request of each kind, where -1 means no request is outstanding or
     * sending failed; the event handlers use them to tell config, save and find replies apart.
     */
    public int settingRequestId = -1;
    public int findRequestId = -1;
    public int configRequestId = -1;
    /**
     * Set once a config reply has been applied so that returning to the foreground (onStart) does
     * not query the device again.
     */
    private boolean configLoaded = false;

    public ProgressDialog progressDialog;

    /**
     * Position in devices of the next device the find button will query; it wraps back to 0 after
     * the last one.
     */
    public int findIndex = 0;

    /**
     * Position of the next device to save; it is bumped before each request is sent, so it also
     * counts requests issued for the progress dialog.
     */
    public int settingIndex = 0;
    public int settingSuccessCount = 0;
    public int settingFailCount = 0;

    public TextView findText;
    public TextView powerSavingsText;// 节能值
    public TextView powerWorkText; // 工作时长
    public TextView powerActiveText;
    public TextView powerUnitText;
    public Button advanceButton; // 高级按钮

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int viewId = v.getId();
        if (viewId == R.id.tv_room) {
            showRoomDialog();
        } else if (viewId == R.id.tv_subgroup) {
            showSubgroupDialog();
        } else if (viewId == R.id.btn_submit) {
            saveSettings();
        } else if (viewId == R.id.tv_find) {
            findNextDevice();
        } else if (viewId == R.id.btn_title_bar_action) {
            // 只有一个并且硬件最大电流大于0才显示
            openAdvancedSettings();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ilight_settings);

        initData();
        initTitleBarViews();
        bindClickListeners();

        refreshViews();
    }

    /**
     * A ret of 0 counts as success for save and find replies; a config reply is judged only by
     * whether it parses into a device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        if (seq == configRequestId) {
            DeviceBean device = MqttResponseParser.parseDevice(event);
            if (device != null) {
                applyDeviceConfig(device);
            } else {
                showConfigError();
            }
        } else if (seq == settingRequestId) {
            onSettingResult(ret == 0);
        } else if (seq == findRequestId) {
            showFindResult(ret == 0);
        }
    }

    /**
     * Timeouts are treated exactly like failed replies for each request kind, so a save batch
     * keeps advancing even when a device never answers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == settingRequestId) {
            onSettingResult(false);
        } else if (seq == findRequestId) {
            showFindResult(false);
        } else if (seq == configRequestId) {
            showConfigError();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events posted while the activity is
        // stopped are not received by it.
        EventBus.getDefault().register(this);

        // Configuration is only fetched in single-device mode; in batch mode applyDeviceConfig
        // never runs, so the stats panel stays hidden.
        if (devices.size() == 1 && !configLoaded) {
            requestConfig();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();

        String placeSettings = getIntent().getStringExtra("placeSettings");
        this.placeSettings = PlaceSettingsBean.fromJson(placeSettings);

        String devices = getIntent().getStringExtra("devices");
        this.devices = DeviceBean.listFromJson(devices);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        submitButton.setOnClickListener(this);
        subgroupText.setOnClickListener(this);
        roomText.setOnClickListener(this);
        findText.setOnClickListener(this);
        advanceButton.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        // The title is built from the first device and its room, whichever room that is in the
        // list.
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(devices.get(0).getRoom()), devices.get(0)));

        submitButton = findViewById(R.id.btn_submit);
        roomText = findViewById(R.id.tv_room);
        subgroupText = findViewById(R.id.tv_subgroup);
        findText = findViewById(R.id.tv_find);

        // 高级设置按钮
        advanceButton = showTitleBarActionText(R.string.advance);
        // The advanced action is hidden for batches or when the first device's getCurrentPhyMax is
        // not positive; applyDeviceConfig can make it visible later based on getCurrentMax.
        if (devices.size() != 1 || devices.get(0).getCurrentPhyMax() <= 0) {
            advanceButton.setVisibility(View.GONE);
        }

        powerActiveText = findViewById(R.id.tv_power_active);
        powerUnitText = findViewById(R.id.tv_power_unit);
        powerSavingsText = findViewById(R.id.tv_power_savings);
        powerWorkText = findViewById(R.id.tv_power_work);
    }

    /**
     * 打开高级设置
     */
    public final void openAdvancedSettings() {
        // Hands the current device list, including any unsaved room or subgroup edits, and the
        // place settings to the advanced screen as JSON, then finishes this activity.
        Intent intent = new Intent(ILightSettingsActivity.this, ILightSettings2Activity.class);
        intent.putExtra("devices", DeviceBean.toJsonArray(devices));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        finish();
    }

    /**
     * 显示房间对话框
     */
    public final void showRoomDialog() {
        // The dialog preselects the first device's room; on confirm the room id is written into
        // every device, but only locally until saveSettings sends it.
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(devices.get(0).getRoom()))
                .setListener(room -> {
                    // onPositive: room
                    for (DeviceBean device : devices) {
                        // 更新对象属性
                        device.setRoom(room.getId());
                    }
                    refreshViews();
                }).show();
    }

    /**
     * 显示分组对话框
     */
    public final void showSubgroupDialog() {
        // Same pattern as the room dialog: the first device's subgroup is preselected and the
        // confirmed id is applied to all devices locally.
        new SubgroupDialog(this)
                .setSubgroups(placeSettings.getLightsSubgroups())
                .setSelected(placeSettings.findLightsSubgroup(devices.get(0).getSubgroup()))
                .setListener(subgroup -> {
                    // onPositive: subgroup
                    for (DeviceBean device : devices) {
                        // 更新对象属性
                        device.setSubgroup(subgroup.getId());
                    }
                    refreshViews();
                }).show();
    }

    /**
     * 查下一个设备
     */
    public final void findNextDevice() {
        // A -1 id means nothing was sent, so failure is shown at once instead of waiting for an
        // event.
        findRequestId = DeviceUpdateApi.queryDevicesBySn(devices.get(findIndex).getSn());
        if (findRequestId == -1) {
            showFindResult(false);
        }

        // The index advances even after a failed send, so the next press moves on; for example
        // with 3 devices and findIndex 2, the third device is queried and the index wraps to 0,
        // giving the label "[1/3]".
        findIndex++;
        if (findIndex >= devices.size()) {
            findIndex = 0;
        }

        refreshViews();
    }

    /**
     * 显示查找结果
     */
    public final void showFindResult(boolean success) {
        if (success) {
            showLongToast(R.string.ILight_settings_find_message);
        } else {
            showLongToast(StringResUtil
                    .getMessage(ILightSettingsActivity.this, R.string.err_ctrl_device));
        }
    }

    /**
     * 请求配置
     */
    public final void requestConfig() {
        // The loading indicator is cleared either by applyDeviceConfig or by showConfigError.
        showLoading();

        configRequestId = DeviceUpdateApi.queryDeviceInfo(devices.get(0).getSn());
        if (configRequestId == -1) {
            showConfigError();
        }
    }

    /**
     * Retrying issues a fresh query, so configRequestId is replaced and any late reply to the old
     * id is ignored.
     */
    private boolean retryConfig() {
        requestConfig();
        return true;
    }

    public final void showConfigError() {
        dismissLoading();
        new CommonDialog(this)
                .setTitle(R.string.err_get_config_message)
                .setMessage(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> retryConfig()).show();
    }

    /**
     * Copies the fetched fields onto the existing first device rather than replacing it, so the
     * same object later goes to the advanced screen with these values.
     */
    public final void applyDeviceConfig(DeviceBean device) {
        configLoaded = true;
        dismissLoading();
        DeviceBean dst = devices.get(0);
        if (device != null) {
            dst.setRoom(device.getRoom());
            dst.setSubgroup(device.getSubgroup());

            dst.setCurrentMax(device.getCurrentMax());

            dst.setLightModel(device.getLightModel());
            dst.setPwmChannels(device.getPwmChannels());
            dst.setPwmFreqMin(device.getPwmFreqMin());
            dst.setPwmFreqMax(device.getPwmFreqMax());

            dst.setPwrUpMode(device.getPwrUpMode());
            dst.setPwrUpScene(device.getPwrUpScene());
            dst.setPwrUpLevel(device.getPwrUpLevel());
            dst.setPwrUpRgb(device.getPwrUpRgb());
            dst.setPwrUpKelvin(device.getPwrUpKelvin());
            dst.setOnTransTime(device.getOnTransTime());
            dst.setOffTransTime(device.getOffTransTime());
            dst.setLevelMin(device.getLevelMin());
            dst.setLevelMax(device.getLevelMax());
            dst.setKelvinMin(device.getKelvinMin());
            dst.setKelvinMax(device.getKelvinMax());

            // 工作时长、主动功率、节能
            dst.setWorkingTime(device.getWorkingTime());
            dst.setPower(device.getPower());
            dst.setPowerSavings(device.getPowerSavings());

            // 硬件最大电流大于0才显示
            if (dst.getCurrentMax() > 0) {
                // The advanced button is only ever made visible here, never hidden again.
                advanceButton.setVisibility(View.VISIBLE);
            }
        }

        refreshViews();
    }

    /**
     * 更新配置
     */
    public final void sendNextSetting() {
        // The chain ends here once every device has been tried; nothing in this class dismisses
        // progressDialog.
        if (settingIndex >= devices.size()) {
            // 已经没有了
            return;
        }

        DeviceBean device = devices.get(settingIndex);
        // Incrementing before the send matters: when the API returns -1, onSettingResult calls
        // back into this method synchronously and must move to the next device, not retry the same
        // one.
        this.settingIndex++;

        // Each device is sent its own room and subgroup; after a dialog confirm these are the same
        // for all devices.
        settingRequestId = DeviceUpdateApi.setDeviceRoomSubgroup(device.getSn(), device.getRoom(), device.getSubgroup());
        if (settingRequestId == -1) {
            onSettingResult(false);
        }
    }

    /**
     * 编辑完成，保存
     */
    public final void saveSettings() {
        // Only the first device is validated; a room or subgroup of 0 or below is treated as
        // unassigned and blocks saving.
        DeviceBean device = devices.get(0);
        if (device.getRoom() <= 0) {
            showLongToast(R.string.ILight_settings_room_err);
            return;
        }

        if (device.getSubgroup() <= 0) {
            showLongToast(R.string.ILight_settings_subgroup_err);
            return;
        }

        // Counters are reset so the progress dialog starts at zero of devices.size() before the
        // first request goes out.
        settingFailCount = 0;
        settingIndex = 0;
        settingSuccessCount = 0;
        updateProgress(devices.size(), settingFailCount, settingSuccessCount, settingIndex);

        sendNextSetting();
    }

    /**
     * Example with 3 devices where the first fails and the second succeeds: after the second
     * result, fail=1, success=1 and index=2, then the third request raises the index to 3.
     */
    public final void onSettingResult(boolean success) {
        if (success) {
            settingSuccessCount++;
            setTitle(DeviceBean.getFullName(placeSettings.findRoom(devices.get(0).getRoom()), devices.get(0)));
        } else {
            settingFailCount++;
        }

        updateProgress(devices.size(), settingFailCount, settingSuccessCount, settingIndex);

        sendNextSetting();
    }

    /**
     * The dialog is created lazily once and reused for later saves, with setData refreshing its
     * counts.
     */
    public final void updateProgress(int total, int fail, int success, int index) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(ILightSettingsActivity.this);
        }

        progressDialog
                .setData(total, fail, success, index).show();
    }

    public final void refreshViews() {
        DeviceBean device = devices.get(0);
        // 房间
        if (device.getRoom() <= 0) {
            // An unassigned room shows as empty text rather than a looked-up name.
            roomText.setText("");
        } else {
            roomText.setText(placeSettings.getRoomName(device.getRoom()));
        }

        // 分组
        if (device.getSubgroup() <= 0) {
            subgroupText.setText("");
        } else {
            subgroupText.setText(placeSettings.getLightsSubgroupName(device.getSubgroup()));
        }

        // The statistics panel appears only for a single device with a positive working time,
        // which in practice means after a config reply has filled it in.
        if (devices.size() == 1 && devices.get(0).getWorkingTime() > 0) {
            findViewById(R.id.ll_green).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_green).setVisibility(View.GONE);
        }

        // 查找按钮
        if (devices.size() > 1) {
            // The label shows the 1-based position of the device the next press will query, e.g.
            // findIndex 0 of 4 devices gives "[1/4]".
            String findText = "[" + (findIndex + 1) + "/" + devices.size() + "] "
                    + getString(R.string.ILight_settings_find);
            this.findText.setText(findText);
        } else {
            this.findText.setText(R.string.ILight_settings_find);
            // 主动功率
            if (device.getPower() >= 1.0) {
                // 超过1kW
                powerActiveText.setText(TimeFormatter.formatNumber(device.getPower(), 3));
                powerUnitText.setText("kW");
            } else {
                powerActiveText.setText(TimeFormatter.formatNumber(device.getPower() * 1000.0, 3));
                powerUnitText.setText("W");
            }

            // 工作节能
            powerSavingsText.setText(TimeFormatter.formatNumber(device.getPowerSavings(), 6));

            // 工作时长
            powerWorkText.setText(TimeFormatter.formatDuration(device.getWorkingTime()));
        }
    }
}
