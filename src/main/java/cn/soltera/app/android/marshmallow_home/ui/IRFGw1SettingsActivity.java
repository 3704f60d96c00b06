/*
 * Edits a gateway device's room, a profile type (1 or 2) and a numeric address, then saves all
 * three in one request. The address is stored in and sent from the device's fanSpeed field. The
 * device and place settings come from JSON intent extras. On first start the device info is
 * queried and a parsed reply replaces the device object; replies and timeouts arrive over EventBus
 * and are matched by sequence id. The views are filled only by refreshViews, which runs after
 * config load, after an edit or after a successful save, not from onCreate.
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
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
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
 * IRFGw1配置
 */
public class IRFGw1SettingsActivity extends BaseActivity {
    public PlaceSettingsBean placeSettings;

    public DeviceBean device;

    public Button submitButton;
    public TextView roomText;
    /**
     * Shows the fanSpeed value as the address and is visible only when the profile type is 1.
     */
    public TextView addrText;// 地址
    public TextView devText;// 设备类型

    /**
     * Sequence ids of the latest save and config requests, where -1 means none is outstanding or
     * sending failed.
     */
    public int saveRequestId = -1;
    public int configRequestId = -1;
    private boolean configLoaded = false;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int viewId = v.getId();
        if (viewId == R.id.tv_room) {
            showRoomDialog();
        } else if (viewId == R.id.tv_addr) {
            showAddressDialog();
        } else if (viewId == R.id.tv_dev) {
            showDevDialog();
        } else if (viewId == R.id.btn_submit) {
            saveConfig();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_irfgw1_settings);

        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        if (seq == configRequestId) {
            // A parsed reply replaces the whole device object, discarding any edits made before it
            // arrived.
            DeviceBean parsed = MqttResponseParser.parseDevice(event);
            if (parsed != null) {
                device = parsed;
                onConfigLoaded();
            } else {
                showConfigError();
            }
        } else if (seq == saveRequestId) {
            showSaveResult(ret == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Only save timeouts are handled; a timed-out config query triggers nothing.
        int seq = event.getSeq();
        if (seq == saveRequestId) {
            showSaveResult(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // The query runs only until the first successful config load.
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
        addrText.setOnClickListener(this);
        devText.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        submitButton = findViewById(R.id.btn_submit);
        roomText = findViewById(R.id.tv_room);
        addrText = findViewById(R.id.tv_addr);
        devText = findViewById(R.id.tv_dev);
    }

    /**
     * 显示房间对话框
     */
    public final void showRoomDialog() {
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

    //-----------------------设备类型设置------------------------//

    private boolean applyChoice(List<ChoiceItem> items) {
        // Stores the first selected item's data as the profile type; the cast requires that data
        // to be an Integer, and the list must not be empty.
        device.setProfileType((Integer) items.get(0).getData());
        refreshViews();
        return true;
    }

    /**
     * 显示设备类型对话框
     */
    public final void showDevDialog() {
        // The two offered types are 1 and 2, each checked if it matches the current type; a type
        // of 0 or any other value leaves neither checked.
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(1, getString(R.string.IFRGw1_dev1), device.getProfileType() == 1));
        items.add(new ChoiceItem(2, getString(R.string.IFRGw1_dev2), device.getProfileType() == 2));

        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.IFRGw1_dev))
                .setItems(items)
                .setFilterListener(newItems -> applyChoice(newItems)).show();
    }

    //----------------------- 配置------------------------//

    /**
     * 请求配置
     */
    public final void requestConfig() {
        // Unlike saveConfig, no loading indicator is shown for this query.
        configRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (configRequestId == -1) {
            showConfigError();
        }
    }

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

    public final void onConfigLoaded() {
        configLoaded = true;
        dismissLoading();
        refreshViews();
    }

    /**
     * 编辑完成，保存
     */
    public final void saveConfig() {
        // A room of 0 means unassigned and blocks the save.
        if (device.getRoom() == 0) {
            showLongToast(R.string.IFRGw1_room_err);
            return;
        }

        showLoading();

        // Sends room, profile type and the address held in fanSpeed together; a -1 id reports
        // failure immediately and clears the loading indicator.
        saveRequestId = DeviceUpdateApi.setDevicePlace(device.getSn(), device.getRoom(), device.getProfileType(), device.getFanSpeed());
        if (saveRequestId == -1) {
            showSaveResult(false);
        }
    }

    public final void showSaveResult(boolean success) {
        dismissLoading();

        if (success) {
            showShortToast(R.string.save_success);
            refreshViews();
        } else {
            showLongToast(StringResUtil .getMessage(this, R.string.err_save));
        }
    }

    //-----------------------地址设置------------------------//
    private boolean applyAddress(String addr) {
        // Integer.parseInt throws NumberFormatException on non-numeric text, so this relies on the
        // dialog's number-only input.
        device.setFanSpeed(Integer.parseInt(addr));
        refreshViews();
        return true;
    }

    /**
     * 显示地址对话框
     */
    public final void showAddressDialog() {
        // A maximum length of 5 digits fits the largest allowed address of 65535, and the dialog
        // is given the range 1–65535 with its error message.
        new CommonEditTextDialog<String>(this)
                .setTitleText(getString(R.string.IFRGw1_addr))
                .setMaxLength(5)
                .setNumberInput()
                .setText("" + device.getFanSpeed())
                .setRange(R.string.IFRGw1_addr_err, 1, 65535)
                .setConfirmListener(addr -> applyAddress(addr)).show();
    }

    public final void refreshViews() {
        // A device without a name gets a fixed title instead of the room-plus-name form.
        if (TextUtils.isEmpty(device.getName())) {
            setTitle(getString(R.string.IFRGw1_title));
        } else {
            setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        }

        if (device.getRoom() == 0) {
            roomText.setText("");
        } else {
            roomText.setText(placeSettings.getRoomName(device.getRoom()));
        }

        // 设置地址
        addrText.setVisibility(device.getProfileType() == 1 ? View.VISIBLE : View.GONE);
        addrText.setText("" + device.getFanSpeed());

        // 设置设备类型
        if (device.getProfileType() == 0) {
            devText.setText("");
        } else if (device.getProfileType() == 1) {
            devText.setText(R.string.IFRGw1_dev1);
        } else if (device.getProfileType() == 2) {
            devText.setText(R.string.IFRGw1_dev2);
        } else {
            showLongToast(getString(R.string.IFRGw1_dev_unknown, Integer.valueOf(device.getProfileType())));
            devText.setText("" + device.getProfileType());// 未知类型就显示配置值
        }
    }
}
