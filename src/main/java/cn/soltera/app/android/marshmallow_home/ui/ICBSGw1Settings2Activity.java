/*
 * Shows the slots of a gateway device as a list and lets the user add, edit and remove them
 * through MQTT requests. Each remote action stores the sequence number returned by DeviceUpdateApi
 * in its own request field. The two EventBus handlers match incoming replies and timeouts against
 * those fields and send control to the matching success or failure method, and a returned -1 is
 * handled as an immediate failure. Adding a device is a chain: address dialog, address command,
 * config dialog, create command, then the new sn is appended to the session list and the whole
 * list is saved. The session list of device backs the adapter directly, while devices holds the
 * loaded details used for row names, rooms and editing.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.Aicb2spModelDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DelayDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle wiring: onCreate builds the views and adapter, onStart registers for events and
 * reloads, and onStop unregisters.
 */
public class ICBSGw1Settings2Activity extends BaseActivity {

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;
    public RecyclerView recyclerView;
    public Button addButton;
    /**
     * Request fields hold the seq of the last request of each kind, or -1 before any send or after
     * a failed send; an event reaches a branch only when its seq equals one of them.
     */
    public int loadRequest = -1;
    public int addressRequest = -1;
    public int resetRequest = -1;
    public int createRequest = -1;
    public int configSaveRequest = -1;
    public int listSaveRequest = -1;
    public int deleteRequest = -1;

    // 已加载的设备列表
    public List<DeviceBean> devices = new ArrayList<>();

    /**
     * Dialog for model, current, room and name, shared by create (opened with a null device) and
     * edit; onSaveSuccess dismisses it.
     */
    public ConfigDialog configDialog;
    // 待设置的地址
    public int address;

    /**
     * First step of the add flow, showing the chosen address in tv_addr; closed only when the
     * address command succeeds.
     */
    public ConfigDialog addressDialog;

    /**
     * Set by handleSlotAction before either menu action; openEditForSelected, removeSlot and
     * onDeleteSuccess all read it.
     */
    public DeviceBean.A63 selectedSlot;

    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        addButton.setOnClickListener(v -> {
            onAddDevice();
        });
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        addButton = showTitleBarActionText(R.string.add);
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
        setContentView(R.layout.activity_icbsgw1_settings2);
        initData();
        initTitleBarViews();
        bindClickListeners();
        refreshAdapter();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int sn = event.getSeq();
        int code = event.getRet();
        if (sn == loadRequest) {
            if (!MqttResponseParser.parseDevicePage(event, devices).isRangeValid()) {
                onLoadFailed();
                return;
            }
            onLoadSuccess();
        } else if (sn == addressRequest) {
            if (code == 0) {
                onAddressDialogDone();
            } else {
                showResetDelayDialog(event.getRet());
            }
        } else if (event.getSeq() == resetRequest) {
            if (code == 0) {
                onResetSuccess();
            } else {
                onResetFailed();
            }
        } else if (event.getSeq() == createRequest) {
            if (code == 0) {
                addDeviceBySn(event.getDataString("sn"));
            } else {
                onCreateFailed();
            }
        } else if (event.getSeq() == listSaveRequest || event.getSeq() == configSaveRequest) {
            if (code == 0) {
                onSaveSuccess();
            } else {
                onSaveFailed();
            }
        } else if (event.getSeq() == deleteRequest) {
            if (code == 0) {
                onDeleteSuccess();
            } else {
                onDeleteFailed();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent timeoutEvent) {
        if (timeoutEvent.getSeq() == loadRequest) {
            onLoadFailed();
        } else if (timeoutEvent.getSeq() == addressRequest) {
            showResetDelayDialog(-1);
        } else if (timeoutEvent.getSeq() == resetRequest) {
            onResetFailed();
        } else if (timeoutEvent.getSeq() == createRequest) {
            onCreateFailed();
        } else if (timeoutEvent.getSeq() == listSaveRequest || timeoutEvent.getSeq() == configSaveRequest) {
            onSaveFailed();
        } else if (timeoutEvent.getSeq() == deleteRequest) {
            onDeleteFailed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        loadDevices();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // -------------------------加载网关下的设备-------------------------//

    public final void loadDevices() {
        showLoading();
        List<String> snList = new ArrayList<>();
        for (DeviceBean.A63 tunnel : device.getSessions()) {
            snList.add(tunnel.getName());
        }
        loadRequest = DeviceUpdateApi.queryDeviceTypesList(snList);
        if (loadRequest == -1) {
            onLoadFailed();
        }
    }

    /**
     * Blocking error dialog: retry sends the load again, and back closes the activity.
     */
    public final void onLoadFailed() {
        dismissLoading();
        new CommonDialog(this).setMessage(StringResUtil.getMessage(this, R.string.err_get_config_message))
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoadConfig)
                .setOnNegativeListener(this::onLoadCancel)
                .show();
    }

    private void retryLoadConfig() {
        loadDevices();
    }

    /**
     * Closes the activity when the user chooses back after a failed load.
     */
    private boolean onLoadCancel() {
        finish();
        return true;
    }

    /**
     * Refreshing lets the rows pick up names and rooms from the newly loaded devices.
     */
    public final void onLoadSuccess() {
        dismissLoading();
        refreshAdapter();
    }

    //------------------------添加网关下的设备--------------------------//

    public final void onAddDevice() {
        // At 16 or more sessions a tips dialog is shown in place of the add flow.
        if (device.getSessions().size() >= 16) {
            new CommonDialog(this)
                    .setTitle(getString(R.string.tips))
                    .setMessage(R.string.icbsgw1_settings2_limit)
                    .setSingleButton(true)
                    .show();
            return;
        }
        showAddDialog();
    }

    /**
     * The address is prefilled with nextFreeAddress, which gives 0 once every address from 2 to 16
     * is taken.
     */
    public final void showAddDialog() {
        (addressDialog = new ConfigDialog(this, R.layout.dialog_icbsgw1_settings2_config1))
                .setTitle(getString(R.string.icbsgw1_settings2_config1_addr))
                .setConfirmText(R.string.next)
                .setClickViews(R.id.tv_addr)
                .setOnViewClickListener(this::onAddressViewClick)
                .show();
        address = nextFreeAddress();
        addressDialog.setText(R.id.tv_addr, String.valueOf(address));
    }

    /**
     * On confirm the shown address is parsed and sent, and an empty text only shows a toast. The
     * field address, which addDeviceBySn later uses as the slot id, matches this text because the
     * prefill and the edit dialog each set both together.
     */
    private boolean onAddressViewClick(View view) {
        final int id = view.getId();
        if (id == R.id.tv_ok) {
            String addr = addressDialog.getViewText(R.id.tv_addr);
            if (TextUtils.isEmpty(addr)) {
                showLongToast(R.string.icbsgw1_settings2_config1_addr_err);
            } else {
                sendAddressCommand(Integer.parseInt(addr));
            }
        } else if (id == R.id.tv_addr) {
            showAddressDialog((TextView) view);
        }
        return false;
    }

    /**
     * Input is digits only, at most two characters, and limited to the range 2 to 16 with the
     * shown error; confirming updates both the field and the view.
     */
    public final void showAddressDialog(TextView v) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.icbsgw1_settings2_config1_addr))
                .setHint(R.string.icbsgw1_settings2_config1_addr_hint)
                .setMaxLength(2)
                .setNumberInput()
                .setRange(R.string.icbsgw1_settings2_config1_addr_err, 2, 16)
                .setConfirmListener(text -> {
                    address = Integer.parseInt(text);
                    v.setText(text);
                    return true;
                })
                .show();
    }

    /**
     * Sends the address under key "a151" with arguments 3 and 2 to the gateway sn. A -1 result
     * skips the network and goes straight to the reset dialog.
     */
    public final void sendAddressCommand(int address) {
        showLoading();
        addressRequest = DeviceUpdateApi.setDeviceTimedValue(device.getSn(), 3, 2, "a151", address);
        if (addressRequest == -1) {
            showResetDelayDialog(-1);
        }
    }

    /**
     * Reached when the address command fails or times out. The positive button is configured with
     * 5 seconds through setOkSeconds and triggers resetDevice; closing the dialog ends the add
     * flow.
     */
    public final void showResetDelayDialog(int error) {
        dismissLoading();
        new DelayDialog(this)
                .setOkTextRes(R.string.icbsgw1_settings2_config1_reset_format)
                .setOkSeconds(5)
                .setPositiveText(R.string.icbsgw1_settings2_config1_reset)
                .setSingleButton(false)
                .setTitle(getString(R.string.error))
                .setMessage(R.string.icbsgw1_settings2_config1_err)
                .setOnPositiveListener(this::resetDevice)
                .show();
    }

    /**
     * Sends value 1 under key "a150" with arguments 10 and 1. The result only produces a toast and
     * does not resume the add flow.
     */
    public final void resetDevice() {
        showLoading();
        resetRequest = DeviceUpdateApi.setDeviceTimedValue(device.getSn(), 10, 1, "a150", 1);
        if (resetRequest == -1) {
            onResetFailed();
        }
    }

    public final void onResetSuccess() {
        dismissLoading();
        showLongToast(R.string.icbsgw1_settings2_config1_reset1_success);
    }

    public final void onResetFailed() {
        dismissLoading();
        showLongToast(R.string.icbsgw1_settings2_config1_reset1_err);
    }

    /**
     * The address was accepted, so the address dialog closes and a blank config dialog opens; the
     * null argument selects the create path on save.
     */
    public final void onAddressDialogDone() {
        dismissLoading();
        addressDialog.dismiss();
        showConfigDialog(null);
    }

    /**
     * The parameter shadows the field device. When it is non-null, each view gets both a value,
     * read back on save, and a display text; the room shows its name while its value is the room
     * id, and the current is formatted with 0 decimals.
     */
    public final void showConfigDialog(DeviceBean device) {
        (configDialog = new ConfigDialog(this, R.layout.dialog_icbsgw1_settings2_config2))
                .setTitle(getString(R.string.icbsgw1_settings2_config2_title))
                .setConfirmText(R.string.save)
                .setClickViews(R.id.tv_name, R.id.tv_model, R.id.tv_room, R.id.tv_current)
                .setOnViewClickListener(v -> onConfigViewClick(device, v))
                .show();
        // 填充数据
        if (device != null) {
            configDialog.setValue(R.id.tv_model, device.getModel());
            configDialog.setText(R.id.tv_model, device.getModel());
            configDialog.setValue(R.id.tv_name, device.getName());
            configDialog.setText(R.id.tv_name, device.getName());
            configDialog.setValue(R.id.tv_room, device.getRoom());
            configDialog.setText(R.id.tv_room, placeSettings.getRoomName(device.getRoom()));
            configDialog.setValue(R.id.tv_current, device.getMetric129());
            configDialog.setText(R.id.tv_current, getString(R.string.icbsgw1_settings2_config2_current_format, TimeFormatter.formatNumber(device.getMetric129(), 0)));
        }
    }

    /**
     * Checks the displayed texts in the order model, current, room, name, and the first empty one
     * shows its toast and stops the save. The stored values are then cast to String, Float,
     * Integer and String, and a null device means create, otherwise save.
     */
    private boolean onConfigViewClick(DeviceBean device, View view) {
        final int id = view.getId();
        if (id == R.id.tv_ok) {
            if (TextUtils.isEmpty(configDialog.getViewText(R.id.tv_model))) {
                showLongToast(R.string.icbsgw1_settings2_config2_model_err);
                return false;
            }
            if (TextUtils.isEmpty(configDialog.getViewText(R.id.tv_current))) {
                showLongToast(R.string.icbsgw1_settings2_config2_current_err);
                return false;
            }
            if (TextUtils.isEmpty(configDialog.getViewText(R.id.tv_room))) {
                showLongToast(R.string.icbsgw1_settings2_config2_room_err);
                return false;
            }
            if (TextUtils.isEmpty(configDialog.getViewText(R.id.tv_name))) {
                showLongToast(R.string.icbsgw1_settings2_config2_name_err);
                return false;
            }
            if (device == null) {
                createDevice((String) configDialog.getValue(R.id.tv_model),
                        (Float) configDialog.getValue(R.id.tv_current),
                        (Integer) configDialog.getValue(R.id.tv_room),
                        (String) configDialog.getValue(R.id.tv_name));
            } else {
                saveDeviceSettings(device,
                        (String) configDialog.getValue(R.id.tv_model),
                        (Float) configDialog.getValue(R.id.tv_current),
                        (Integer) configDialog.getValue(R.id.tv_room),
                        (String) configDialog.getValue(R.id.tv_name));
            }
        } else if (id == R.id.tv_name) {
            showNameDialog((TextView) view);
        } else if (id == R.id.tv_room) {
            showRoomDialog((TextView) view);
        } else if (id == R.id.tv_current) {
            showCurrentDialog((TextView) view);
        } else if (id == R.id.tv_model) {
            showModelDialog((TextView) view);
        }
        return false;
    }

    /**
     * Here device is the field (the gateway). The reply's "sn" is routed to addDeviceBySn.
     */
    public final void createDevice(String model, float current, int roomId, String name) {
        showLoading();
        createRequest = DeviceUpdateApi.addLightDevice(device.getGw(), this.device.getSn(), name, roomId, model, current);
        if (createRequest == -1) {
            onCreateFailed();
        }
    }

    public final void onCreateFailed() {
        dismissLoading();
        showLongToast(R.string.icbsgw1_settings2_config2_create_err);
    }

    /**
     * Appends a session built from the field address and the new sn, then saves the whole list;
     * that save's success dismisses configDialog and reloads.
     */
    public final void addDeviceBySn(String sn) {
        dismissLoading();
        device.getSessions().add(new DeviceBean.A63(address, sn));
        saveSlots();
    }

    public final void showModelDialog(TextView v) {
        new Aicb2spModelDialog(this)
                .setModelListener(modelChoiceText -> bindModelText(v, modelChoiceText))
                .show();
    }

    /**
     * The model text is stored both as the tag and as the shown text.
     */
    public static void bindModelText(TextView v, String modelChoiceText) {
        v.setTag(modelChoiceText);
        v.setText(modelChoiceText);
    }

    /**
     * Offers a fixed set of current values from 6 to 100. Each item keeps the float as data and a
     * label from the current format string, so 16 becomes the format filled with "16".
     */
    public final void showCurrentDialog(TextView v) {
        List<ChoiceItem> list = new ArrayList<>();
        float[] current = {6, 10, 16, 20, 25, 32, 40, 50, 63, 80, 100};
        for (float value : current) {
            list.add(new ChoiceItem(value, getString(R.string.icbsgw1_settings2_config2_current_format, TimeFormatter.formatNumber(value, 0))));
        }
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.icbsgw1_settings2_config2_current))
                .setItems(list)
                .setSelectListener(choice -> bindChoiceText(v, choice))
                .show();
    }

    /**
     * The tag receives the item's data (the float current) and the view its label.
     */
    public static void bindChoiceText(TextView v, ChoiceItem choice) {
        v.setTag(choice.getData());
        v.setText(choice.getText());
    }

    public final void showRoomDialog(TextView v) {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setListener(room -> bindRoomText(v, room))
                .show();
    }

    /**
     * The tag holds the room id and the view shows the room name.
     */
    public static void bindRoomText(TextView v, RoomBean room) {
        v.setTag(room.getId());
        v.setText(room.getName());
    }

    /**
     * Prefilled with the current text, limited to 32 characters, and an empty name is rejected
     * with the name error.
     */
    public final void showNameDialog(TextView v) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.icbsgw1_settings2_config2_name))
                .setMaxLength(32)
                .setText((String) v.getText())
                .setEmptyError(R.string.icbsgw1_settings2_config2_name_err)
                .setConfirmListener(text -> bindNameText(v, text))
                .show();
    }

    /**
     * Returns true, the same value the confirm listener in showAddressDialog returns.
     */
    public static boolean bindNameText(TextView v, String text) {
        v.setTag(text);
        v.setText(text);
        return true;
    }

    // 在 2~16 中找出第一个未被占用的地址，没有则返回 0
    public final int nextFreeAddress() {
        boolean found;
        for (int seq = 2; seq <= 16; seq++) {
            found = false;
            for (DeviceBean.A63 tunnel : device.getSessions()) {
                if (tunnel.getId() == seq) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return seq;
            }
        }
        return 0;
    }

    /**
     * Builds the full config of the edited device: the four edited fields plus every other
     * attribute copied from the device bean, with metric values passed through round3. A
     * JSONException is only printed, and the request is still sent with whatever was put so far.
     * The request goes to the edited device's own sn, not the gateway's.
     */
    public final void saveDeviceSettings(DeviceBean device, String model, float current, int roomId, String name) {
        showLoading();
        JSONObject json = new JSONObject();
        try {
            json.put("room", roomId);
            json.put("name", name);
            json.put("a4", model);
            json.put("a129", TimeFormatter.round3(current));
            json.put("a186", device.getValue186());
            json.put("a187", TimeFormatter.round3(device.getMetric187()));
            json.put("a188", TimeFormatter.round3(device.getMetric188()));

            json.put("a190", device.getValue190());
            json.put("a191", device.getValue191());
            // 电流变化时按比例更新上限
            if (current != device.getMetric129()) {
                device.setMetric192(current * 1.1f);
                device.setMetric193(current * 1.2f);
            }
            json.put("a192", TimeFormatter.round3(device.getMetric192()));
            json.put("a193", TimeFormatter.round3(device.getMetric193()));
            json.put("a194", TimeFormatter.round3(device.getMetric194()));

            json.put("a196", device.getValue196());
            json.put("a197", device.getValue197());
            json.put("a185", device.getValue185());

            json.put("a198", device.getValue198());
            json.put("a199", TimeFormatter.round3(device.getMetric199()));
            json.put("a200", TimeFormatter.round3(device.getMetric200()));
            json.put("a201", TimeFormatter.round3(device.getMetric201()));

            json.put("a202", TimeFormatter.round3(device.getMetric202()));
            json.put("a203", TimeFormatter.round3(device.getMetric203()));
            json.put("a204", TimeFormatter.round3(device.getMetric204()));

            json.put("a205", device.getValue205());
            json.put("a206", device.getValue206());

            json.put("a208", TimeFormatter.round3(device.getMetric208()));
            json.put("a209", TimeFormatter.round3(device.getMetric209()));
            json.put("a210", TimeFormatter.round3(device.getMetric210()));

            json.put("a212", device.getValue212());
            json.put("a213", device.getValue213());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        configSaveRequest = DeviceUpdateApi.setDeviceConfig(device.getSn(), json);
        if (configSaveRequest == -1) {
            onSaveFailed();
        }
    }

    /**
     * Sends the gateway's room, profile type and its whole session list, so the list is always
     * saved in one piece.
     */
    public final void saveSlots() {
        showLoading();
        listSaveRequest = DeviceUpdateApi.setDeviceRoomWithAttrs(device.getSn(), device.getRoom(), device.getProfileType(), device.getSessions());
        if (listSaveRequest == -1) {
            onSaveFailed();
        }
    }

    public final void onSaveFailed() {
        dismissLoading();
        showShortToast(R.string.err_save);
    }

    /**
     * Reloading updates devices, so the rows and later edits show the saved values.
     */
    public final void onSaveSuccess() {
        dismissLoading();
        configDialog.dismiss();
        showShortToast(R.string.save_success);
        loadDevices();
    }

    /**
     * The first call creates the adapter directly over device.getSessions(), so later additions
     * and removals on that list appear after notifyDataSetChanged. An empty list shows the no-data
     * layout.
     */
    public final void refreshAdapter() {
        DeviceItemAdapter adapter = (DeviceItemAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new DeviceItemAdapter(R.layout.item_icbsgw1_settings2, device.getSessions());
            adapter.setOnItemClickListener(this::onSlotItemClick);
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void onSlotItemClick(BaseQuickAdapter adapter, View view, int position) {
        showSlotMenu((DeviceBean.A63) adapter.getItem(position));
    }

    /**
     * Offers two actions: "modify" at position 0 and "delete" at position 1.
     */
    public final void showSlotMenu(DeviceBean.A63 session) {
        List<ChoiceItem> list = new ArrayList<>();
        list.add(new ChoiceItem(getString(R.string.modify), 0));
        list.add(new ChoiceItem(getString(R.string.del), 1));
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.select))
                .setItems(list)
                .setSelectListener(choice -> handleSlotAction(session, choice))
                .setMode(1)
                .show();
    }

    /**
     * selectedSlot must be set first because both actions read it, not their argument.
     */
    private void handleSlotAction(DeviceBean.A63 slot, ChoiceItem choice) {
        this.selectedSlot = slot;
        if (choice.getPos() == 1) {
            removeSlot();
        } else if (choice.getPos() == 0) {
            openEditForSelected();
        }
    }

    /**
     * Editing needs the loaded details. A slot whose sn is not in devices, for example before a
     * load has succeeded, only shows an error toast.
     */
    public final void openEditForSelected() {
        DeviceBean device = DeviceBean.findBySn(devices, selectedSlot.getName());
        if (device == null) {
            showLongToast(R.string.icbsgw1_settings2_config2_dev_err);
            return;
        }
        showConfigDialog(device);
    }

    /**
     * Scans from the end and removes only the last session whose name matches, then saves the
     * list. The removal happens before the reply, so a failed delete leaves the local list without
     * that slot until the next load.
     */
    public final void removeSlot() {
        showLoading();
        for (int i = device.getSessions().size() - 1; i >= 0; i--) {
            DeviceBean.A63 tunnel = device.getSessions().get(i);
            if (tunnel.getName().equals(this.selectedSlot.getName())) {
                device.getSessions().remove(i);
                break;
            }
        }
        deleteRequest = DeviceUpdateApi.setDeviceRoomWithAttrs(device.getSn(), device.getRoom(), device.getProfileType(), device.getSessions());
        if (deleteRequest == -1) {
            onDeleteFailed();
        }
    }

    public final void onDeleteFailed() {
        dismissLoading();
        showShortToast(R.string.err_del_device);
    }

    /**
     * Queries the removed slot's sn again before refreshing the list; the returned seq is not
     * stored, so no handler here reacts to its reply.
     */
    public final void onDeleteSuccess() {
        dismissLoading();
        showShortToast(R.string.ctrl_success);
        DeviceUpdateApi.queryDeviceBySn(selectedSlot.getName());
        refreshAdapter();
    }


    /**
     * Renders one session per row, reading names and rooms from the enclosing activity's devices
     * and placeSettings.
     */
    public class DeviceItemAdapter extends BaseQuickAdapter<DeviceBean.A63, BaseViewHolder> {

        public DeviceItemAdapter(int layoutResId, List<DeviceBean.A63> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceBean.A63 item) {
            helper.setText(R.id.tv_seq, String.valueOf(item.getId()));
            String name = getString(R.string.icbsgw1_settings2_invalid);
            String sn = item.getName();
            String room = "";
            if (sn == null) {
                helper.setGone(R.id.tv_room, true);
                helper.setGone(R.id.tv_sn, true);
            } else {
                helper.setGone(R.id.tv_sn, false);
                helper.setText(R.id.tv_sn, getString(R.string.icbsgw1_settings2_sn, sn));
                DeviceBean device = DeviceBean.findBySn(devices, sn);
                if (device != null) {
                    name = DeviceBean.getShownName(device);
                    room = placeSettings.getRoomName(device.getRoom());
                }
                helper.setGone(R.id.tv_room, device == null);
            }
            helper.setText(R.id.tv_name, name);
            helper.setText(R.id.tv_room, room);
            // The bottom divider is hidden on the last row only.
            helper.setGone(R.id.view_bottom, getItemPosition(item) == (getItemCount() - 1));
        }
    }
}
