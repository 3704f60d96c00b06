/*
 * Edits a presence sensor's room and its detection parameters, after first loading the sensor's
 * current configuration from the device. onCreate parses the place settings and the device from
 * intent JSON and shows only the rows that apply to that sensor type. Until a load succeeds, each
 * onStart queries the device and keeps the sequence number in pendingLoadRequest. A matching reply
 * replaces device and fills the views, while a failure or timeout offers a retry dialog. Each row
 * opens a dialog that writes one field on device and redraws. submit checks the values for the
 * sensor's type and sends every field, tracked through pendingRequest.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 人体感应器设置页面
 */
public class ISensorSettingsActivity extends BaseActivity {

    public Button btnSubmit;

    /**
     * Some of these rows are hidden in initTitleBarViews depending on the sensor type, but they
     * are still bound and refreshed.
     */
    public TextView tvRoom, tvOccupy, tvSensitivity, tvDistance, tvMode, tvLightArea, tvLightTimeout;

    // 房间设置数据
    public PlaceSettingsBean placeSettings;
    // 当前编辑的人体感应器
    public DeviceBean device;
    // 异步请求序号
    public int pendingRequest = -1, pendingLoadRequest = -1;
    // 配置是否已从设备加载
    private boolean configLoaded;

    /*↑↑↑属性↑↑↑------------------------------华丽的分割线------------------------------↓↓↓方法↓↓↓*/

    private void applyRoom(RoomBean room) {
        // The room is changed only in memory until submit sends it.
        device.setRoom(room.getId());
        refreshViews();
    }

    public final void showRoomDialog() {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(this::applyRoom)
                .show();
    }

    /**
     * This is also the retry action of the load-error dialog; each call overwrites
     * pendingLoadRequest, so a late reply to an earlier query no longer matches.
     */
    public final void loadConfig() {
        showLoading();
        pendingLoadRequest = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        // A value of -1 means the query was never sent, so the error dialog is shown at once
        // instead of waiting for a reply.
        if (pendingLoadRequest == -1) {
            showLoadError();
        }
    }

    public final void showLoadError() {
        // Loading is dismissed before the dialog so that its retry button can be used; retry calls
        // loadConfig again.
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::loadConfig)
                .show();
    }

    public final void onConfigLoaded() {
        // Once this is set, onStart does not query again, so returning to the activity keeps the
        // user's unsaved edits.
        configLoaded = true;
        dismissLoading();
        refreshViews();
    }

    public final void submit() {
        // The checks run in order and stop at the first failure, showing that field's message;
        // room 0 means no room assigned.
        if (device.getRoom() == 0) {
            showLongToast(R.string.ISensor_settings_room_err);
            return;
        }
        // These bounds are the same ones the occupy dialog enforces.
        if (!TimeFormatter.isInRangeInt(device.getNobodyDelay(), 0, 255)) {
            showLongToast(R.string.ISensor_settings_occupy_err);
            return;
        }
        // Sensitivity is entered as 0–100 in its dialog but stored through
        // TimeFormatter.parseCents, and it is checked here against 0.0–1.0, only for movable
        // sensors.
        if (device.isMovableSensor() && !TimeFormatter.isInRangeDouble(device.getTravelRatio(), 0.0, 1.0)) {
            showLongToast(R.string.ISensor_settings_sensitivity_err);
            return;
        }
        // Distance applies only to 6Dof sensors, and the bounds match the distance dialog's range.
        if (device.is6DofSensor() && !TimeFormatter.isInRangeFloat(device.getLevelValue(), 0.0F, 10.0F)) {
            showLongToast(R.string.ISensor_settings_distance_err);
            return;
        }
        if (device.is6DofOrTwoWindows() && !TimeFormatter.isInRangeInt(device.getStatusCode(), 0, 100)) {
            showLongToast(R.string.ISensor_settings_light_area_err);
            return;
        }
        // The light timeout is checked only when a light area is set; for example, a light area of
        // 0 with a timeout of 0 passes, while a light area of 50 with a timeout of 3 is rejected.
        if (device.is6DofOrTwoWindows() && device.getStatusCode() != 0
                && !TimeFormatter.isInRangeInt(device.getStatusFlags(), 5, 65535)) {
            showLongToast(R.string.ISensor_settings_light_timeout_err);
            return;
        }

        showLoading();
        // Every parameter is sent whatever the sensor type, including the values of rows hidden
        // for this device.
        pendingRequest = DeviceUpdateApi.setSensorParams(device.getSn(),
                device.getRoom(), device.getNobodyDelay(), device.getTravelRatio(),
                device.getLevelValue(), device.getSceneId(),
                device.getStatusCode(), device.getStatusFlags());
        // A value of -1 means nothing was published, so the save is reported as failed at once.
        if (pendingRequest == -1) {
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showShortToast(R.string.save_success);
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.err_save));
        }
    }

    private boolean setOccupy(String value) {
        // Integer.parseInt throws on text that is not an integer, so this depends on the dialog's
        // number input and range check having accepted the value.
        device.setNobodyDelay(Integer.parseInt(value));
        refreshViews();
        return true;
    }

    private boolean setSensitivity(String value) {
        device.setTravelRatio(TimeFormatter.parseCents(value));
        refreshViews();
        return true;
    }

    private boolean setDistance(String value) {
        // The dialog allows decimals, so values such as "2.5" reach Float.parseFloat here.
        device.setLevelValue(Float.parseFloat(value));
        refreshViews();
        return true;
    }

    private boolean setLightArea(String value) {
        device.setStatusCode(Integer.parseInt(value));
        refreshViews();
        return true;
    }

    private boolean setLightTimeout(String value) {
        device.setStatusFlags(Integer.parseInt(value));
        refreshViews();
        return true;
    }

    private void setMode(ChoiceItem item) {
        // The cast works because showModeDialog stores each scene id as the item's data, boxed to
        // Integer.
        device.setSceneId((Integer) item.getData());
        refreshViews();
    }

    public final void showDistanceDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISensor_settings_distance))
                .allowDecimal()
                .setMaxLength(3)
                .setHint(R.string.ISensor_settings_distance_hint)
                .setRange(R.string.ISensor_settings_distance_err, 0.0F, 10.0F)
                .setConfirmListener(this::setDistance)
                .show();
    }

    public final void showLightAreaDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISensor_settings_light_area))
                .setNumberInput()
                .setMaxLength(3)
                .setHint(R.string.ISensor_settings_light_area_hint)
                .setRange(R.string.ISensor_settings_light_area_err, 0, 100)
                .setConfirmListener(this::setLightArea)
                .show();
    }

    public final void showLightTimeoutDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISensor_settings_light_timeout))
                .setNumberInput()
                .setMaxLength(5)
                .setHint(R.string.ISensor_settings_light_timeout_hint)
                .setRange(R.string.ISensor_settings_light_timeout_err, 5, 65535)
                .setConfirmListener(this::setLightTimeout)
                .show();
    }

    public final void showModeDialog() {
        List<ChoiceItem> leads = new ArrayList<>();
        // One choice is built per entry of DeviceBean.SENSOR_MODES, and none is marked as
        // selected, so the current mode is not highlighted.
        for (int sceneId : DeviceBean.SENSOR_MODES) {
            String name = getString(DeviceBean.getModeStringRes(sceneId));
            leads.add(new ChoiceItem(sceneId, name, false));
        }

        new ChoiceDialog(this)
                .setItems(leads)
                .setSelectListener(this::setMode)
                .show();
    }

    public final void showOccupyDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISensor_settings_occupy))
                .setNumberInput()
                .setMaxLength(3)
                .setHint(R.string.ISensor_settings_occupy_hint)
                .setRange(R.string.ISensor_settings_occupy_err, 0, 255)
                .setConfirmListener(this::setOccupy)
                .show();
    }

    public final void showSensitivityDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISensor_settings_sensitivity))
                .setNumberInput()
                .setMaxLength(3)
                .setHint(R.string.ISensor_settings_sensitivity_hint)
                .setRange(R.string.ISensor_settings_sensitivity_err, 0, 100)
                .setConfirmListener(this::setSensitivity)
                .show();
    }

    // 更新标题栏与各设置项显示
    public final void refreshViews() {
        if (TextUtils.isEmpty(device.getName())) {
            setTitle(getString(R.string.ISensor_settings_title));
        } else {
            setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        }

        if (device.getRoom() == 0) {
            tvRoom.setText("");
        } else {
            tvRoom.setText(placeSettings.getRoomName(device.getRoom()));
        }
        // The nobody delay both picks the plural form and fills the number, so 1 and 30 can read
        // differently.
        tvOccupy.setText(getResources().getQuantityString(R.plurals.ISensor_settings_occupy_format,
                device.getNobodyDelay(), device.getNobodyDelay()));
        tvSensitivity.setText(TimeFormatter.format(device.getTravelRatio()));
        tvDistance.setText(getString(R.string.ISensor_settings_distance_format, device.getLevelValue()));
        // This passes a string resource id, which setText resolves.
        tvMode.setText(DeviceBean.getModeStringRes(device.getSceneId()));
        tvLightArea.setText(String.valueOf(device.getStatusCode()));
        // The light timeout is shown in seconds, with the plural form chosen by its value.
        tvLightTimeout.setText(getResources().getQuantityString(R.plurals.format_second,
                device.getStatusFlags(), device.getStatusFlags()));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int vid = v.getId();
        // Each row id is mapped to its edit dialog, and the submit button id goes to submit.
        if (vid == R.id.tv_room) {
            showRoomDialog();
        } else if (vid == R.id.btn_submit) {
            submit();
        } else if (vid == R.id.tv_occupy) {
            showOccupyDialog();
        } else if (vid == R.id.tv_sensitivity) {
            showSensitivityDialog();
        } else if (vid == R.id.tv_distance) {
            showDistanceDialog();
        } else if (vid == R.id.tv_mode) {
            showModeDialog();
        } else if (vid == R.id.tv_light_area) {
            showLightAreaDialog();
        } else if (vid == R.id.tv_light_timeout) {
            showLightTimeoutDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_isensor_settings);

        // initData must run before initTitleBarViews because the row visibility reads device. The
        // views stay unfilled until onConfigLoaded or an edit calls refreshViews.
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        // For a load reply, ret is not checked; the outcome depends only on whether parsing yields
        // a device.
        if (seq == pendingLoadRequest) {
            // 解析失败时保留原设备，以便重试
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                // The whole device object is replaced with the one parsed from the reply, not
                // merged field by field.
                device = loaded;
                onConfigLoaded();
            } else {
                showLoadError();
            }
        } else if (seq == pendingRequest) {
            // A ret of 0 counts as a successful save.
            onSaveResult(ret == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        // Timeouts are told apart by sequence number, so a save timeout reports a failed save and
        // a load timeout offers a retry.
        if (seq == pendingRequest) {
            onSaveResult(false);
        } else if (seq == pendingLoadRequest) {
            showLoadError();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // After a failed load this runs again on every restart until a load succeeds.
        if (!configLoaded) {
            loadConfig();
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
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        btnSubmit.setOnClickListener(this);
        tvRoom.setOnClickListener(this);
        tvOccupy.setOnClickListener(this);
        tvSensitivity.setOnClickListener(this);
        tvMode.setOnClickListener(this);
        tvDistance.setOnClickListener(this);
        tvLightArea.setOnClickListener(this);
        tvLightTimeout.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        btnSubmit = findViewById(R.id.btn_submit);
        tvRoom = findViewById(R.id.tv_room);
        tvOccupy = findViewById(R.id.tv_occupy);
        tvSensitivity = findViewById(R.id.tv_sensitivity);
        tvDistance = findViewById(R.id.tv_distance);
        tvMode = findViewById(R.id.tv_mode);
        tvLightArea = findViewById(R.id.tv_light_area);
        tvLightTimeout = findViewById(R.id.tv_light_timeout);

        // Visibility is decided once, from the device passed in the intent; loading a new device
        // later does not change it.
        tvMode.setVisibility(device.is6DofSensor() ? View.VISIBLE : View.GONE);
        tvDistance.setVisibility(device.is6DofSensor() ? View.VISIBLE : View.GONE);
        tvSensitivity.setVisibility(device.isMovableSensor() ? View.VISIBLE : View.GONE);
        tvLightArea.setVisibility(device.is6DofOrTwoWindows() ? View.VISIBLE : View.GONE);
        tvLightTimeout.setVisibility(device.is6DofOrTwoWindows() ? View.VISIBLE : View.GONE);
    }
}
