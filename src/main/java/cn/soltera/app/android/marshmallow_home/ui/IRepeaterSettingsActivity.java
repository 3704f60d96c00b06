/*
 * Edits which room a repeater device belongs to and sends that assignment to the device. onCreate
 * reads the place settings and the device from JSON intent extras, finds the views, wires the
 * clicks and fills the header. The room dialog changes the room only on the in-memory device.
 * submit sends the serial number and room through DeviceUpdateApi and keeps the returned sequence
 * number in pendingRequest. While the activity is started, the EventBus handlers close the loading
 * state only for a reply or timeout that carries that same sequence number.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 中继器设置页面
 */
public class IRepeaterSettingsActivity extends BaseActivity {

    public Button btnSubmit;

    public TextView tvRoom;

    // 房间设置数据
    public PlaceSettingsBean placeSettings;
    // 当前编辑的中继器
    public DeviceBean device;
    // 异步请求序号
    public int pendingRequest = -1;

    /*↑↑↑属性↑↑↑------------------------------华丽的分割线------------------------------↓↓↓方法↓↓↓*/

    private void applyRoom(RoomBean room) {
        // The room is changed only on the in-memory device; nothing is sent until submit.
        device.setRoom(room.getId());
        updateHeader();
    }

    public final void showRoomDialog() {
        // The dialog opens with the device's current room preselected, looked up through
        // placeSettings by room id.
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(this::applyRoom)
                .show();
    }

    public final void submit() {
        // A room id of 0 is treated as no room assigned, so the request is never sent in that
        // case.
        if (device.getRoom() == 0) {
            showLongToast(R.string.IRepeater_room_err);
            return;
        }

        showLoading();
        // The returned sequence number is what onMqttMessageEvent and onMqttPublishTimeoutEvent
        // compare replies against.
        pendingRequest = DeviceUpdateApi.assignDeviceRoom(device.getSn(), device.getRoom());
        // A value of -1 means no request is out, so no reply or timeout will ever match it;
        // failing here closes the loading indicator straight away.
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

    // 更新标题栏与房间显示
    public final void updateHeader() {
        // An unnamed device falls back to the generic repeater title; otherwise the title combines
        // the room and the device name.
        if (TextUtils.isEmpty(device.getName())) {
            setTitle(getString(R.string.IRepeater_title));
        } else {
            setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        }

        // Room 0 shows an empty field instead of looking up a room name.
        if (device.getRoom() == 0) {
            tvRoom.setText("");
        } else {
            tvRoom.setText(placeSettings.getRoomName(device.getRoom()));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int vid = v.getId();
        if (vid == R.id.tv_room) {
            showRoomDialog();
        } else if (vid == R.id.btn_submit) {
            submit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_irepeater_settings);

        // initData must run first because updateHeader reads device and placeSettings, and the
        // views must be found before bindClickListeners attaches listeners to them.
        initData();
        initTitleBarViews();
        bindClickListeners();
        updateHeader();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        // Replies with any other sequence number are ignored; a ret of 0 counts as success.
        if (seq == pendingRequest) {
            onSaveResult(ret == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        if (event.getSeq() == pendingRequest) {
            onSaveResult(false);
        }
    }

    // ActivityLifeCycle begin
    @Override
    public void onStart() {
        super.onStart();
        // Handlers are registered only between onStart and onStop, so replies that arrive while
        // the activity is stopped are not received.
        EventBus.getDefault().register(this);
        // The sequence number of this query is not stored, so its reply takes no action here
        // unless it happens to equal pendingRequest.
        DeviceUpdateApi.queryDeviceInfo(device.getSn());
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    // ActivityLifeCycle end

    @Override
    public void initData() {
        super.initData();
        // Both extras are expected as JSON strings under the keys "placeSettings" and "device".
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        btnSubmit.setOnClickListener(this);
        tvRoom.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        btnSubmit = findViewById(R.id.btn_submit);
        tvRoom = findViewById(R.id.tv_room);
    }
}
