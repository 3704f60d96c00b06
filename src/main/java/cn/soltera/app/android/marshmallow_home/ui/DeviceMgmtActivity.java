/*
 * Lists the place's devices, filters them by room and by type or online state, and lets the user
 * rename, move, delete, restart, reconnect, resync or diagnose each one. Each remote action stores
 * the sequence id returned by DeviceUpdateApi in its own field. onMqttMessageEvent and
 * onMqttPublishTimeoutEvent match replies and timeouts against these ids and call the matching
 * success or failure handler. On start the place settings are requested first, and only their
 * reply starts the paged device fetch, which asks for page after page until the last one and then
 * caches the list. refreshList rebuilds the visible list, the counts and the room tabs from
 * devices and the current filters.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.PingDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ThroughputDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备管理
 * 功能包括设备列表查询、设备名称修改、设备删除、重连等功能
 *
 */
public class DeviceMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Each request id holds the sequence id of the last request of its kind. It is -1 before any
     * request and when the send could not be made; a reply is acted on only when its sequence
     * equals one of these fields.
     */
    public int fetchRequestId = -1;
    public int renameRequestId = -1;
    public int deleteRequestId = -1;
    public int restartRequestId = -1;
    public int roomRequestId = -1; // 设置房间
    public int reconnectRequestId = -1; // 重连
    public int scenarioRequestId = -1; // 发送联动场景给设备
    public int configRequestId = -1; // 发送配置给设备
    public TabLayout roomTabLayout; //房间切换
    public TextView countText; // 设备统计
    public SwipeRefreshLayout refreshLayout; // 列表
    public RecyclerView recyclerView; // 设备列表
    public Button batchButton; // 批量设置按钮
    public TextView typeText; // 类型统计
    public PlaceSettingsBean placeSettings;
    public int placeSettingsRequestId = -1;
    /**
     * Full list from the last completed fetch or from the cache, and every other collection here
     * is derived from it by rebuildList. It is also passed to MqttResponseParser.parseDevicePage
     * with each page reply.
     */
    public final List<DeviceBean> devices = new ArrayList<>(); // 原始数据
    /**
     * The adapter is built once around this same list, so the list is only cleared and refilled in
     * place; assigning a new list would leave the adapter showing the old one.
     */
    public final List<DeviceBean> visibleDevices = new ArrayList<>(); // 显示数据
    /**
     * Keys are serial numbers: a music device's own serial, and the gateway serial of every other
     * device, which is counted once per device naming it. Counted over all devices, whatever the
     * room filter.
     */
    public final Map<String, Integer> childCounts = new HashMap<>(); // 保存每个设备或网关的计数
    /**
     * Besides real device types, key 96 counts online devices and key 95 counts offline devices;
     * only devices passing the room filter are counted.
     */
    public final Map<Integer, Integer> typeCounts = new HashMap<>(); // 类型统计,key为类型,value为统计值
    /**
     * 0 shows every device, 96 only online ones, 95 only offline ones, and any other value only
     * devices of that type.
     */
    public int typeFilter = 0; // 存储梳理后的类型
    /**
     * This value is the id of the "all" entry that rebuildList puts first in rooms; while it is
     * set no room filtering happens, and rebuildList falls back to it when no device is in the
     * selected room.
     */
    public int roomFilter = 539169043; // 房间过滤
    /**
     * Rebuilt by rebuildList: the "all" entry first, then one entry per room id found on devices,
     * sorted by id; refreshTabs mirrors it as tabs.
     */
    public final List<RoomBean> rooms = new ArrayList<>(); // 房间设置,用于UI展示
    /**
     * True from loading the cached list until the next successful fetch; while true and devices is
     * not empty, typeText shows the cache label instead of the filter name.
     */
    public boolean usingCache = false;
    /**
     * Set before a delete, restart or reconnect request is sent; onDeleteSuccess reads it to tell
     * whether a placement manager was removed.
     */
    public DeviceBean selectedDevice; // 设备操作用的当前设备

    /**
     * Looks up views after setContentView, so onCreate calls it before bindClickListeners, which
     * uses refreshLayout and batchButton.
     */
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.device_mgmt_title);
        batchButton = showTitleBarActionText(R.string.device_mgmt_batch);
        roomTabLayout = findViewById(R.id.tab_room);
        countText = findViewById(R.id.tv_count);
        typeText = findViewById(R.id.tv_devType);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Tapping the title bar scrolls the device list back to the top.
     */
    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Clicks on the batch button, the room button and the device count all go to onClick, which
     * tells them apart by view id.
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        refreshLayout.setOnRefreshListener(this);
        batchButton.setOnClickListener(this);
        int[] ids = {R.id.btn_room, R.id.tv_count};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_mgmt);
        initTitleBarViews();
        bindClickListeners();
    } // end method onCreate

    /**
     * Registration lasts only until onStop, so replies that arrive while the screen is stopped are
     * not delivered here. refreshList shows whatever is already held before the place settings
     * request goes out.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        refreshList();
        requestPlaceSettings();
    } // end method onStart

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The loading indicator stays until a reply, a timeout or the failure dialog dismisses it. A
     * -1 id means the request was not sent, so the failure dialog opens at once.
     */
    public final void requestPlaceSettings() {
        showLoading();
        // 发送请求
        placeSettingsRequestId = DeviceUpdateApi.syncPlaceInfo();
        if (placeSettingsRequestId == -1) {
            showNetworkChangedDialog();
        }

    }

    /**
     * 获取地点设置失败,提示用户可能因为网络问题导致
     *
     */
    public final void showNetworkChangedDialog() {
        // Builds a message whose last part is tappable; tapping it opens NetworkRepairActivity
        // with request code 7879, and on return onActivityResult asks for the place settings
        // again.
        dismissLoading();
        CommonDialog dialog = new CommonDialog(this);
        String msg = StringResUtil.getMessage(this, R.string.err_get_place_settings);
        String part1 = getString(R.string.device_mgmt_network_changed_1);
        String part2 = getString(R.string.device_mgmt_network_changed_2);
        String message = msg + part1 + part2;

        // The link span starts at the first occurrence of part2 in the joined message and runs for
        // part2's length.
        int start = message.indexOf(part2);
        int end = start + part2.length();
        SpannableStringBuilder spannableStringBuilder;
        spannableStringBuilder = new SpannableStringBuilder(message);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                widget.clearFocus();
                Intent intent = new Intent(DeviceMgmtActivity.this, NetworkRepairActivity.class);
                startActivityForResult(intent, 7879);
                dialog.dismiss();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(com.blankj.utilcode.util.ColorUtils.getColor(R.color.colorAccent));
                ds.setUnderlineText(false);
            }
        };
        spannableStringBuilder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // When a device list is already held, only the loading indicator is dismissed and no
        // dialog appears.
        if (!devices.isEmpty()) {
            return;
        }

        // Retry runs requestPlaceSettings again; the neutral button falls back to the cached
        // devices.
        dialog.setMessage(spannableStringBuilder)
                .setTitle(getString(R.string.error))
                .setPositiveText(R.string.retry)
                .setNeutralText(R.string.device_mgmt_load_cache)
                .setOnPositiveListener(this::requestPlaceSettings)
                .setNeutralListener(this::loadCachedDevices)
                .show();


    }

    /**
     * Both the place settings and the device JSON come from AppStorage; if no cached list parses,
     * the current devices are kept. Returns true as the dialog listener's result. rebuildList
     * looks up rooms in placeSettings for every device, so the cached settings must exist whenever
     * cached devices do.
     */
    private boolean loadCachedDevices() {
        usingCache = true;
        placeSettings = AppStorage.getPlaceSettings();
        List<DeviceBean> list = DeviceBean.listFromJson(AppStorage.getString("deviceList"));
        if (list != null) {
            devices.clear();
            devices.addAll(list);
        } // end if
        refreshList();
        return true;
    } // end method loadCachedDevices

    /**
     * 地点设置获取成功
     */
    public final void onPlaceSettingsLoaded() {
        // The settings are saved under "placeSettings" for the cache fallback. The first device
        // page is requested only now, because rebuildList needs placeSettings to name rooms.
        dismissLoading();
        AppStorage.saveObject("placeSettings", placeSettings);
        fetchDevices(0);
    } // end method onPlaceSettingsLoaded

    /**
     * Runs on the main thread. The branches are checked in order and only the first whose stored
     * id equals the reply's sequence runs. ret 0 means success for every action except the two
     * fetches, which are judged by parsing the reply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == placeSettingsRequestId) {
            PlaceSettingsBean parsed = MqttResponseParser.parsePlaceSettings(event);
            if (parsed != null) {
                placeSettings = parsed;
                onPlaceSettingsLoaded();
            } else {
                showNetworkChangedDialog();
            }
        } else if (seq == fetchRequestId) {
            // 刷新列表
            PosInfo<DeviceBean> posInfo = MqttResponseParser.parseDevicePage(event, devices);
            // An invalid range ends the fetch as failed; otherwise the next page is asked for from
            // posInfo.getEnd() until a last page arrives. For example, replies ending at 20 and 40
            // lead to fetchDevices(20) and fetchDevices(40), and the last page leads to
            // onFetchResult(true).
            if (!posInfo.isRangeValid()) {
                onFetchResult(false);
            } else if (posInfo.isLastPage()) {
                onFetchResult(true);
            } else {
                fetchDevices(posInfo.getEnd());
            }
        } else if (seq == renameRequestId) {
            if (ret == 0) {
                onRenameSuccess();
            } else {
                onRenameFailed();
            }
        } else if (seq == deleteRequestId) {
            if (ret == 0) {
                onDeleteSuccess();
            } else {
                onDeleteFailed();
            }
        } else if (seq == restartRequestId) {
            if (ret == 0) {
                onRestartSuccess();
            } else {
                onRestartFailed();
            }
        } else if (seq == roomRequestId) {
            if (ret == 0) {
                onSetRoomSuccess();
            } else {
                onSetRoomFailed();
            }
        } else if (seq == reconnectRequestId) {
            if (ret == 0) {
                onReconnectSuccess();
            } else {
                onReconnectFailed();
            }
        } else if (seq == scenarioRequestId) {
            if (ret == 0) {
                onResyncScenarioSuccess();
            } else {
                onResyncScenarioFailed();
            }
        } else if (seq == configRequestId) {
            if (ret == 0) {
                onResyncConfigurationSuccess();
            } else {
                onResyncConfigurationFailed();
            }
        }

    } // end method onMqttMessageEvent

    /**
     * Timeouts go to the same failure handlers as failed replies; a place settings timeout opens
     * the network dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == fetchRequestId) {
            onFetchResult(false);
        } else if (seq == renameRequestId) {
            onRenameFailed();
        } else if (seq == deleteRequestId) {
            onDeleteFailed();
        } else if (seq == restartRequestId) {
            onRestartFailed();
        } else if (seq == placeSettingsRequestId) {
            showNetworkChangedDialog();
        } else if (seq == roomRequestId) {
            onSetRoomFailed();
        } else if (seq == reconnectRequestId) {
            onReconnectFailed();
        } else if (seq == scenarioRequestId) {
            onResyncScenarioFailed();
        } else if (seq == configRequestId) {
            onResyncConfigurationFailed();
        }
    } // end method onMqttPublishTimeoutEvent

    /**
     * The swipe spinner is hidden at once; progress is shown by the loading indicator that
     * fetchDevices opens.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
        fetchDevices(0);
    }

    /**
     * Each failure handler here closes the loading indicator and shows a long toast built by
     * StringResUtil.getMessage; each success handler closes it and shows a plain string resource.
     */
    public final void onResyncScenarioFailed() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.device_mgmt_resync_scenario_fail));
    }

    public final void onResyncScenarioSuccess() {
        dismissLoading();
        showLongToast(R.string.device_mgmt_resync_scenario_success);
    }

    /**
     * 请求重连
     *
     * @param device
     */
    public final void reconnectNetwork(DeviceBean device) {
        // The id goes into reconnectRequestId, which onMqttMessageEvent routes to
        // onReconnectSuccess or onReconnectFailed by ret.
        showLoading();
        reconnectRequestId = DeviceUpdateApi.rejoinDevice(device.getSn());
        if (reconnectRequestId == -1) {
            onReconnectFailed();
        }
    }

    public final void onReconnectFailed() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.device_mgmt_network_reconnect_fail));
    }

    public final void onReconnectSuccess() {
        dismissLoading();
        showLongToast(R.string.device_mgmt_network_reconnect_success);
    }

    /**
     * 设备重连确认
     *
     * @param device 设备
     */
    public final void confirmReconnect(DeviceBean device) {
        // The device is remembered and the rejoin request sent only after the user confirms.
        new CommonDialog(this).setMessage(getString(R.string.device_mgmt_network_reconnect_message, device.getName()))
                .setTitle(getString(R.string.device_mgmt_network_reconnect))
                .setOnPositiveListener(() -> reconnectDevice(device))
                .show();
    }

    private void reconnectDevice(DeviceBean device) {
        selectedDevice = device;
        reconnectNetwork(device);
    } // end method reconnectDevice

    /**
     * 请求重新同步配置
     *
     * @param device 设备
     */
    public final void resyncConfiguration(DeviceBean device) {
        showLoading();
        // Sends DeviceUpdateApi.queryDeviceBySnArray for the serial; the reply is judged by ret
        // through configRequestId.
        configRequestId = DeviceUpdateApi.queryDeviceBySnArray(device.getSn());
        if (configRequestId == -1) {
            onResyncConfigurationFailed();
        }
    } // end method resyncConfiguration


    public final void onResyncConfigurationFailed() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.device_mgmt_resync_configuration_fail));
    }

    public final void onResyncConfigurationSuccess() {
        dismissLoading();
        showLongToast(R.string.device_mgmt_resync_configuration_success);
    }


    /**
     * 请求重新同步场景
     *
     * @param device 设备
     */
    public final void resyncScenario(DeviceBean device) {
        showLoading();
        // Sends DeviceUpdateApi.queryDeviceBySnTwo for the serial; the reply is judged by ret
        // through scenarioRequestId.
        scenarioRequestId = DeviceUpdateApi.queryDeviceBySnTwo(device.getSn());
        if (scenarioRequestId == -1) {
            onResyncScenarioFailed();
        }
    } // end method resyncScenario

    /**
     * 请求重启
     *
     * @param device 设备
     */
    public final void restartRequest(DeviceBean device) {
        showLoading();
        // Sends DeviceUpdateApi.removeDevice with the serial; its reply is routed through
        // restartRequestId to the restart handlers, not the delete ones.
        restartRequestId = DeviceUpdateApi.removeDevice(device.getSn());
        if (restartRequestId == -1) {
            onRestartFailed();
        }
    } // end method restartRequest

    public final void onRestartFailed() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.device_mgmt_restart_fail));
    }

    public final void onRestartSuccess() {
        dismissLoading();
        showLongToast(R.string.device_mgmt_restart_success);
    }

    private void setDeviceRoom(DeviceBean device, RoomBean room) {
        // Only the serial number and the chosen room's id go on to the request.
        setDeviceRoomRequest(device.getSn(), room.getId());
    }

    public final void setDeviceRoomRequest(String sn, int roomId) {
        showLoading();
        roomRequestId = DeviceUpdateApi.setDeviceRoom(sn, roomId);
        if (roomRequestId == -1) {
            onSetRoomFailed();
        }
    }

    public final void onSetRoomFailed() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_set_room));
    }

    public final void onSetRoomSuccess() {
        dismissLoading();
        showLongToast(R.string.set_room_success);
        // The whole list is fetched again from page 0, so the moved device shows in the new room's
        // tab and counts.
        fetchDevices(0);
    }

    /**
     * 选择房间
     *
     * @param device
     */
    public final void chooseRoom(DeviceBean device) {
        // placeSettings must be set before this menu item is used. The dialog preselects the
        // device's current room as placeSettings.findRoom resolves it.
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(room -> setDeviceRoom(device, room))
                .show();
    }

    /**
     * 拉去设备列表
     *
     * @param start 查询开始位置
     */
    public final void fetchDevices(int start) {
        // Starting at 0 begins a new paged fetch. Each page overwrites fetchRequestId with the
        // next page's id, so only the latest page's reply is matched.
        showLoading();
        fetchRequestId = DeviceUpdateApi.queryDevicePageFrom(start);
        if (fetchRequestId == -1) {
            onFetchResult(false);
        }
    }

    public final void onDeleteFailed() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_del_device));
    }

    /**
     * On success the cache label is turned off and the whole devices list is saved as JSON under
     * "deviceList", which loadCachedDevices reads back. On failure devices stays as it was.
     */
    public final void onFetchResult(boolean success) {
        dismissLoading();
        if (!success) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_get_device));
        } else {
            usingCache = false;
            // 刷新列表
            AppStorage.saveString("deviceList", DeviceBean.toJsonArray(devices).toString());
            refreshList();
        }
    }

    public final void onDeleteSuccess() {
        dismissLoading();
        showLongToast(R.string.del_device_success);
        // 网关被删除
        if (selectedDevice != null && selectedDevice.isPlacementManager()) {
            // Removing a placement manager empties the list and the saved cache locally instead of
            // fetching; any other delete fetches the list again from page 0.
            devices.clear();
            AppStorage.saveString("deviceList", DeviceBean.toJsonArray(devices).toString());
            refreshList();
        } else {
            fetchDevices(0);
        }
    }

    public final void confirmDelete(DeviceBean device) {
        // Deletion runs only after the user confirms in this dialog.
        new CommonDialog(this).setMessage(getString(R.string.del_device_message, device.getName()))
                .setTitle(getString(R.string.del_device_title))
                .setOnPositiveListener(() -> deleteDevice(device))
                .show();
    }

    /**
     * 删除设备
     *
     * @param device 设备
     */
    private void deleteDevice(DeviceBean device) {
        selectedDevice = device;
        deleteRequest(device);
    }

    /**
     * 删除设备请求
     *
     * @param device 设备
     */
    public final void deleteRequest(DeviceBean device) {
        // 显示对话框
        showLoading();
        // 发送删除
        deleteRequestId = DeviceUpdateApi.queryDeviceBySn(device.getSn());
        // The delete is sent as DeviceUpdateApi.queryDeviceBySn for the serial. A -1 id means
        // nothing was sent, so the failure toast shows at once.
        if (deleteRequestId == -1) {
            onDeleteFailed();
        }
    } // end method deleteRequest

    public final void confirmRestart(DeviceBean device) {
        // The restart runs only after the user confirms in this dialog.
        new CommonDialog(this).setMessage(getString(R.string.device_mgmt_restart_message, device.getName()))
                .setTitle(getString(R.string.tips))
                .setOnPositiveListener(() -> restartDevice(device))
                .show();
    }

    private void restartDevice(DeviceBean device) {
        selectedDevice = device;
        restartRequest(device);
    }

    public final void openSettings(List<DeviceBean> list) {
        Intent intent = null;

        // Only the first device decides the target screen, so the list must have at least one
        // element and its model must not be null for the equals checks. Checks run in order: model
        // IG1-02 first, then type 4, then the other model names, then types. For example, a device
        // of type 4 opens IG103Activity whatever its model, unless the model is IG1-02.
        DeviceBean device = list.get(0);
        String model = device.getModel();
        String sn = device.getSn();
        if (model.equals("IG1-02")) {
            //网关
            intent = new Intent(this, IG1Activity.class);
        } else if (device.getDevType() == 4) {
            intent = new Intent(this, IG103Activity.class);
        } else if (model.equals("IRFGw1") || model.equals("IRFGw2")) {
            intent = new Intent(this, IRFGw1SettingsActivity.class);
        } else if (model.equals("IRFRC1")) {
            intent = new Intent(this, IRFRC1SettingsActivity.class);
            // Some settings screens also get the whole device list as JSON; the type 1 screen gets
            // only the list passed in.
            intent.putExtra("devices", DeviceBean.toJsonArray(devices));
        } else if (model.equals("IKnob1")) {
            intent = new Intent(this, IKnob1SettingsActivity.class);
            intent.putExtra("devices", DeviceBean.toJsonArray(devices));
        } else if (model.equals("EA1K1")
                || model.equals("EA1K2")
                || model.equals("EA1K3")
                || model.equals("EP1K4")
                || model.equals("EM1K3")) {
            intent = new Intent(this, EbelongSettingsActivity.class);
            intent.putExtra("devices", DeviceBean.toJsonArray(devices));
        } else if (model.equals("AICB2SP-1P") || model.equals("AICB2SLP-1P")
                || model.equals("AICB2SP-2P") || model.equals("AICB2SLP-2P")
                || model.equals("AICB2SP-3P") || model.equals("AICB2SLP-3P")
                || model.equals("AICB2SP-4P") || model.equals("AICB2SLP-4P")) {
            intent = new Intent(this, GaciaSettingsActivity.class);
        } else if (model.equals("ICBSGw1")) {
            intent = new Intent(this, ICBSGw1SettingsActivity.class);
        } else if (device.getDevType() == 1) {
            intent = new Intent(this, ILightSettingsActivity.class);
            intent.putExtra("devices", DeviceBean.toJsonArray(list));
        } else if (device.getDevType() == 2) {
            intent = new Intent(this, AddIK3Step3Activity.class);
        } else if (device.getDevType() == 3) {
            intent = new Intent(this, IEC1SettingsActivity.class);
        } else if (device.getDevType() == 5) {
            intent = new Intent(this, IMusic1SettingsActivity.class);
        } else if (device.getDevType() == 6) {
            intent = new Intent(this, ISerialSettings1Activity.class);
            intent.putExtra("devices", DeviceBean.toJsonArray(devices));
        } else if (device.getDevType() == 7) {
            intent = new Intent(this, ISensorSettingsActivity.class);
        } else if (device.getDevType() == 8) {
            intent = new Intent(this, IRepeaterSettingsActivity.class);
        } else if (device.getDevType() == 9) {
            intent = new Intent(this, IACSettingsActivity.class);
        } else if (device.getDevType() == 11) {
            intent = new Intent(this, IVACSettingsActivity.class);
        } else if (device.getDevType() == 10) {
            intent = new Intent(this, IACGSettingsActivity.class);
        } else if (device.getDevType() == 16) {
            intent = new Intent(this, IDWCIOSettingsActivity.class);
        } else if (device.getDevType() == 17) {
            intent = new Intent(this, AvSettingsActivity.class);
        } else if (device.getDevType() == 18) {
            intent = new Intent(this, ICSGw1SettingsActivity.class);
        } else {
            // Any other device gets this toast and no screen opens.
            showLongToast(R.string.device_mgmt_not_supported);
            return;
        }

        // Every screen gets the serial, plus the device and the place settings as Gson JSON.
        // Request code 7878 makes onActivityResult fetch the list again when the screen returns,
        // whatever its result code.
        intent.putExtra("sn", sn);
        intent.putExtra("device", new com.google.gson.Gson().toJson(device));
        intent.putExtra("placeSettings", new com.google.gson.Gson().toJson(placeSettings));
        startActivityForResult(intent, 7878);
    } // end method openSettings

    /**
     * 打开批量设置
     */
    public final void openBatchSettings() {
        // Batch settings get every device, not only the visible ones, and come back through the
        // same 7878 refetch.
        Intent intent = new Intent(this, BatchSettingsActivity.class);
        intent.putExtra("devices", DeviceBean.toJsonArray(devices));
        intent.putExtra("placeSettings", new com.google.gson.Gson().toJson(placeSettings));
        startActivityForResult(intent, 7878);
    }

    public final void renameDeviceRequest(String sn, String name) {
        showLoading();
        // The id goes into renameRequestId. A -1 id means nothing was sent, so the failure toast
        // shows at once.
        renameRequestId = DeviceUpdateApi.renameDevice(sn, name);
        if (renameRequestId == -1) {
            onRenameFailed();
        }
    }

    public final void showRenameDialog(DeviceBean device) {
        // The name is limited to 32 characters, and empty input shows err_rename_null instead of
        // confirming.
        CommonEditTextDialog dialog = new CommonEditTextDialog<>(this);
        dialog.setTitleText(getString(R.string.rename))
                .setMaxLength(32)
                .setText(device.getName())
                .setEmptyError(getString(R.string.err_rename_null))
                .setConfirmListener(name -> renameDevice(device, name));

        // Only type 1 devices get the find action, which calls locateDevice with this device.
        if (device.getDevType() == 1) {
            dialog.setFindAction(getString(R.string.ILight_settings_find), device.getSn()
                    , object -> locateDevice(device, object));
        }

        dialog.show();
        // This query's sequence id is not stored, so no branch of onMqttMessageEvent handles its
        // reply.
        DeviceUpdateApi.queryDevicesBySn(device.getSn());
    }

    /**
     * 设备定位
     *
     * @param device
     * @param data
     */
    public static void locateDevice(DeviceBean device, Object data) {
        // Sends a query for the device's serial; the data object from the dialog is not used.
        DeviceUpdateApi.queryDevicesBySn(device.getSn());
    } // end method locateDevice

    /**
     * Returns true as the confirm listener's result; the outcome arrives later through
     * onMqttMessageEvent.
     */
    private boolean renameDevice(DeviceBean device, String newName) {
        renameDeviceRequest(device.getSn(), newName);
        return true;
    }

    public final void onRenameFailed() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_rename_device));
    }

    public final void onRenameSuccess() {
        dismissLoading();
        showLongToast(R.string.rename_device_success);
        // The list is fetched again from page 0 so the new name appears.
        fetchDevices(0);
    }

    private boolean showDeviceMenu(BaseQuickAdapter adapter, View v, int position) {
        DeviceBean device = (DeviceBean) adapter.getItem(position);
        // The numbers on the items are what onDeviceChoice switches on: 0 rename, 1 room, 2
        // restart, 3 delete, 4 reconnect, 5 ping, 6 throughput, 7 scenario, 8 configuration.
        // Placement managers get neither resync item and no reconnect item.
        List<ChoiceItem> list = new ArrayList<>();
        list.add(new ChoiceItem(0, getString(R.string.rename)));
        list.add(new ChoiceItem(1, getString(R.string.device_mgmt_set_room)));
        if (!device.isPlacementManager()) {
            list.add(new ChoiceItem(7, getString(R.string.device_mgmt_resync_scenario)));
            list.add(new ChoiceItem(8, getString(R.string.device_mgmt_resync_configuration)));
        }
        list.add(new ChoiceItem(5, getString(R.string.device_mgmt_ping)));
        list.add(new ChoiceItem(6, getString(R.string.device_mgmt_throughput)));
        list.add(new ChoiceItem(2, getString(R.string.device_mgmt_restart)));
        list.add(new ChoiceItem(3, getString(R.string.del)));
        if (!device.isPlacementManager()) {
            list.add(new ChoiceItem(4, getString(R.string.device_mgmt_network_reconnect)));
        }
        new ChoiceDialog(this)
                .setTitleText2(DeviceBean.getShownName(device))
                .setItems(list)
                .setSelectListener(data -> onDeviceChoice(device, data))
                .show();
        // Returning true marks the long click as handled.
        return true;
    } // end method showDeviceMenu

    /**
     * 设备操作菜单选中
     *
     * @param device 设备
     * @param data   选项
     */
    private void onDeviceChoice(DeviceBean device, ChoiceItem data) {
        // The item data is cast to int; a value with no branch does nothing.
        int index = (int) data.getData();
        if (index == 0) {
            // 重命名
            showRenameDialog(device);
        } else if (index == 3) {
            // 删除设备
            confirmDelete(device);
        } else if (index == 1) {
            chooseRoom(device);
        } else if (index == 2) {
            confirmRestart(device);
        } else if (index == 4) {
            confirmReconnect(device);
        } else if (index == 7) {
            resyncScenario(device);
        } else if (index == 8) {
            resyncConfiguration(device);
        } else if (index == 5) {
            showPing(device);
        } else if (index == 6) {
            showThroughput(device);
        }

    } // end method onDeviceChoice

    /**
     * 显示ping诊断
     *
     * @param device 设备
     */
    public final void showPing(DeviceBean device) {
        new PingDialog(this).setDevice(device).show();
    } // end method showPing

    /**
     * 显示吞吐量诊断
     *
     * @param device 设备
     */
    public final void showThroughput(DeviceBean device) {
        new ThroughputDialog(this).setDevice(device).show();
    } // end method showThroughput

    private void onDeviceClick(BaseQuickAdapter adapter, View v, int position) {
        // Wraps the tapped device in a one-element list because openSettings takes a list and
        // reads its first element.
        DeviceBean device = (DeviceBean) adapter.getItem(position);
        List<DeviceBean> devices = new ArrayList<>();
        devices.add(device);
        openSettings(devices);
    } // end method onDeviceClick


    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // The batch button's id is read at run time because the button comes from
        // showTitleBarActionText.
        if (id == batchButton.getId()) {
            openBatchSettings();
        } else if (id == R.id.btn_room) {
            showRoomFilterDialog();
        } else if (id == R.id.tv_count) {
            showTypeFilterDialog();
        }
    }

    public final void showTypeFilterDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        // The "all" item's count adds keys 96 and 95, so it shows every device in the current
        // room: 3 online and 2 offline give 5. Key 95 is labelled as offline; every other key, 96
        // included, uses its DeviceCatalog name.
        int onlineCount = 0;
        for (Map.Entry<Integer, Integer> entry : typeCounts.entrySet()) {
            int count = entry.getValue();
            int type = entry.getKey();
            String desc = DeviceCatalog.getAppTypeName(type) + " (" + count + ")";
            if (type == 95) {
                desc = getString(R.string.device_mgmt_offline) + " (" + count + ")";
            }
            items.add(new ChoiceItem(type, desc, count));

            if (type == 96 || type == 95) {
                onlineCount += count;
            }
        }

        // 添加一项为全部
        String desc = DeviceCatalog.getAppTypeName(0) + " (" + onlineCount + ")";
        items.add(new ChoiceItem(0, desc, onlineCount));

        // After sorting, "all" comes first, then offline, then online, then the other types by
        // getPos from high to low.
        Collections.sort(items, (o1, o2) -> compareChoiceItems(o1, o2));
        new ChoiceDialog(this)
                .setItems(items)
                .setTitleText2(getString(R.string.choice_hint))
                .setSelectListener(this::onTypeChoice)
                .show();

    } // end method showTypeFilterDialog

    public final void showRoomFilterDialog() {
        new RoomDialog(this)
                .setRooms(rooms)
                .setListener(this::onRoomChoice)
                .show();
    }

    private void onTypeChoice(ChoiceItem item) {
        // The item data is the typeCounts key, so picking "all" sets typeFilter to 0.
        int type = (int) item.getData();
        setTypeFilter(type);
    }

    private void onRoomChoice(RoomBean room) {
        setRoomFilter(room.getId());
    } // end method onRoomChoice

    public final void setTypeFilter(int type) {
        // Picking the filter already in use does not refresh.
        if (typeFilter != type) {
            typeFilter = type;
            refreshList();
        } // end if
    } // end method setTypeFilter

    public final void setRoomFilter(int roomId) {
        if (roomFilter != roomId) {
            roomFilter = roomId;
            refreshList();

            // If no device in the new room passes the type filter, the type filter falls back to 0
            // and the list is rebuilt again. For example, with type 7 selected, switching to a
            // room without type 7 devices shows every device of that room.
            if (visibleDevices.isEmpty()) {
                typeFilter = 0;
                refreshList();
            }
        } // end if

    } // end method setRoomFilter

    /**
     * 状态标题、设备在线个数、刷新列表
     */
    public final void refreshList() {
        // rebuildList must run before refreshTabs, because the tabs are built from the rooms list
        // it fills.
        rebuildList();
        refreshTabs();
        if (usingCache && !devices.isEmpty()) {
            typeText.setText(R.string.device_mgmt_use_cache);
        } else if (typeFilter == 95) {
            typeText.setText(R.string.device_mgmt_offline);
        } else {
            typeText.setText(DeviceCatalog.getAppTypeName(typeFilter));
        } // end if
        countText.setText(getResources().getQuantityString(R.plurals.device_mgmt_dev_count_format,
                visibleDevices.size(), visibleDevices.size()));
        // The adapter is made on the first call and wraps visibleDevices; later calls only notify
        // it, because that list is refilled in place. item_no_data shows when nothing is visible.
        DeviceAdapter adapter = (DeviceAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new DeviceAdapter(R.layout.item_device_mgmt, visibleDevices);
            adapter.setOnItemLongClickListener(this::showDeviceMenu);
            adapter.setOnItemClickListener(this::onDeviceClick);
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        } // end if
    } // end method refreshList

    /**
     * 重新选择房间
     */
    public final void refreshTabs() {
        // The listener is removed while tabs are edited and selected, so changes made here do not
        // call setRoomFilter. It is added back at the end.
        roomTabLayout.clearOnTabSelectedListeners();
        // 移除多余项
        for (int i = roomTabLayout.getTabCount() - 1; i >= rooms.size(); i--) {
            roomTabLayout.removeTabAt(i);
        } // end for

        int newPos = -1;
        for (int i = 0, size = rooms.size(); i < size; i++) {
            RoomBean room = rooms.get(i);
            // 设置属性
            TabLayout.Tab tab = roomTabLayout.getTabAt(i);
            if (tab == null) {
                tab = roomTabLayout.newTab();
                tab.setTag(room.getId());
                tab.setText(room.getName());
                roomTabLayout.addTab(tab);
            } else {
                tab.setTag(room.getId());
                tab.setText(room.getName());
            } // end if
            // newPos ends as the index of the last room whose hasId(roomFilter) returns true.
            if (room.hasId(roomFilter)) {
                newPos = i;
            } // end if
        } // end for

        // When no tab matches, the first tab is chosen and roomFilter becomes 0. rebuildList then
        // keeps 0 only if some device is in room 0; otherwise it turns it back into the "all" id.
        if (newPos == -1) {
            newPos = 0;
            roomFilter = 0;
            rebuildList();
        } // end if

        // selectTab is skipped when that tab is already selected.
        if (newPos != roomTabLayout.getSelectedTabPosition()) {
            TabLayout.Tab tab = roomTabLayout.getTabAt(newPos);
            roomTabLayout.selectTab(tab, true);
        } // end if


        // 添加用户监听
        roomTabLayout.addOnTabSelectedListener(tabSelectedListener);
        // Runs after the tabs exist, since it changes the first one.
        styleTabMargins();
    } // end method refreshTabs

    public void rebuildList() {
        // All three collections start empty so each rebuild counts from zero.
        visibleDevices.clear();
        childCounts.clear();
        typeCounts.clear();

        // 查找包含的房间个数,不足的设置全部
        HashSet<Integer> roomSet = new HashSet<>(); // 用来存储设备中所有房间ID
        for (DeviceBean device : devices) {
            int room = device.getRoom();
            if (!roomSet.contains(room)) {
                roomSet.add(room);
            } // end if
        } // end for

        // 如果没有包含房间,将房间设置为全部
        if (!roomSet.contains(roomFilter)) {
            roomFilter = 539169043;
        } // end if

        for (DeviceBean device : devices) {
            int room = device.getRoom();

            // Music devices make sure their own serial has an entry, starting at 0; every other
            // device adds one to its gateway's entry. Because they share keys, a music device with
            // two children ends at 2 in either order.
            if (device.isMusic()) {
                // 网关设备
                if (!childCounts.containsKey(device.getSn())) {
                    childCounts.put(device.getSn(), 0);
                } // end if
            } else {
                if (!childCounts.containsKey(device.getGw())) {
                    childCounts.put(device.getGw(), 1);
                } else {
                    int count = childCounts.get(device.getGw());
                    // 增加父亲设备数量
                    childCounts.put(device.getGw(), count + 1);
                } // end if
            } // end if

            // 在此处统计一次
            if (roomFilter != 539169043 && roomFilter != room) {
                continue;
            } // end if

            // Each device is counted twice, under its type and under 96 or 95. For example, two
            // online and one offline type 7 device give {7:3, 96:2, 95:1}.
            int type = device.getDevType();
            // 计算每个分类中设备的个数
            if (typeCounts.get(type) == null) {
                typeCounts.put(type, 1);
            } else {
                int i = typeCounts.get(type);
                typeCounts.put(type, i + 1);
            } // end if

            // 对类型单独统计
            if (device.isOnline()) {
                if (typeCounts.get(96) == null) {
                    typeCounts.put(96, 1);
                } else {
                    int i = typeCounts.get(96);
                    typeCounts.put(96, i + 1);
                } // end if
            } else {
                if (typeCounts.get(95) == null) {
                    typeCounts.put(95, 1);
                } else {
                    int i = typeCounts.get(95);
                    typeCounts.put(95, i + 1);
                } // end if
            } // end if


            // The same online test that fed keys 96 and 95 decides visibility under those filters;
            // any other non-zero filter matches the device type exactly.
            if (typeFilter == 0) {
                visibleDevices.add(device);
            } else if (typeFilter == 96) {
                if (device.isOnline()) {
                    visibleDevices.add(device);
                }
            } else if (typeFilter == 95) {
                if (!device.isOnline()) {
                    visibleDevices.add(device);
                }
            } else if (typeFilter == type) {
                visibleDevices.add(device);
            } // end if ~ else
        } // end for
        // The visible list is ordered by DeviceBean.sort before the adapter is notified.
        DeviceBean.sort(visibleDevices);


        // 设备的房间结构
        rooms.clear();
        // Each room id found on a device becomes an entry. Id 0 and ids that placeSettings does
        // not know get a placeholder named by getRoomNameById. placeSettings must not be null
        // whenever devices is not empty.
        for (int id : roomSet) {
            RoomBean room = placeSettings.findRoom(id);
            if (room == null || id == 0) {
                // 房间已被删除
                room = new RoomBean(id, 0, getRoomNameById(id));
            } // end if
            rooms.add(room);
        } // end for

        // Rooms are sorted by id, and then "all" goes in front; devices in rooms 5, 0 and 3 give
        // tabs all, 0, 3, 5.
        Collections.sort(rooms, (o1, o2) -> compareRooms(o1, o2));

        // 增加全部项
        rooms.add(0, new RoomBean(539169043, 0, getString(R.string.all)));
    }

    /**
     * Orders rooms by id from low to high by subtracting the ids.
     */
    public static int compareRooms(RoomBean o1, RoomBean o2) {
        return o1.getId() - o2.getId();
    }

    /**
     * 设置第一个Tab的右边距
     */
    public final void styleTabMargins() {
        // Goes to the TabLayout's first child and that view's first child, then gives its first
        // child wrap_content params with a dp_3 right margin. The casts need both views to be
        // LinearLayouts, and a tab must exist; rooms always holds the "all" entry, so refreshTabs
        // leaves at least one.
        LinearLayout group = (LinearLayout) roomTabLayout.getChildAt(0);
        LinearLayout tabStrip = (LinearLayout) group.getChildAt(0);
        ViewGroup.MarginLayoutParams mlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mlp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dp_3), 0);
        tabStrip.getChildAt(0).setLayoutParams(mlp);
    } // end method styleTabMargins



    /**
     * Only user selections reach this listener, since refreshTabs detaches it during its own
     * changes. The tag holds the room id that refreshTabs set.
     */
    public final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // 获取用户选中的房间
            int roomId = (int) tab.getTag();
            setRoomFilter(roomId);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * A negative result puts o1 first. Type 0 ranks first, then 95, then 96, then larger getPos
     * first; for two ordinary types with getPos 4 and 9, the 9 comes first.
     */
    public static int compareChoiceItems(ChoiceItem o1, ChoiceItem o2) {
        int count2 = o2.getPos();
        int count1 = o1.getPos();
        int type1 = (int) o1.getData();
        int type2 = (int) o2.getData();
        if (type1 == 0) {
            return -1;
        } else if (type2 == 0) {
            return 1;
        } // end if

        if (type1 == 95) {
            return -1;
        } else if (type2 == 95) {
            return 1;
        } // end if

        if (type1 == 96) {
            return -1;
        } else if (type2 == 96) {
            return 1;
        } // end if

        return count2 - count1;
    }

    /**
     * Used both for placeholder room entries and for the room line of each list row.
     */
    public final String getRoomNameById(int roomId) {
        if (roomId == 539169043) {
            return getString(R.string.room_all);
        } // end if

        if (roomId <= 0) {
            return getString(R.string.room_unknown);
        } // end if

        return placeSettings.getRoomNameOrDefault(roomId, getString(R.string.room_invalid));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7878 comes back from every settings screen and from batch settings, and 7879 from the
        // network repair link. resultCode is not checked, so backing out also reloads.
        if (requestCode == 7878) {
            // 重新拉取设备列表
            fetchDevices(0);
        } else if (requestCode == 7879) {
            // 重新拉取位置信息
            requestPlaceSettings();
        } // end if
    }

    /**
     * Binds rows from visibleDevices and reads roomFilter, childCounts and devices from the
     * activity directly, so rows change only after rebuildList and notifyDataSetChanged.
     */
    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {

        public DeviceAdapter(int layoutResId, List<DeviceBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceBean item) {
            CheckedTextView ctv = (CheckedTextView) helper.findView(R.id.tv_name);
            ctv.setText(item.getName());
            // The checked state follows the device's online flag.
            ctv.setChecked(item.isOnline());
            helper.setText(R.id.tv_room, getRoomNameById(item.getRoom()));
            // The room line is hidden whenever a specific room is selected and shown only under
            // the "all" entry.
            helper.setGone(R.id.tv_room, roomFilter != 539169043);
            // An empty or null version shows "-".
            helper.setText(R.id.tv_version, getString(R.string.device_mgmt_version,
                    TextUtils.isEmpty(item.getVersion()) ? "-" : item.getVersion()));
            helper.setText(R.id.tv_sn, getString(R.string.device_mgmt_sn, item.getSn()));
            // Music devices show their child count from childCounts. Other devices show their
            // gateway's name, looked up among all devices rather than only visible ones, so a
            // gateway in another room still resolves.
            if (item.isMusic()) {
                // 网关设备
                Integer count = childCounts.get(item.getSn());
                helper.setText(R.id.tv_parent, getString(R.string.device_mgmt_child, count));
            } else {
                String name = DeviceBean.findShownName(devices, item.getGw());
                helper.setText(R.id.tv_parent, getString(R.string.device_mgmt_parent, name));
            } // end if
        } // end method R
    } // end class DeviceAdapter
} // end class DeviceMgmtActivity
