/*
 * Lets the user manage the sub-device slots of one device. It loads the device's config over MQTT,
 * lists each slot, and adds or removes sub-devices through dialogs. Every request goes through
 * DeviceUpdateApi, and the returned seq id is kept in a field. Replies and timeouts arrive as
 * EventBus events on the main thread and are routed by comparing their seq with those fields.
 * After an add or a delete succeeds, the slot is changed in the device's extended info and the
 * whole config is saved with submitSettings. A successful save calls loadConfig again, which
 * redraws the list and then queries details for every filled slot's serial. selectedIndex carries
 * the chosen slot through the dialogs until the reply arrives.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ICSGw1Settings2Activity extends BaseActivity {

    /**
     * Seq ids of the pending requests, one per kind of request. -1 means nothing was sent or the
     * send failed. Replies whose seq matches none of these are ignored.
     */
    private int configRequestId = -1;
    private int snRequestId = -1;
    private int addRequestId = -1;
    private int deleteRequestId = -1;
    private int saveRequestId = -1;

    /**
     * Seq of the step-1 request that assigns the new sub-device's address. A reply with ret 0
     * opens step 2.
     */
    private int addressRequestId = -1;
    private PlaceSettingsBean placeSettings;
    private DeviceBean device;
    /**
     * Filled by the device-page reply to snRequestId. The adapter searches it by serial to show
     * each slot's name and room.
     */
    private final List<DeviceBean> devices = new ArrayList<>();
    /**
     * One entry per slot, with null for an empty slot. This same list is the adapter's data, so it
     * is refilled in place with fillVds and then notifyDataSetChanged is called.
     */
    private final List<DeviceBean.VD> items = new ArrayList<>();

    private ConfigDialog step1Dialog;
    private ConfigDialog step2Dialog;
    private int selectedIndex; // 当前选择的item的索引
    /**
     * Address for the sub-device being added. It is set in step 1 and written into the slot again
     * in onAddSuccess.
     */
    private int address;

    /**
     * Step-2 selections, cleared in showStep2Dialog. openWay is -1 until the user picks one.
     */
    private String deviceName;
    private RoomBean room;
    private SubgroupBean subgroup;
    private int openWay;

    private RecyclerView recyclerView;

    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
        // Fills the slots from the intent's copy of the device so the list has data before the
        // first config reply.
        device.getExtendedInfo().fillVds(items);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icsgw1_settings2);
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * Creates and attaches the adapter on the first call only. Later calls just notify it, because
     * items is already its backing list. Both paths end the loading indicator.
     */
    private void refreshDeviceList() {
        dismissLoading();
        DeviceAdapter adapter = (DeviceAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new DeviceAdapter(R.layout.item_icsgw1_settings2, items);
            adapter.addChildClickViewIds(R.id.btn_del);
            adapter.setOnItemChildClickListener((adapter1, view, position) -> {
                DeviceBean.VD item = (DeviceBean.VD) adapter1.getItem(position);
                int viewId = view.getId();
                //点击了删除按钮
                selectedIndex = position;
                if (viewId == R.id.btn_del) {
                    showDeleteDialog();
                }
            });
            adapter.setOnItemClickListener((adapter1, view, position) -> {
                DeviceBean.VD item = (DeviceBean.VD) adapter1.getItem(position);
                // Only an empty (null) slot starts the add flow. Taps on a filled row do nothing,
                // and a filled slot is removed through its delete button instead.
                if (item != null) {
                    return;
                }
                selectedIndex = position;
                showStep1Dialog();
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Collects the serial of every filled slot. If there are none, the list is drawn without a
     * query. Otherwise the reply comes back through snRequestId, and onDeviceListLoaded runs at
     * once only if the send fails.
     */
    private void checkSnList() {
        List<String> list = new ArrayList<>();
        for (DeviceBean.VD vd : items) {
            if (vd == null || TextUtils.isEmpty(vd.getSn())) {
                continue;
            }
            list.add(vd.getSn());
        }
        if (list.isEmpty()) {
            onDeviceListLoaded(true);
            return;
        }
        snRequestId = DeviceUpdateApi.queryDeviceTypesList(list);
        if (snRequestId == -1) {
            onDeviceListLoaded(false);
        }
    }

    /**
     * A failure only shows a toast and leaves the list as it was drawn.
     */
    private void onDeviceListLoaded(boolean success) {
        if (!success) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_get_device));
        } else {
            refreshDeviceList();
        }
    }

    /**
     * Draws one slot per row. A null slot shows the placeholder layout, and a filled slot shows
     * its value, serial, and the name and room of the matching device.
     */
    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean.VD, BaseViewHolder> {
        public DeviceAdapter(int layoutResId, List<DeviceBean.VD> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceBean.VD vd) {

            // setGone(id, true) hides the view. So layout_null is hidden for a filled slot, and
            // layout_normal is hidden for an empty one.
            helper.setGone(R.id.layout_null, vd != null);
            helper.setGone(R.id.layout_normal, vd == null);
            if (vd == null) {
                return;
            }
            String sn = vd.getSn();
            helper.setText(R.id.tv_seq, TimeFormatter.format(vd.getValue()));
            if (sn == null) {
                helper.setText(R.id.tv_sn, "");
            } else {
                helper.setText(R.id.tv_sn, getString(R.string.ICSGw1_settings2_sn, vd.getSn()));
                String name = getString(R.string.ICSGw1_settings2_invalid);
                String roomName = "";
                // If the serial is not found in devices, the row keeps the "invalid" name and an
                // empty room.
                DeviceBean device = DeviceBean.findBySn(devices, vd.getSn());
                if (device != null) {
                    name = DeviceBean.getShownName(device);
                    roomName = placeSettings.getRoomName(device.getRoom());
                }
                helper.setText(R.id.tv_name, name);
                helper.setText(R.id.tv_room, roomName);
            }
            View view = helper.findView(R.id.root);
            // The background depends on the row's position and the total count, so the first and
            // last rows can be styled differently.
            setListItemBackground(view, getItemPosition(vd), getItemCount());
        }
    }

    /*==================================保存/加入/删除配置区 START====================================*/


    private void submitSettings() {
        showLoading();
        // Sends sn, room, profile type and the whole extended info as JSON. The result arrives via
        // saveRequestId.
        saveRequestId = DeviceUpdateApi.sendRoomAttrs(device.getSn(), device.getRoom(), device.getProfileType(), device.getExtendedInfo().toJson());
        if (saveRequestId == -1) {
            onSaveError();
        }
    }

    private void onSaveError() {
        dismissLoading();
        showShortToast(R.string.err_save);
    }

    private void onSaveSuccess() {
        dismissLoading();
        showShortToast(R.string.save_success);
        //操作成功重新请求一次配置内容
        loadConfig();
    }
    /*==================================保存/加入/删除配置区 E N D====================================*/

    /*=============================== 子设备添加STEP2 START=======================================================*/
    private void showOpenWayDialog(TextView tvOpenWay) {
        List<ChoiceItem> list = new ArrayList<>();
        // Offers every entry of DeviceBean.OPEN_WAYS with none preselected. The pick is stored in
        // openWay, and its label is shown on the tapped view.
        for (int openWay : DeviceBean.OPEN_WAYS) {
            String title = getString(DeviceBean.getOpenWayStringRes(openWay));
            list.add(new ChoiceItem(openWay, title, false));
        }
        new ChoiceDialog(ICSGw1Settings2Activity.this)
                .setItems(list)
                .setSelectListener(item -> {
                    openWay = (int) item.getData();
                    tvOpenWay.setText(DeviceBean.getOpenWayStringRes(openWay));
                })
                .show();
    }

    private void showRoomDialog(TextView textView) {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(room)
                .setListener(r -> onRoomSelected(textView, r))
                .show();
    }

    private void showSubgroupDialog(TextView textView) {
        new SubgroupDialog(this)
                .setSubgroups(placeSettings.getCurtainsSubgroups())
                .setSelected(subgroup)
                .setListener(r -> onSubgroupSelected(textView, r))
                .show();
    }

    private void showNameDialog(TextView textView) {
        new CommonEditTextDialog<>(ICSGw1Settings2Activity.this)
                .setTitleText(getString(R.string.ICSGw1_settings2_step_2_name))
                .setHint(R.string.ICSGw1_settings2_step_2_name_hint)
                .setMaxLength(32)
                .setText(deviceName)
                .setEmptyError(R.string.ICSGw1_settings2_step_2_name_null)
                .setConfirmListener(txt -> onNameEntered(textView, txt))
                .show();
    }

    private boolean onNameEntered(TextView textView, String txt) {
        this.deviceName = txt;
        textView.setText(txt);
        return true;
    }

    /**
     * The address starts from device.getColorCode(selectedIndex) and is replaced by the slot's own
     * value when the slot is filled. The confirm text follows the profile type: types 2 to 6 get
     * their own string, while 1 and any other value keep confirm_1. For example, type 4 gives
     * confirm_4 and type 7 gives confirm_1.
     */
    private void showStep1Dialog() {
        address = device.getColorCode(selectedIndex);
        if (items.get(selectedIndex) != null) {
            address = items.get(selectedIndex).getValue();
        }
        int confirmStrRes = R.string.ICSGw1_settings2_step_1_confirm_1;
        switch (device.getProfileType()) {
            case 2:
                confirmStrRes = R.string.ICSGw1_settings2_step_1_confirm_2;
                break;
            case 3:
                confirmStrRes = R.string.ICSGw1_settings2_step_1_confirm_3;
                break;
            case 4:
                confirmStrRes = R.string.ICSGw1_settings2_step_1_confirm_4;
                break;
            case 5:
                confirmStrRes = R.string.ICSGw1_settings2_step_1_confirm_5;
                break;
            case 6:
                confirmStrRes = R.string.ICSGw1_settings2_step_1_confirm_6;
                break;
            default:
            case 1:
        }
        (step1Dialog = new ConfigDialog(ICSGw1Settings2Activity.this, R.layout.dialog_icsgw1_settings2_step1))
                .setTitle(getString(R.string.ICSGw1_settings2_step_1_title))
                .setClickViews(R.id.cb_confirm)
                .setConfirmText(R.string.next)
                .setOnViewClickListener(this::onStep1Action)
                .show();

        // The OK button starts disabled, and only ticking cb_confirm enables it.
        step1Dialog.setText(R.id.et_addr, TimeFormatter.format(address))
                .setCheckText(R.id.cb_confirm, confirmStrRes)
                .setEnabled(R.id.tv_ok, false);

    }

    /**
     * On OK, empty input shows a toast and the dialog stays open. Otherwise the text is read as
     * base 16, so "1A" becomes 26, and the address request is sent. Toggling the checkbox enables
     * or disables OK to match its state.
     */
    private boolean onStep1Action(View view) {
        int id = view.getId();
        if (id == R.id.tv_ok) {
            String addrStr = step1Dialog.getViewText(R.id.et_addr);
            if (TextUtils.isEmpty(addrStr)) {
                showLongToast(R.string.ICSGw1_settings2_addr_err);
                return false;
            }
            address = Integer.parseInt(addrStr, 16);
            checkAddress();
        } else if (id == R.id.cb_confirm) {
            CheckBox checkBox = (CheckBox) view;
            step1Dialog.setEnabled(R.id.tv_ok, checkBox.isChecked());
        }
        return false;
    }

    /**
     * Loading stays visible until the reply. ret 0 goes to onStep1Confirmed, and any other result
     * goes to onAddressError.
     */
    private void checkAddress() {
        showLoading();
        addressRequestId = DeviceUpdateApi.setDeviceAddress(device.getSn(), address);
        if (addressRequestId == -1) {
            onAddressError(-1);
        }
    }

    private void onAddressError(int code) {
        dismissLoading();
        showLongToast(R.string.ICSGw1_settings2_addr_err);
    }

    /**
     * Closes step 1 only after the device accepted the address, then opens step 2.
     */
    private void onStep1Confirmed() {
        step1Dialog.dismiss();
        dismissLoading();
        showStep2Dialog();
    }

    /**
     * Clears the previous selections so each add starts empty. openWay -1 marks "not chosen" for
     * the check in onStep2Action.
     */
    private void showStep2Dialog() {
        deviceName = null;
        this.room = null;
        this.subgroup = null;
        openWay = -1;
        (step2Dialog = new ConfigDialog(ICSGw1Settings2Activity.this, R.layout.dialog_icsgw1_settings2_step2))
                .setTitle(getString(R.string.ICSGw1_settings2_step_2_title))
                .setClickViews(
                        R.id.tv_name, R.id.tv_room, R.id.tv_subgroup, R.id.tv_open_way)
                .setOnViewClickListener(this::onStep2Action)
                .show();
    }

    private boolean onStep2Action(View view) {
        int id = view.getId();
        // Checks name, room, subgroup and open way in that order. The first missing one shows its
        // toast, and nothing is sent.
        if (id == R.id.tv_ok) {
            if (deviceName == null) {
                showLongToast(R.string.ICSGw1_settings2_step_2_name_null);
                return false;
            }

            if (room == null) {
                showLongToast(R.string.ICSGw1_settings2_room_null);
                return false;
            }

            if (subgroup == null) {
                showLongToast(R.string.ICSGw1_settings2_step_2_subgroup_null);
                return false;
            }

            if (openWay == -1) {
                showLongToast(R.string.ICSGw1_settings2_step_2_open_way_null);
                return false;
            }

            submitNewDevice();

        } else if (id == R.id.tv_name) {
            showNameDialog((TextView) view);

        } else if (id == R.id.tv_room) {
            showRoomDialog((TextView) view);

        } else if (id == R.id.tv_subgroup) {
            showSubgroupDialog((TextView) view);

        } else if (id == R.id.tv_open_way) {
            showOpenWayDialog((TextView) view);

        }
        return false;
    }


    private void onRoomSelected(TextView textView, RoomBean r) {
        this.room = r;
        textView.setText(r.getName());
    }

    private void onSubgroupSelected(TextView textView, SubgroupBean subgroup) {
        this.subgroup = subgroup;
        textView.setText(subgroup.getName());
    }

    private void submitNewDevice() {
        showLoading();
        // Sends gateway, parent serial, entered name, room id, subgroup id and open way. The
        // result arrives via addRequestId.
        addRequestId = DeviceUpdateApi.addPanelDevice(device.getGw(), device.getSn(), deviceName,
                room.getId(), subgroup.getId(), openWay);
        if (addRequestId == -1) {
            onAddError(-1);
        }
    }

    private void onAddError(int code) {
        dismissLoading();
        showLongToast(R.string.ICSGw1_settings2_add_err);
    }

    /**
     * Writes the serial from the reply and the step-1 address into slot selectedIndex. It then
     * refills items and saves the config, and that save's success reloads everything.
     */
    private void onAddSuccess(String addedSerialNum) {
        step2Dialog.dismiss();
        dismissLoading();
        showShortToast(R.string.ICSGw1_settings2_add_success);
        device.getExtendedInfo().setVd(selectedIndex, addedSerialNum, address);
        device.getExtendedInfo().fillVds(items);
        submitSettings();
    }

    /*=====================================子设备添加STEP2 E N D======================================*/

    private void showDeleteDialog() {
        new CommonDialog(ICSGw1Settings2Activity.this)
                .setTitle(getString(R.string.ICSGw1_settings2_del_title))
                .setMessage(getString(R.string.ICSGw1_settings2_del_message, items.get(selectedIndex).getSn()))
                .setOnPositiveListener(this::onDeleteConfirmed)
                .show();

    }

    private void onDeleteConfirmed() {
        deleteDevice();
    }

    /*============================ 删除设备START================================================*/
    private void deleteDevice() {
        showLoading();
        //删除sn
        deleteRequestId = DeviceUpdateApi.queryDeviceBySn(items.get(selectedIndex).getSn());
        if (deleteRequestId == -1) {
            onDeleteError(-1);
        }
    }

    private void onDeleteError(int code) {
        dismissLoading();
        showLongToast(R.string.ICSGw1_settings2_del_err);
    }

    /**
     * Clears slot selectedIndex, refills items and saves the config. The list on screen updates
     * when the reload after the save finishes.
     */
    private void onDeleteSuccess() {
        dismissLoading();
        showShortToast(R.string.ICSGw1_settings2_del_success);
        device.getExtendedInfo().clearVd(selectedIndex);
        device.getExtendedInfo().fillVds(items);
        submitSettings();
    }
    /*==================================删除设备 E N D=============================================*/

    /*========================读取配置区 START==============================*/

    private void loadConfig() {
        showLoading();
        // A send failure (-1) goes straight to the retry dialog. Otherwise the reply arrives via
        // configRequestId.
        this.configRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (configRequestId == -1) {
            showLoadError();
        }
    }

    /**
     * Retry runs loadConfig again, and back closes the activity.
     */
    private void showLoadError() {
        dismissLoading();
        // 显示错误信息并提供重试选项
        new CommonDialog(ICSGw1Settings2Activity.this)
                .setMessage(StringResUtil.getMessage(this, R.string.err_get_config_message))
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::onRetryLoad)
                .setOnNegativeListener(this::exitActivity)
                .show();
    }

    private boolean exitActivity() {
        finish();
        return true;
    }

    private void onRetryLoad() {
        loadConfig();
    }

    /**
     * The list is drawn at once with serials only. Names and rooms appear after the device-page
     * reply fills devices.
     */
    private void onConfigLoaded() {
        device.getExtendedInfo().fillVds(items);
        refreshDeviceList();
        //查询各个sn的信息
        checkSnList();
    }
    /*========================读取配置区 E N D==============================*/


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        // 配置结果
        if (seq == configRequestId) {
            DeviceBean deviceBean = MqttResponseParser.parseDevice(event);
            if (deviceBean != null) { // 成功加载配置
                device = deviceBean;
                onConfigLoaded();
            } else {
                showLoadError();
            }
            return;
        }

        if (seq == snRequestId) {
            // parseDevicePage fills devices. If the reply's range is not valid, only an error
            // toast is shown.
            if (!MqttResponseParser.parseDevicePage(event, devices).isRangeValid()) {
                onDeviceListLoaded(false);
            } else {
                onDeviceListLoaded(true);
            }
            return;
        }

        if (seq == addressRequestId) {
            if (ret == 0) { //设置此设备address成功，进入STEP2
                onStep1Confirmed();
            } else {
                onAddressError(ret);
            }
            return;
        }


        // 添加设备结果
        if (seq == addRequestId) {
            if (ret == 0) {//加入成功
                // The new sub-device's serial is read from the reply's "sn" field.
                String sn = event.getDataString("sn");
                onAddSuccess(sn);
            } else {
                onAddError(ret);
            }
            return;
        }

        // 保存配置结果
        if (seq == saveRequestId) {
            if (ret == 0) {
                // 数据保存成功
                onSaveSuccess();
            } else {
                // 数据保存失败
                onSaveError();
            }
            return;
        }

        // 删除子设备结果
        if (seq == deleteRequestId) {
            if (ret == 0) {//删除成功
                onDeleteSuccess();
            } else {
                onDeleteError(ret);
            }
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();

        if (seq == configRequestId) {
            showLoadError();
            return;
        }

        if (seq == snRequestId) {
            onDeviceListLoaded(false);
            return;
        }

        if (seq == addRequestId) {
            onAddError(-1);
            return;
        }

        if (seq == addressRequestId) {
            onAddressError(-1);
            return;
        }

        if (seq == saveRequestId) {
            onSaveError();
            return;
        }

        if (seq == deleteRequestId) {
            onDeleteError(-1);
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers before loadConfig so the reply cannot be missed. The config is reloaded on
        // every start.
        EventBus.getDefault().register(this);
        loadConfig();
    }

    @Override
    public void onStop() {
        // Unregisters while stopped, so replies arriving then are not handled.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    /*========================系统事件 E N D==================================*/
}
