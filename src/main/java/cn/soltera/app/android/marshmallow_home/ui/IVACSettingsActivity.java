/*
 * Lets the user move one device to another room and save that choice. The place settings and
 * device are parsed from JSON intent extras, the room dialog updates the device's room id, and
 * refreshView redraws the title and room label. Submitting publishes only the room through
 * DeviceUpdateApi and stores the returned sequence in seq. MQTT reply and timeout events with that
 * sequence finish the save.
 */
package cn.soltera.app.android.marshmallow_home.ui;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IVACSettingsActivity extends BaseActivity {

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;
    /**
     * Sequence of the pending room update, set by submitSettings; -1 from DeviceUpdateApi means
     * the update was not sent.
     */
    public int seq = -1;
    public TextView tvRoom;

    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        tvRoom = findViewById(R.id.tv_room);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        findViewById(R.id.tv_room).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_room) {
            showRoomDialog();
        } else if (v.getId() == R.id.btn_submit) {
            submitSettings();
        }
    }

    public final void showRoomDialog() {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(this::setRoom)
                .show();
    }

    private void setRoom(RoomBean r) {
        // The change is stored locally only, and nothing is sent until the submit button is
        // pressed.
        device.setRoom(r.getId());
        refreshView();
    }

    /**
     * On success the title and room label are redrawn. On failure a long toast shows the error,
     * and the picked room stays on the device object.
     */
    public final void onSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showShortToast(R.string.save_success);
            refreshView();
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.err_save));
        }
    }

    public final void submitSettings() {
        showLoading();
        // Only the room id is sent. A return of -1 reports failure immediately; otherwise the
        // outcome arrives through the event handlers below.
        seq = DeviceUpdateApi.setDeviceRoom(device.getSn(), device.getRoom());
        if (seq == -1) {
            onSaveResult(false);
        }
    }

    public final void refreshView() {
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        tvRoom.setText(placeSettings.getRoomName(device.getRoom()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes first so the views can be found, and the data is parsed before
        // refreshView reads it.
        setContentView(R.layout.activity_ivac_settings);
        initData();
        initTitleBarViews();
        bindClickListeners();
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only while started, so replies are received only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent e) {
        int s = e.getSeq();
        int r = e.getRet();
        // Only the reply to this request counts, and a ret of 0 means success.
        if (s == seq) {
            onSaveResult(r == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent e) {
        int s = e.getSeq();
        // A timeout for the pending request counts as a failed save.
        if (s == seq) {
            onSaveResult(false);
        }
    }

}
