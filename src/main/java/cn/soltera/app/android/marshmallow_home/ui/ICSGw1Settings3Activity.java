/*
 * Edits the room and curtain protocol (profile type) of one device. It loads the current config
 * over MQTT and lets the user pick a room and a protocol from dialogs. Each pick changes the local
 * DeviceBean and redraws the views through refreshViews. Submit sends the serial, room and profile
 * type. Replies and timeouts come through EventBus on the main thread and are matched against the
 * stored seq ids.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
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
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * (ICSGw1)窗帘子设备设置页
 */
public class ICSGw1Settings3Activity extends BaseActivity {

    /**
     * Views bound in initTitleBarViews, so they exist before refreshViews first runs.
     */
    private TextView roomText, protocolText;
    private Button submitButton;

    /**
     * Seq ids of pending requests, with -1 meaning none sent or the send failed.
     */
    private int saveRequestId = -1; // 保存请求
    private int configRequestId = -1;
    /**
     * Set only after a config reply parses, so a restart skips reloading and keeps the user's
     * unsaved picks.
     */
    private boolean configLoaded = false;


    private PlaceSettingsBean placeSettings;
    private DeviceBean device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icsgw1_settings3);
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // Routes the room, protocol and submit views to onClick.
        int[] ids = {R.id.tv_room, R.id.tv_protocol, R.id.btn_submit};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();

        } else if (id == R.id.tv_protocol) {
            showProtocolDialog();

        } else if (id == R.id.btn_submit) {
            submitSettings();

        }
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        placeSettings = PlaceSettingsBean.fromJson(intent.getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(intent.getStringExtra("device"));
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));

        this.roomText = findViewById(R.id.tv_room);
        this.protocolText = findViewById(R.id.tv_protocol);
        this.submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (!configLoaded) {
            loadConfig();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {

        int seq = event.getSeq();
        int ret = event.getRet();

        // A parsed device replaces the local copy. A reply that does not parse shows the retry
        // dialog.
        if (seq == configRequestId) {
            DeviceBean deviceBean = MqttResponseParser.parseDevice(event);
            if (deviceBean != null) {
                device = deviceBean;
                onConfigLoaded();
            } else {
                showLoadError();
            }
            return;
        }

        // 保存配置
        if (seq == saveRequestId) {
            // ret 0 means saved, and any other value means the save failed.
            onSaveResult(ret == 0);
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();

        // A timeout on the config request offers retry, and a timeout on the save counts as a
        // failed save.
        if (configRequestId == seq) {
            showLoadError();
            return;
        }

        if (saveRequestId == seq) {
            onSaveResult(false);
            return;
        }
    }

    private void submitSettings() {
        showLoading();
        // Sends only the serial, room and profile type. A send failure (-1) reports the error at
        // once.
        saveRequestId = DeviceUpdateApi.setDeviceRoomAttr(device.getSn(), device.getRoom(),
                device.getProfileType());
        if (saveRequestId == -1) {
            onSaveResult(false);
        }
    }

    private void loadConfig() {
        showLoading();
        configRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (configRequestId == -1) {
            showLoadError();
        }
    }

    /**
     * Retry calls loadConfig directly, and back finishes the activity.
     */
    private void showLoadError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.ICSGw1_settings_get_config_message)
                .setTitle(getString(R.string.ICSGw1_settings_get_config_title))
                .setNegativeText(R.string.back)
                .setPositiveText(R.string.retry)
                .setOnNegativeListener(this::exitActivity)
                .setOnPositiveListener(this::loadConfig)
                .show();
    }

    private boolean exitActivity() {
        finish();
        return true;
    }

    private void onConfigLoaded() {
        configLoaded = true;
        dismissLoading();
        refreshViews();
    }

    private void showProtocolDialog() {
        List<ChoiceItem> list = new ArrayList<>();
        // Skips profile type 0 and preselects the device's current type.
        for (int profileType : DeviceBean.CURTAINS_RS485) {
            if (profileType == 0) {
                continue;
            }
            String name = getString(DeviceBean.getCurtainRs485StringRes(profileType));
            ChoiceItem item = new ChoiceItem(profileType, name, profileType == device.getProfileType());
            list.add(item);
        }

        new ChoiceDialog(ICSGw1Settings3Activity.this)
                .setItems(list)
                .setSelectListener(this::onProtocolSelected)
                .show();
    }

    /**
     * Changes only the local copy. Nothing is sent until submit.
     */
    private void onProtocolSelected(ChoiceItem item) {
        device.setProfileType((int) item.getData());
        refreshViews();
    }

    private void showRoomDialog() {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(this::onRoomSelected)
                .show();
    }

    private void onRoomSelected(RoomBean r) {
        device.setRoom(r.getId());
        refreshViews();
    }

    /**
     * The room text and the submit button both depend on whether the room id is valid. A device
     * with no valid room shows a blank room and a disabled button until a room is chosen.
     */
    private void refreshViews() {
        if (RoomBean.isValidId(device.getRoom())) {
            roomText.setText(placeSettings.getRoomName(device.getRoom()));
        } else {
            roomText.setText("");
        }
        protocolText.setText(DeviceBean.getCurtainRs485StringRes(device.getProfileType()));
        submitButton.setEnabled(RoomBean.isValidId(device.getRoom()));
    }

    /**
     * Ends loading and shows a success or failure toast. The config is not reloaded.
     */
    private void onSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showShortToast(R.string.save_success);
        } else {
            showShortToast(R.string.err_save);
        }
    }
}
