/*
 * Edits one curtain device's room, subgroup and opening mode, and sends curtain commands to it
 * over MQTT. onCreate parses the place settings and device from intent JSON. onStart then
 * registers for EventBus and asks the device for its current config. Replies and timeouts arrive
 * as events and are matched to one of three request-id fields by sequence number. Dialog choices
 * only change the local device object and redraw the views; the device receives them when Submit
 * sends them in one request.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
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
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainView;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * IEC1 设备设置界面。
 */
public class IEC1SettingsActivity extends BaseActivity {

    public TextView roomText;
    public TextView nameText;
    public TextView openWayText;
    public CurtainView curtainView;

    public Button travelCalibrationButton;
    public Button travelResetButton;
    public Button travelStartButton;
    public Button travelEndButton;

    public Button angleLeftButton;
    public Button angleRightButton;
    public Button angleStopButton;
    public Button angleCalibrationButton;

    public Button submitButton;

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    /**
     * Sequence numbers of the latest request of each kind. -1 means nothing was sent or the send
     * failed. Each new request overwrites its field, so a late reply to an earlier request of the
     * same kind no longer matches and is ignored.
     */
    public int getConfigRequestId = -1;
    public int saveRequestId = -1;
    public int controlRequestId = -1;
    /**
     * Set only in onConfigReceived. Without it every onStart, such as returning from another
     * screen, would fetch the config again, and the reply would replace the device and discard
     * unsaved local edits.
     */
    private boolean configLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iec1_settings);
        // initData must come before initTitleBarViews, because setTitle reads placeSettings and
        // device.
        initData();
        initTitleBarViews();
        bindClickListeners();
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

        int[] ids = {
                R.id.tv_room,
                R.id.tv_name,
                R.id.tv_open_way,
                R.id.btn_submit,
                R.id.btn_open,
                R.id.btn_stop,
                R.id.btn_close,
                R.id.btn_invert,
                R.id.btn_travel_calibration,
                R.id.btn_travel_reset,
                R.id.btn_travel_start,
                R.id.btn_travel_end,
                R.id.btn_angle_left,
                R.id.btn_angle_right,
                R.id.btn_angle_stop,
                R.id.btn_angle_calibration};

        // The activity is the listener for every id and onClick dispatches by id. An id missing
        // from the layout makes findViewById return null and this line throw.
        for (int id : ids)
            findViewById(id).setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));

        roomText = findViewById(R.id.tv_room);
        openWayText = findViewById(R.id.tv_open_way);
        nameText = findViewById(R.id.tv_name);
        curtainView = findViewById(R.id.curtainView);
        travelCalibrationButton = findViewById(R.id.btn_travel_calibration);
        travelResetButton = findViewById(R.id.btn_travel_reset);
        travelStartButton = findViewById(R.id.btn_travel_start);
        travelEndButton = findViewById(R.id.btn_travel_end);
        angleLeftButton = findViewById(R.id.btn_angle_left);
        angleRightButton = findViewById(R.id.btn_angle_right);
        angleStopButton = findViewById(R.id.btn_angle_stop);
        angleCalibrationButton = findViewById(R.id.btn_angle_calibration);
        submitButton = findViewById(R.id.btn_submit);
    }

    /**
     * Runs on the main thread, so the handlers may touch views directly. A config reply replaces
     * the whole local device, and a parse result of null shows the retry dialog. Save and control
     * count as successful only when ret is 0. Events whose sequence matches none of the three ids
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent mqttMessageEvent) {
        int sequence = mqttMessageEvent.getSeq();
        int status = mqttMessageEvent.getRet();

        if (sequence == getConfigRequestId) {
            DeviceBean received = MqttResponseParser.parseDevice(mqttMessageEvent);
            if (received != null) {
                device = received;
                onConfigReceived();
            } else
                showGetConfigFailedDialog();
        } else if (sequence == saveRequestId) {
            onSaveResult(status == 0);
        } else if (sequence == controlRequestId) {
            onControlResult(status == 0);
        }
    }

    /**
     * A publish timeout takes the same failure path as a failed reply for each request kind.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent mqttPublishTimeoutEvent) {
        int sequence = mqttPublishTimeoutEvent.getSeq();

        if (sequence == getConfigRequestId) {
            showGetConfigFailedDialog();
        } else if (sequence == saveRequestId) {
            onSaveResult(false);
        } else if (sequence == controlRequestId) {
            onControlResult(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are only received between onStart and onStop. A config reply missed while stopped
        // is recovered here, because configLoaded is still false and the request is sent again.
        EventBus.getDefault().register(this);
        if (!configLoaded)
            requestConfig();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public final void requestConfig() {
        showLoading();

        // A return of -1 shows the failure dialog at once instead of waiting for a timeout event
        // that will not come.
        getConfigRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (getConfigRequestId == -1)
            showGetConfigFailedDialog();
    }

    public final void showGetConfigFailedDialog() {
        dismissLoading();
        // Retry sends a fresh config request, which replaces getConfigRequestId.
        new CommonDialog(this)
                .setMessage(R.string.IEC1_settings_get_config_message)
                .setTitle(getString(R.string.IEC1_settings_get_config_title))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::retryGetConfig)
                .show();
    }

    private void retryGetConfig() {
        requestConfig();
    }

    /**
     * Marks the config as loaded before the views are redrawn from the device just received.
     */
    public final void onConfigReceived() {
        configLoaded = true;
        dismissLoading();
        refreshViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Room, name and open-way clicks open a dialog. Every other listed button sends its
        // command at once, whether or not the config has loaded or been submitted.
        int id = v.getId();

        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_name) {
            showSubgroupDialog();
        } else if (id == R.id.tv_open_way) {
            showOpenWayDialog();
        } else if (id == R.id.btn_submit) {
            submitConfig();
        } else if (id == R.id.btn_open) {
            sendControl(DeviceBean.CMD_CURTAIN_OPEN);
        } else if (id == R.id.btn_stop) {
            sendControl(DeviceBean.CMD_CURTAIN_STOP);
        } else if (id == R.id.btn_close) {
            sendControl(DeviceBean.CMD_CURTAIN_CLOSE);
        } else if (id == R.id.btn_invert) {
            sendControl(DeviceBean.CMD_CURTAIN_INVERT);
        } else if (id == R.id.btn_travel_calibration) {
            sendControl(DeviceBean.CMD_CURTAIN_TRAVEL_CALIBRATION);
        } else if (id == R.id.btn_travel_reset) {
            sendControl(DeviceBean.CMD_CURTAIN_TRAVEL_RESET);
        } else if (id == R.id.btn_travel_start) {
            sendControl(DeviceBean.CMD_CURTAIN_TRAVEL_START);
        } else if (id == R.id.btn_travel_end) {
            sendControl(DeviceBean.CMD_CURTAIN_TRAVEL_END);
        } else if (id == R.id.btn_angle_left) {
            sendControl(DeviceBean.CMD_CURTAIN_ANGLE_LEFT);
        } else if (id == R.id.btn_angle_right) {
            sendControl(DeviceBean.CMD_CURTAIN_ANGLE_RIGHT);
        } else if (id == R.id.btn_angle_stop) {
            sendControl(DeviceBean.CMD_CURTAIN_ANGLE_STOP);
        } else if (id == R.id.btn_angle_calibration) {
            sendControl(DeviceBean.CMD_CURTAIN_ANGLE_CALIBRATION);
        }
    }

    public final void refreshViews() {
        // An invalid id shows an empty field rather than a stale name.
        if (RoomBean.isValidId(device.getRoom()))
            roomText.setText(placeSettings.getRoomName(device.getRoom()));
        else
            roomText.setText("");

        if (SubgroupBean.isValidId(device.getSubgroup()))
            nameText.setText(placeSettings.getCurtainsSubgroupName(device.getSubgroup()));
        else
            nameText.setText("");

        // 感应模式下行程校准不可用
        openWayText.setText(DeviceBean.getOpenWayStringRes(device.getOpenWay()));
        // Disabled buttons are dimmed to alpha 0.5 so their state is visible.
        boolean pirMode = DeviceBean.isTypeThreeOrFour(device.getOpenWay());
        travelCalibrationButton.setEnabled(!pirMode);
        travelCalibrationButton.setAlpha(pirMode ? 0.5f : 1.f);

        // All four angle buttons follow the same isCurtainOpenAngle flag together.
        angleLeftButton.setEnabled(device.isCurtainOpenAngle());
        angleLeftButton.setAlpha(device.isCurtainOpenAngle() ? 1.f : 0.5f);
        angleRightButton.setEnabled(device.isCurtainOpenAngle());
        angleRightButton.setAlpha(device.isCurtainOpenAngle() ? 1.f : 0.5f);
        angleStopButton.setEnabled(device.isCurtainOpenAngle());
        angleStopButton.setAlpha(device.isCurtainOpenAngle() ? 1.f : 0.5f);
        angleCalibrationButton.setEnabled(device.isCurtainOpenAngle());
        angleCalibrationButton.setAlpha(device.isCurtainOpenAngle() ? 1.f : 0.5f);

        // The preview is drawn fully open (1.0) for angle open ways and at 0.0 otherwise, whatever
        // the device's real position is.
        curtainView.setMode(device.getOpenWay())
                .setProgress(DeviceBean.isAngleOpenWay(device.getOpenWay()) ? 1.d : 0.d)
                .refresh();

        // 已选择空间和编号后才可提交
        submitButton.setEnabled(RoomBean.isValidId(device.getRoom()) && SubgroupBean.isValidId(device.getSubgroup()));
    }

    public final void submitConfig() {
        showLoading();

        // Sends the local room, subgroup and open way in one request. A -1 return is reported as a
        // failed save immediately.
        saveRequestId = DeviceUpdateApi.setDeviceSubgroupWay(device.getSn(), device.getRoom(), device.getSubgroup(), device.getOpenWay());
        if (saveRequestId == -1)
            onSaveResult(false);
    }

    /**
     * Shared by the reply handler, the timeout handler and an immediate send failure, so the
     * loading indicator is always dismissed.
     */
    public final void onSaveResult(boolean success) {
        dismissLoading();
        if (success)
            showShortToast(R.string.save_success);
        else
            showShortToast(R.string.err_save);
    }

    public final void sendControl(int cmd) {
        showLoading();

        // This call takes subgroup before room, the reverse of setDeviceSubgroupWay. It passes a
        // fixed 0.0 as the last argument for every command.
        controlRequestId = DeviceUpdateApi.setCurtainActionSn(device.getSn(), device.getSubgroup(), device.getRoom(), cmd, 0.d);
        if (controlRequestId == -1)
            onControlResult(false);
    }

    /**
     * Failure uses a long toast whose text comes through StringResUtil, while success uses the
     * plain short toast.
     */
    public final void onControlResult(boolean success) {
        dismissLoading();
        if (success)
            showShortToast(R.string.ctrl_success);
        else
            showLongToast(StringResUtil.getMessage(this, R.string.err_ctrl_device));
    }

    /**
     * The dialog preselects the room found from the device's current room id.
     */
    public final void showRoomDialog() {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(this::onRoomChosen)
                .show();
    }

    /**
     * Changes only the local copy and redraws, which may enable the Submit button. Nothing is sent
     * until Submit.
     */
    private void onRoomChosen(RoomBean room) {
        device.setRoom(room.getId());
        refreshViews();
    }

    public final void showSubgroupDialog() {
        new SubgroupDialog(this)
                .setSubgroups(placeSettings.getCurtainsSubgroups())
                .setSelected(placeSettings.findCurtainsSubgroup(device.getSubgroup()))
                .setListener(this::onSubgroupChosen)
                .show();
    }

    private void onSubgroupChosen(SubgroupBean subgroup) {
        device.setSubgroup(subgroup.getId());
        refreshViews();
    }

    public final void showOpenWayDialog() {
        // Builds one item per entry of OPEN_WAYS. The item's data holds the open way and its flag
        // marks the current one. For example, if the device's open way equals the second entry,
        // only the second item starts checked.
        final List<ChoiceItem> items = new ArrayList<>();
        for (int openWay : DeviceBean.OPEN_WAYS) {
            items.add(new ChoiceItem(
                    openWay,
                    getString(DeviceBean.getOpenWayStringRes(openWay)),
                    openWay == device.getOpenWay()
            ));
        }

        new ChoiceDialog(this)
                .setItems(items)
                .setSelectListener(this::onOpenWayChosen)
                .show();
    }

    private void onOpenWayChosen(ChoiceItem item) {
        // The cast relies on each item's data being the boxed int put there in showOpenWayDialog.
        device.setOpenWay((Integer) item.getData());
        refreshViews();
    }
}
