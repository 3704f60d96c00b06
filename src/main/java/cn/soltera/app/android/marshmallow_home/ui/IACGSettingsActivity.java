/*
 * Shows a device's room and lets the user move the device to another room or open the Vac settings
 * screen. Picking a room writes the room id into the device and publishes setDeviceRoom. The
 * returned id in saveRequestId is matched against MQTT response and timeout events to decide the
 * result. A successful save redraws the title and room label; a failure shows a toast.
 * openSettings hands both objects to IACGSettings2Activity as Gson JSON and closes this screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IACGSettingsActivity extends BaseActivity {

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    public TextView roomText;

    /**
     * -1 means no save is pending or the publish call failed.
     */
    public int saveRequestId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iacg_settings);
        initData();
        initTitleBarViews();
        bindClickListeners();
        updateHeader();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == saveRequestId) {
            onSaveResult(ret == 0);
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == saveRequestId) {
            onSaveResult(false);
            return;
        }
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

        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        roomText.setOnClickListener(this);
        findViewById(R.id.tv_settings).setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        roomText = findViewById(R.id.tv_room);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_settings) {
            openSettings();
        }
    }

    /**
     * The dialog preselects the device's current room, found by id in placeSettings.
     */
    public final void showRoomDialog() {
        RoomDialog dialog = new RoomDialog(this);
        dialog.setRooms(placeSettings.getRooms());
        dialog.setSelectedRoom(placeSettings.findRoom(device.getRoom()));
        dialog.setListener(this::onRoomPicked);
        dialog.setManualConfirm(true);
        dialog.show();
    }

    /**
     * The room id is written into the device first because saveDevice reads it back from there.
     */
    private void onRoomPicked(RoomBean room) {
        device.setRoom(room.getId());
        saveDevice();
    }

    public final void saveDevice() {
        showLoading();
        saveRequestId = DeviceUpdateApi.setDeviceRoom(device.getSn(), device.getRoom());
        if (saveRequestId == -1) {
            // 发布失败
            onSaveResult(false);
        }
    }

    /**
     * Both the response path and the timeout path end here, and both dismiss the loading indicator
     * shown by saveDevice.
     */
    public final void onSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showShortToast(R.string.save_success);
            // 更新标题显示
            updateHeader();
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.err_save));
        }
    }

    public final void updateHeader() {
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        roomText.setText(placeSettings.getRoomName(device.getRoom()));
    }

    /**
     * The extra keys match those read by IACGSettings2Activity.initData. finish() removes this
     * screen, so back does not return to it.
     */
    public final void openSettings() {
        Intent intent = new Intent(this, IACGSettings2Activity.class);
        intent.putExtra("device", new Gson().toJson(device));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        finish();
    }
}
