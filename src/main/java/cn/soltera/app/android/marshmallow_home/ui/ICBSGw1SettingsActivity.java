/*
 * Shows and edits a gateway device's room and protocol (profile type) setting, and saves them to
 * the device over MQTT. The device and place settings arrive as JSON intent extras, and
 * refreshView always redraws the screen from the in-memory device. Load and save requests go out
 * through DeviceUpdateApi, each returning a sequence id. Replies and timeouts come back as
 * EventBus events and are matched against those ids. The activity is registered on EventBus only
 * between onStart and onStop, so events posted while it is stopped are not delivered to it.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ICBSGw1SettingsActivity extends BaseActivity {

    public PlaceSettingsBean placeSettings;

    public DeviceBean device;

    public TextView roomView;

    public TextView protocolView;

    // Sequence id of the pending save request, -1 if none
    public int saveRequestId = -1;

    // Sequence id of the pending device query, -1 if none
    public int loadRequestId = -1;

    // Whether the device config has been loaded once
    private boolean configLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_icbsgw1_settings);

        // Order matters: initData fills device and placeSettings, and initTitleBarViews fills
        // roomView and protocolView; refreshView dereferences all four, so it must come last.
        initData();
        initTitleBarViews();
        bindClickListeners();

        refreshView();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_protocol) {
            showProtocolDialog();
        } else if (id == R.id.tv_settings) {
            openSettingsActivity();
        } else if (id == R.id.btn_submit) {
            submitConfig();
        }
    }

    /**
     * An event whose seq matches neither pending id is ignored. For a save, ret 0 counts as
     * success. For a load, only a non-null parsed device replaces the current one; otherwise the
     * retry/back dialog is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == saveRequestId) {
            onSaveResult(ret == 0);
        } else if (seq == loadRequestId) {
            DeviceBean updatedDevice = MqttResponseParser.parseDevice(event);
            if (updatedDevice != null) {
                this.device = updatedDevice;
                onDeviceLoaded();
            } else {
                showLoadError();
            }
        }
    }

    /**
     * A timeout is handled like a failed reply: a save reports failure, and a load shows the error
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == saveRequestId) {
            onSaveResult(false);
        } else if (seq == loadRequestId) {
            showLoadError();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // configLoaded is set only by onDeviceLoaded. Until a load succeeds, every onStart, such
        // as returning from the background, queries the device again; after that, local edits are
        // kept.
        if (!configLoaded) {
            loadDeviceConfig();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The cast expects the item's data to be an Integer. The change stays local until submitConfig
     * sends it.
     */
    private void setProtocolItem(ChoiceItem item) {
        device.setProfileType((Integer) item.getData());
        refreshView();
    }

    private void applyRoom(RoomBean bean) {
        device.setRoom(bean.getId());
        refreshView();
    }

    /**
     * Re-sends the device query; loadDeviceConfig shows the loading indicator again and issues a
     * new loadRequestId.
     */
    private boolean retry() {
        loadDeviceConfig();
        return true;
    }

    private boolean exitPage() {
        finish();
        return true;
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
                R.id.tv_room, R.id.tv_protocol, R.id.tv_settings, R.id.btn_submit,
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        roomView = findViewById(R.id.tv_room);
        protocolView = findViewById(R.id.tv_protocol);
    }

    /**
     * Offers the two fixed profile types 0 and 1, with the current one pre-checked; any other
     * stored value leaves neither checked.
     */
    public final void showProtocolDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, protocolName(0), device.getProfileType() == 0));
        items.add(new ChoiceItem(1, protocolName(1), 1 == device.getProfileType()));
        new ChoiceDialog(ICBSGw1SettingsActivity.this)
                .setItems(items)
                .setSelectListener(item -> setProtocolItem(item))
                .show();
    }

    public final void showRoomDialog() {
        new RoomDialog(ICBSGw1SettingsActivity.this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(bean -> applyRoom(bean))
                .show();
    }

    /**
     * With profile type 0 the next screen is blocked by a toast. Otherwise the current device,
     * including unsaved edits, and placeSettings are serialized with the same extra keys that
     * initData reads, and this activity closes.
     */
    public final void openSettingsActivity() {
        if(device.getProfileType() == 0) {
            showLongToast(R.string.icbsgw1_settings_protocol_err);
            return;
        }
        Intent intent = new Intent(ICBSGw1SettingsActivity.this, ICBSGw1Settings2Activity.class);
        intent.putExtra("device", new Gson().toJson(device));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        finish();
    }

    public final void loadDeviceConfig() {
        showLoading();
        // A result of -1 means the query was not sent, so the error dialog appears at once instead
        // of waiting for a reply or timeout.
        loadRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (loadRequestId == -1) {
            showLoadError();
        }
    }

    public final void showLoadError() {
        dismissLoading();
        new CommonDialog(ICBSGw1SettingsActivity.this)
                .setMessage(R.string.err_get_config_message)
                .setMessage(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(() -> retry())
                .setOnNegativeListener(() -> exitPage())
                .show();
    }

    public final void onDeviceLoaded() {
        configLoaded = true;
        dismissLoading();
        refreshView();
    }

    /**
     * Values other than 0 and 1 fall back to the number as text, for example 2 gives "2".
     */
    public final String protocolName(int protocol) {
        if (protocol == 0) {
            return getString(R.string.icbsgw1_settings_protocol_0);
        } else if (protocol == 1) {
            return getString(R.string.icbsgw1_settings_protocol_1);
        }
        return protocol + "";
    }

    public final void submitConfig() {
        showLoading();
        // Sends the room and profile type currently held in device. A -1 id means nothing was sent
        // and is reported as a failure straight away.
        saveRequestId = DeviceUpdateApi.setDeviceRoomBinding(device.getSn(), device.getRoom(), device.getProfileType());
        if (saveRequestId == -1) {
            onSaveResult(false);
        }
    }

    /**
     * Both outcomes dismiss the loading indicator that loadDeviceConfig or submitConfig showed.
     */
    public final void onSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showShortToast(R.string.save_success);
            refreshView();
        } else {
            showLongToast(StringResUtil.getMessage(ICBSGw1SettingsActivity.this, R.string.err_save));
        }
    }

    public final void refreshView() {
        // The title combines the device with its room, so it follows room changes made in the
        // dialog.
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), this.device));
        // Room id 0 is shown as an empty label rather than looked up by name.
        if (device.getRoom() == 0) {
            roomView.setText("");
        } else {
            roomView.setText(placeSettings.getRoomName(device.getRoom()));
        }
        protocolView.setText(protocolName(device.getProfileType()));
    }

}
