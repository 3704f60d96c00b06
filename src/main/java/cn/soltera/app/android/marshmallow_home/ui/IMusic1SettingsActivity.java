/*
 * Lets the user move a single device to another room and save that choice to the device. The
 * device and place settings arrive as JSON intent extras, and on first start the device's info is
 * queried through DeviceUpdateApi. A parsed reply replaces the device object, then the view is
 * refreshed. Replies and timeouts arrive over EventBus on the main thread and are matched to
 * requests by sequence id. Saving sends the serial number and the current room, and the outcome is
 * reported with a toast.
 */
package cn.soltera.app.android.marshmallow_home.ui;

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
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IMusic1SettingsActivity extends BaseActivity {

    public PlaceSettingsBean placeSettings;

    /**
     * Replaced wholesale when a config reply parses, so a room picked before that reply arrives is
     * overwritten.
     */
    public DeviceBean device;

    public Button submitButton;
    public TextView roomText;

    /**
     * Sequence ids of the latest requests, where -1 means none is outstanding or sending failed.
     */
    public int settingRequestId = -1;
    public int configRequestId = -1;
    private boolean configLoaded = false;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int viewId = v.getId();
        if (viewId == R.id.tv_room) {
            showRoomDialog();
        } else if (viewId == R.id.btn_submit) {
            saveSetting();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imusic1_settings);

        initData();
        initTitleBarViews();
        bindClickListeners();

        refreshViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        // A reply that fails to parse opens the retry dialog instead of loading the device.
        if (seq == configRequestId) {
            DeviceBean parsed = MqttResponseParser.parseDevice(event);
            if (parsed != null) {
                device = parsed;
                onConfigLoaded();
            } else {
                showConfigError();
            }
        } else if (seq == settingRequestId) {
            showSaveResult(ret == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Only the save request's timeout is handled here; a timeout on the config query triggers
        // nothing.
        int seq = event.getSeq();
        if (seq == settingRequestId) {
            showSaveResult(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // The flag keeps the config query from repeating every time the activity returns to the
        // foreground.
        if (!configLoaded) {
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

        String device = getIntent().getStringExtra("device");
        this.device = DeviceBean.fromJson(device);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        submitButton.setOnClickListener(this);
        roomText.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        submitButton = findViewById(R.id.btn_submit);
        roomText = findViewById(R.id.tv_room);
    }

    /**
     * 显示房间对话框
     */
    public final void showRoomDialog() {
        // The chosen room is stored only on the local device object until saveSetting sends it.
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(room -> {
                    // onPositive: room
                    // 更新对象属性
                    device.setRoom(room.getId());
                    refreshViews();
                }).show();
    }

    /**
     * 请求配置
     */
    public final void requestConfig() {
        showLoading();

        configRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (configRequestId == -1) {
            showConfigError();
        }
    }

    /**
     * Retrying replaces configRequestId, so a late reply to the earlier query no longer matches.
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
     * Marks the config as loaded, clears the loading indicator and redraws from the newly parsed
     * device.
     */
    public final void onConfigLoaded() {
        configLoaded = true;
        dismissLoading();
        refreshViews();
    }

    /**
     * 编辑完成，保存
     */
    public final void saveSetting() {
        showLoading();

        // Only the serial number and room are sent; a -1 id reports failure at once, which also
        // dismisses the loading indicator.
        settingRequestId = DeviceUpdateApi.moveDeviceToRoom(device.getSn(), device.getRoom());
        if (settingRequestId == -1) {
            showSaveResult(false);
        }
    }

    public final void showSaveResult(boolean success) {
        dismissLoading();

        if (success) {
            showShortToast(R.string.save_success);
        } else {
            showLongToast(StringResUtil
                    .getMessage(IMusic1SettingsActivity.this, R.string.err_save));
        }
    }

    public final void refreshViews() {
        // The title is built from the device's current room, so it reflects an unsaved room choice
        // as soon as it is made.
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        roomText.setText(placeSettings.getRoomName(device.getRoom()));
    }
}
