/*
 * Lets the user edit a multi-key switch device: its room, its model, and one action per key, then
 * sends the result to the server. onStart subscribes to the event bus and, until a load has fully
 * succeeded, requests the device info. The parsed reply replaces device, then a scene list is
 * requested, and only after that reply does refreshView draw the keys. Each request stores the
 * sequence number it returned, and replies and timeouts are routed by matching that number. The
 * key dialog and its sub-dialogs all edit the shared scratch object editingAction, which is copied
 * back into the device's item array only on OK.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupDialog;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests and their replies meet only through the seq fields below, so a reply whose seq matches
 * none of them is ignored.
 */
public class EbelongSettingsActivity extends BaseActivity {
    /**
     * Devices from the "devices" intent extra, used by the device pickers and for name and room
     * lookups of items that reference a device by sn.
     */
    public List<DeviceBean> devices;
    /**
     * Room, light-subgroup and curtain-subgroup lookups; every room name and group name shown on
     * screen comes from here.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Starts from the "device" intent extra and is replaced by the parsed config reply;
     * refreshView and the key dialog then edit its items array in place.
     */
    public DeviceBean device;
    /**
     * -1 means either no request yet or that the send failed; every incoming event's seq is
     * compared with this to find the config reply.
     */
    public int getConfigSeq = -1;

    /**
     * Set by refreshView from modelLayouts for the current model; it bounds both the keys drawn
     * and the items that submitConfig sends.
     */
    public int keyCount = 0;
    /**
     * Seq of the last save request, matched against replies and timeouts to report the save
     * result.
     */
    public int saveSeq = -1;
    /**
     * Seq of the last scene-list request.
     */
    public int sceneRequestSeq = -1;
    /**
     * Becomes true only when the scene list loads, so a failed load (config or scenes) makes the
     * next onStart fetch everything again.
     */
    private boolean configLoaded = false;
    /**
     * Filled by MqttResponseParser.loadSceneList and shared with the scene dialog and the name and
     * room lookups for scene actions.
     */
    public final List<SceneBean> scenes = new ArrayList<>();

    /**
     * The picker is opened in single-select, non-optional mode, so the first entry is the chosen
     * device; only its sn is stored in the action being edited.
     */
    private void onDeviceSelected(List<DeviceBean> devices) {
        DeviceBean dev = devices.get(0);
        editingAction.sn = dev.getSn();
        refreshKeyDialog();
    }

    /**
     * Stores only the scene id; the key dialog then shows that scene's name.
     */
    private void onSceneChosen(SceneBean scene) {
        editingAction.id = scene.getId();
        refreshKeyDialog();
    }

    /**
     * prepareSubmit is captured by the room dialog's callback: true sets the device's own room and
     * redraws the main screen, false sets r on the key being edited.
     */
    private void onRoomChosen(boolean prepareSubmit, RoomBean room) {
        if (prepareSubmit) {
            device.setRoom(room.getId());
            refreshView();
        } else {
            editingAction.r = room.getId();
            refreshKeyDialog();
        }
    }

    /**
     * 所有‘选择灯组’按钮的监听
     */
    private void onLightGroupChosen(SubgroupBean subgroup) {
        // Light and curtain groups both write the same g field, so the action code decides which
        // group list g is looked up in.
        editingAction.g = subgroup.getId();
        refreshKeyDialog();
    }

    /**
     * 所有‘选择窗帘组’按钮的监听
     */
    private void onCurtainGroupChosen(SubgroupBean subgroup) {
        editingAction.g = subgroup.getId();
        refreshKeyDialog();
    }

    /**
     * Used as the back button of the load-error dialog; any unsaved edits are dropped with the
     * activity.
     */
    private boolean onExitRequested() {
        finish();
        return true;
    }

    /**
     * Retry from the load-error dialog restarts the full chain, device info first and then scenes.
     */
    private void retryLoadConfig() {
        loadConfig();
    }

    /**
     * Maps the tapped row of the model dialog to a model string; an unknown id leaves the model
     * unchanged. refreshView then inflates that model's key layout and sets keyCount, e.g. EP1K4
     * gives 4 keys.
     */
    private boolean onModelChosen(View v) {
        final int id = v.getId();
        String model;
        if (id == R.id.layout_ea1k1) {
            model = "EA1K1";
        } else if (id == R.id.layout_ea1k2) {
            model = "EA1K2";
        } else if (id == R.id.layout_ea1k3) {
            model = "EA1K3";
        } else if (id == R.id.layout_ep1k4) {
            model = "EP1K4";
        } else if (id == R.id.layout_em1k3) {
            model = "EM1K3";
        } else {
            return true;
        }
        device.setModel(model);
        this.refreshView();
        return true;
    }

    /**
     * 所有按钮配置对话框的点击监听
     */
    private boolean onKeyDialogClick(int position, View v) {
        // OK copies editingAction into the item at position only when it is valid; an OK on an
        // invalid action matches none of the ids below and returns false.
        final int id = v.getId();
        if (id == R.id.tv_ok) {
            if (editingAction.isValid()) {
                device.getItems()[position].copyFrom(editingAction);
                this.refreshView();
                return true;
            }
        }
        // The numbers passed to showDeviceDialog are the device kinds given to
        // DeviceBean.filterByDevType: 1 for the light row, 3 for the curtain row.
        if (id == R.id.tv_action) {
            showActionDialog(position);
        } else if (id == R.id.tv_light) {
            showDeviceDialog(1);
        } else if (id == R.id.tv_lights) {
            showLightGroupDialog();
        } else if (id == R.id.tv_curtain) {
            showDeviceDialog(3);
        } else if (id == R.id.tv_curtains) {
            showCurtainGroupDialog();
        } else if (id == R.id.tv_scene) {
            showSceneDialog();
        } else if (id == R.id.tv_room) {
            showRoomDialog(false);
        }
        return false;
    }

    /**
     * Builds the action list for key position; models EP1K4 and EM1K3 get 8 extra codes (535 to
     * 538 and 565 to 568), so they see 22 entries while the other models see 14. The title shows
     * position + 1, so index 0 appears as key 1.
     */
    public final void showActionDialog(final int position) {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0,
                this.getString(R.string.EBELONG_a_0)));
        items.add(new ChoiceItem(400,
                this.getString(R.string.EBELONG_a_400)));
        items.add(new ChoiceItem(530,
                this.getString(R.string.EBELONG_a_530)));
        items.add(new ChoiceItem(531,
                this.getString(R.string.EBELONG_a_531)));
        items.add(new ChoiceItem(532,
                this.getString(R.string.EBELONG_a_532)));
        if (device.getModel().equals("EP1K4") || device.getModel().equals("EM1K3")) {
            items.add(new ChoiceItem(535,
                    this.getString(R.string.EBELONG_a_535)));
            items.add(new ChoiceItem(536,
                    this.getString(R.string.EBELONG_a_536)));
            items.add(new ChoiceItem(537,
                    this.getString(R.string.EBELONG_a_537)));
            items.add(new ChoiceItem(538,
                    this.getString(R.string.EBELONG_a_538)));
        }
        items.add(new ChoiceItem(560,
                this.getString(R.string.EBELONG_a_560)));
        items.add(new ChoiceItem(561,
                this.getString(R.string.EBELONG_a_561)));
        items.add(new ChoiceItem(562,
                this.getString(R.string.EBELONG_a_562)));
        if (device.getModel().equals("EP1K4") || device.getModel().equals("EM1K3")) {
            items.add(new ChoiceItem(565,
                    this.getString(R.string.EBELONG_a_565)));
            items.add(new ChoiceItem(566,
                    this.getString(R.string.EBELONG_a_566)));
            items.add(new ChoiceItem(567,
                    this.getString(R.string.EBELONG_a_567)));
            items.add(new ChoiceItem(568,
                    this.getString(R.string.EBELONG_a_568)));
        }
        items.add(new ChoiceItem(630,
                this.getString(R.string.EBELONG_a_630)));
        items.add(new ChoiceItem(631,
                this.getString(R.string.EBELONG_a_631)));
        items.add(new ChoiceItem(632,
                this.getString(R.string.EBELONG_a_632)));
        items.add(new ChoiceItem(660,
                this.getString(R.string.EBELONG_a_660)));
        items.add(new ChoiceItem(661,
                this.getString(R.string.EBELONG_a_661)));
        items.add(new ChoiceItem(662,
                this.getString(R.string.EBELONG_a_662)));
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.EBELONG_key_title, position + 1))
                .setItems(items)
                .setSelectListener(this::onActionSelected)
                .show();
    }

    /**
     * Only a changes; sn, g, r and id keep their old values, and refreshKeyDialog decides which of
     * them are shown for the new code.
     */
    private void onActionSelected(ChoiceItem item) {
        editingAction.a = (int) item.getData();
        this.refreshKeyDialog();
    }


    /**
     * Offers only devices of the given kind; the choice goes to onDeviceSelected.
     */
    public final void showDeviceDialog(int deviceKind) {
        new DeviceChoiceDialog(this)
                .setPlaceSettings(placeSettings)
                .setDevices(DeviceBean.filterByDevType(devices, deviceKind))
                .setFilterKind(deviceKind)
                .setOptional(false)
                .setSingleSelect(true)
                .setSelectListener(this::onDeviceSelected)
                .show();
    }

    /**
     * Preselects the group that g currently names in the light subgroup list.
     */
    public final void showLightGroupDialog() {
        new SubgroupDialog(this)
                .setSubgroups(placeSettings.getLightsSubgroupsAll(true))
                .setSelected(placeSettings.findLightsSubgroup(editingAction.g))
                .setListener((this::onLightGroupChosen))

                .show();
    }

    /**
     * 此对话框用于配置窗帘组
     */
    public final void showCurtainGroupDialog() {
        // Same as the light group dialog, but looks g up in the curtain subgroups.
        new SubgroupDialog(this)
                .setSubgroups(placeSettings.getCurtainsSubgroupsAll(true))
                .setSelected(placeSettings.findCurtainsSubgroup(editingAction.g))
                .setListener(this::onCurtainGroupChosen)
                .show();
    }

    /**
     * Uses the scenes list loaded after the device info; if that load failed, the list holds
     * whatever loadSceneList left in it.
     */
    public final void showSceneDialog() {
        new SceneDialog(this)
                .setPlaceSettings(placeSettings)
                .setScenes(scenes)
                .setSceneListener(this::onSceneChosen)
                .show();
    }

    /**
     * The flag chooses which room is preselected (the device's room or the edited action's r), and
     * its negation is passed to getRoomsAll.
     */
    public final void showRoomDialog(boolean prepareSubmit) {
        RoomBean selectedRoom = prepareSubmit ?
                placeSettings.findRoom(device.getRoom()) :
                placeSettings.findRoom(editingAction.r);
        new RoomDialog(this)
                .setRooms(placeSettings.getRoomsAll(!prepareSubmit))
                .setSelectedRoom(selectedRoom)
                .setListener(room -> onRoomChosen(prepareSubmit, room))
                .show();
    }

    /**
     * 提交ebelong配置到服务器，并显示修改结果。
     */
    public final void submitConfig() {
        // Sends room, the model as "a4", and the first keyCount items as "a81". Because
        // refreshView only grows the items array, switching from EM1K3 (6 keys) to EA1K3 (3 keys)
        // leaves 6 items, and this bound sends only the first 3.
        JSONObject jo = new JSONObject();
        JSONArray a81 = new JSONArray();
        for (int i = 0; i < keyCount && i < device.getItems().length; i++) {
            JSONObject a81i = device.getItems()[i].toJson();
            a81.put(a81i);
        }
        try {
            jo.put("room", device.getRoom());
            jo.put("a4", device.getModel());
            jo.put("a81", a81);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Loading is shown before the send; a -1 seq means the send failed, and
        // onSaveResult(false) is called at once to dismiss the loading and report the failure.
        showLoading();
        saveSeq = DeviceUpdateApi.setDeviceConfig(device.getSn(), jo);
        if (saveSeq == -1) {
            onSaveResult(false);
        }
    }

    /**
     * A -1 seq means the query could not be sent, so the error dialog is shown immediately instead
     * of waiting for a reply or a timeout.
     */
    public final void loadConfig() {
        showLoading();
        getConfigSeq = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (getConfigSeq == -1)
            showLoadErrorDialog();
    }

    /**
     * Reached when the send fails, the reply cannot be parsed, or the request times out; retry
     * calls loadConfig again and back finishes the activity.
     */
    public final void showLoadErrorDialog() {
         /*
        显示加载配置失败对话框
         */
        this.dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setMessage(this.getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoadConfig)
                .setOnNegativeListener(this::onExitRequested)
                .show();
    }

    /**
     * The loading started by loadConfig stays up through the scene request, because scene names
     * and rooms are needed to describe the keys.
     */
    public final void onDeviceLoaded() {
        loadScenes();
    }

    /**
     * @return 由协议的A81合成描述
     */
    public final String describeAction(final DeviceBean.A81 a81i) {
        // Builds "target" plus "/verb" for one key. For example, a=531 with the sn of a device
        // shown as Lamp gives TimeFormatter.pad("Lamp", 12) followed by "/" and the open string.
        // Codes 0, 400, 532 and 562 get no verb.
        int ka = a81i.a;
        String keyStr;
        switch (ka) {
            case 530:
            case 560:
            case 632:
            case 662:
                keyStr = this.getString(R.string.close);
                break;
            case 630:
            case 660:
                keyStr = this.getString(R.string.stop);
                break;
            case 531:
            case 561:
            case 631:
            case 661:
                keyStr = this.getString(R.string.open);
                break;
            case 535:
            case 565:
                keyStr = this.getString(R.string.light_level_up);
                break;
            case 536:
            case 566:
                keyStr = this.getString(R.string.light_level_down);
                break;
            case 537:
            case 567:
                keyStr = this.getString(R.string.kelvin_up);
                break;
            case 538:
            case 568:
                keyStr = this.getString(R.string.kelvin_down);
                break;
            default:
                keyStr = "";
                break;
        }
        // The slash is added only when there is a verb, so codes without one show just the padded
        // target.
        if (!TextUtils.isEmpty(keyStr)) {
            keyStr = "/" + keyStr;
        }

        String deviceStr;
        // How the target is found depends on the code range: device codes use sn, light-group and
        // curtain-group codes use g in their own subgroup list, and 400 uses the scene id.
        if (a81i.a == 0) {
            deviceStr = this.getString(R.string.disable);
        } else if (a81i.a == 530 || a81i.a == 531 || a81i.a == 532
                || a81i.a == 535 || a81i.a == 536 || a81i.a == 537 || a81i.a == 538 || a81i.a == 630 || a81i.a == 631 || a81i.a == 632) {
            deviceStr = DeviceBean.findShownName(devices, a81i.sn);
        } else if (a81i.a == 560 || a81i.a == 561 || a81i.a == 562
                || a81i.a == 565 || a81i.a == 566 || a81i.a == 567 || a81i.a == 568) {
            deviceStr = placeSettings.getLightsSubgroupName(a81i.g);
        } else if (a81i.a == 660 || a81i.a == 661 || a81i.a == 662) {
            deviceStr = placeSettings.getCurtainsSubgroupName(a81i.g);
            //          窗帘组的名称
        } else if (a81i.a == 400) {
            deviceStr = SceneBean.getNameById(scenes, a81i.id);
        } else {
            // An unknown code is shown as its digits, so an unexpected value still shows up on the
            // key.
            deviceStr = "" + a81i.a;
        }
        deviceStr = TimeFormatter.pad(deviceStr, 12);
        return deviceStr + keyStr;
    }

    /**
     * Returns the room line for a key: for a scene, the scene's room; for a single device, that
     * device's room; for group codes, r. Code 0, unknown codes, and a scene or device that is not
     * found all give an empty string.
     */
    public final String describeTarget(final DeviceBean.A81 a81i) {
        String posStr = "";
        if (a81i.a == 400) {
            final SceneBean scene = SceneBean.findById(scenes, a81i.id);
            if (scene != null)
                posStr = placeSettings.getRoomName(scene.getRoom());
        } else if (a81i.a == 530 || a81i.a == 531 || a81i.a == 532
                || a81i.a == 535 || a81i.a == 536 || a81i.a == 537 || a81i.a == 538 || a81i.a == 630 || a81i.a == 631 || a81i.a == 632) {
            final DeviceBean device = DeviceBean.findBySn(devices, a81i.sn);
            if (device != null)
                posStr = placeSettings.getRoomName(device.getRoom());
        } else if (a81i.a == 560 || a81i.a == 561 || a81i.a == 562
                || a81i.a == 565 || a81i.a == 566 || a81i.a == 567 || a81i.a == 568) {
            posStr = placeSettings.getRoomName(a81i.r);
        } else if (a81i.a == 660 || a81i.a == 661 || a81i.a == 662) {
            posStr = placeSettings.getRoomName(a81i.r);
        }
        return posStr;
    }

    /**
     * Called only after the device info has loaded, with loading still showing.
     */
    public final void loadScenes() {
        sceneRequestSeq = DeviceUpdateApi.queryAutomations();
        if (sceneRequestSeq == -1)
            onSceneLoadFailed();
    }

    /**
     * configLoaded stays false, so the next onStart reloads everything; the view is still drawn,
     * and scene actions then describe whatever scenes holds.
     */
    public final void onSceneLoadFailed() {
        this.dismissLoading();
        this.showLongToast(StringResUtil.getMessage(this, R.string.err_get_scene));
        this.refreshView();
    }

    /**
     * The only place configLoaded is set, which marks the whole load chain as done.
     */
    public final void onSceneLoaded() {
        configLoaded = true;
        dismissLoading();
        this.refreshView();
    }

    /**
     * Reached from the save reply (success means ret == 0), a save timeout, or a failed send.
     */
    public final void onSaveResult(boolean success) {
        this.dismissLoading();
        if (success) {
            this.showLongToast(R.string.save_success);
        } else {
            this.showLongToast(R.string.err_save);
        }
    }

    // UI组件

    public TextView roomText, modelText;
    /**
     * Sized to MAX_BTN_COUNT in initData and refilled by bindKeyViews after each layout change;
     * slots whose ids are absent from the current layout hold null.
     */
    public Button[] keyButtons;
    public TextView[] keyNameViews, keyPositionViews, keyStateViews;
    /**
     * Model to {key count, layout resource}; refreshView treats any model that is not a key here
     * as an error.
     */
    public HashMap<String, int[]> modelLayouts = new HashMap<>();

    // EBELONG专用UI组件

    public ConfigDialog keyConfigDialog;
    /**
     * Enabled by refreshView only when a room is set and every shown key is valid.
     */
    public Button saveButton;

    //临时变量

    public final DeviceBean.A81 editingAction = new DeviceBean.A81();


    /**
     * Must run after each inflate, because refreshView removes the old key views. Lookups go
     * through the whole activity, so for EA1K1 only index 0 is non-null; refreshView touches only
     * indices below keyCount.
     */
    public final void bindKeyViews() {
        keyButtons[0] = findViewById(R.id.btn1);
        keyButtons[1] = findViewById(R.id.btn2);
        keyButtons[2] = findViewById(R.id.btn3);
        keyButtons[3] = findViewById(R.id.btn4);
        keyButtons[4] = findViewById(R.id.btn5);
        keyButtons[5] = findViewById(R.id.btn6);

        keyNameViews[0] = findViewById(R.id.tv_btn1);
        keyNameViews[1] = findViewById(R.id.tv_btn2);
        keyNameViews[2] = findViewById(R.id.tv_btn3);
        keyNameViews[3] = findViewById(R.id.tv_btn4);
        keyNameViews[4] = findViewById(R.id.tv_btn5);
        keyNameViews[5] = findViewById(R.id.tv_btn6);

        keyPositionViews[0] = findViewById(R.id.tv_btn1_position);
        keyPositionViews[1] = findViewById(R.id.tv_btn2_position);
        keyPositionViews[2] = findViewById(R.id.tv_btn3_position);
        keyPositionViews[3] = findViewById(R.id.tv_btn4_position);
        keyPositionViews[4] = findViewById(R.id.tv_btn5_position);
        keyPositionViews[5] = findViewById(R.id.tv_btn6_position);

        keyStateViews[0] = findViewById(R.id.tv_btn1_state);
        keyStateViews[1] = findViewById(R.id.tv_btn2_state);
        keyStateViews[2] = findViewById(R.id.tv_btn3_state);
        keyStateViews[3] = findViewById(R.id.tv_btn4_state);
        keyStateViews[4] = findViewById(R.id.tv_btn5_state);
        keyStateViews[5] = findViewById(R.id.tv_btn6_state);

        final int[] btnIds = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,};
        for (int btnId : btnIds) {
            View btn = findViewById(btnId);
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }
    }

    /**
     * The main screen's tv_room opens the room dialog for the device itself; the key dialog's
     * tv_room clicks go through onKeyDialogClick instead.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog(true);
        } else if (id == R.id.tv_model) {
            showModelDialog();
        } else if (id == R.id.btn1) {
            showKeyDialog(0);
        } else if (id == R.id.btn2) {
            showKeyDialog(1);
        } else if (id == R.id.btn3) {
            showKeyDialog(2);
        } else if (id == R.id.btn4) {
            showKeyDialog(3);
        } else if (id == R.id.btn5) {
            showKeyDialog(4);
        } else if (id == R.id.btn6) {
            showKeyDialog(5);
        } else if (id == R.id.btn_submit) {
            submitConfig();
        }
    }

    /**
     * initData must run before initTitleBarViews, because the title reads the device parsed from
     * the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebelong_settings);
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * Routes each reply by seq, on the main thread. A config reply replaces device entirely and
     * moves on to scenes; ret is checked only for saves; seqs that match nothing are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int err = event.getRet();
        if (seq == getConfigSeq) {
            DeviceBean device1 = MqttResponseParser.parseDevice(event);
            if (device1 != null) {
                device = device1;
                onDeviceLoaded();
            } else {
                showLoadErrorDialog();
            }
        } else if (seq == saveSeq) {
            onSaveResult(err == 0);
        } else if (seq == sceneRequestSeq) {
            // The scene list is filled by the parser, and its return value picks the success or
            // failure path.
            if (MqttResponseParser.loadSceneList(event, scenes)) {
                onSceneLoaded();
            } else {
                onSceneLoadFailed();
            }
        }
    }

    /**
     * Timeouts take the same failure paths as a failed send for each of the three requests.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        final int seq = event.getSeq();
        if (seq == getConfigSeq) {
            showLoadErrorDialog();
        } else if (seq == saveSeq) {
            onSaveResult(false);
        } else if (seq == sceneRequestSeq) {
            onSceneLoadFailed();
        }
    }

    /**
     * Registration comes before loadConfig so the reply cannot arrive unsubscribed. The
     * configLoaded guard keeps a return from the background from refetching the device and
     * overwriting unsaved edits.
     */
    @Override
    public void onStart() {
        super.onStart();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        if (!configLoaded) {
            loadConfig();
        }
    }

    /**
     * Events are not delivered while stopped; if the load had not finished, onStart requests it
     * again.
     */
    @Override
    public void onStop() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The intent extras are JSON strings parsed by the bean classes. The key view arrays always
     * get MAX_BTN_COUNT slots, matching the largest key count in modelLayouts (6, for EM1K3).
     */
    @Override
    public void initData() {
        super.initData();
        final Intent intent = getIntent();
        placeSettings = PlaceSettingsBean.fromJson(intent.getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(intent.getStringExtra("device"));
        devices = DeviceBean.listFromJson(intent.getStringExtra("devices"));

        keyButtons = new Button[MAX_BTN_COUNT];
        keyNameViews = new TextView[MAX_BTN_COUNT];
        keyPositionViews = new TextView[MAX_BTN_COUNT];
        keyStateViews = new TextView[MAX_BTN_COUNT];
        modelLayouts.put("EA1K1", new int[]{1, R.layout.model_ea1k1});
        modelLayouts.put("EA1K2", new int[]{2, R.layout.model_ea1k2});
        modelLayouts.put("EA1K3", new int[]{3, R.layout.model_ea1k3});
        modelLayouts.put("EP1K4", new int[]{4, R.layout.model_ep1k4});
        modelLayouts.put("EM1K3", new int[]{6, R.layout.model_em1k3});
    }

    /**
     * Only main-screen views are wired here; key buttons are wired in bindKeyViews each time their
     * layout is inflated.
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        final int[] clickableIds = {R.id.tv_room, R.id.tv_model, R.id.btn_submit,};
        for (int i : clickableIds) {
            View v = findViewById(i);
            if (v != null)
                v.setOnClickListener(this);
        }
    }

    /**
     * Caches the room and model texts and the save button, which refreshView updates.
     */
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(DeviceBean.getShownName(device));
        roomText = findViewById(R.id.tv_room);
        modelText = findViewById(R.id.tv_model);
        saveButton = findViewById(R.id.btn_submit);
    }

    /**
     * Needs keyConfigDialog to be set, which showKeyDialog does. It labels the action, then shows
     * only the target row that matches the code range, plus a room row for group codes. For
     * example, a=561 shows tv_lights with the light group named by g, plus tv_room.
     */
    public final void refreshKeyDialog() {
        TextView actionText = keyConfigDialog.findViewById(R.id.tv_action);
        if (editingAction.a == 0) {
            actionText.setText(R.string.EBELONG_a_0);
        } else if (editingAction.a == 400) {
            actionText.setText(R.string.EBELONG_a_400);
        } else if (editingAction.a == 530) {
            actionText.setText(R.string.EBELONG_a_530);
        } else if (editingAction.a == 531) {
            actionText.setText(R.string.EBELONG_a_531);
        } else if (editingAction.a == 532) {
            actionText.setText(R.string.EBELONG_a_532);
        } else if (editingAction.a == 535) {
            actionText.setText(R.string.EBELONG_a_535);
        } else if (editingAction.a == 536) {
            actionText.setText(R.string.EBELONG_a_536);
        } else if (editingAction.a == 537) {
            actionText.setText(R.string.EBELONG_a_537);
        } else if (editingAction.a == 538) {
            actionText.setText(R.string.EBELONG_a_538);
        } else if (editingAction.a == 560) {
            actionText.setText(R.string.EBELONG_a_560);
        } else if (editingAction.a == 561) {
            actionText.setText(R.string.EBELONG_a_561);
        } else if (editingAction.a == 562) {
            actionText.setText(R.string.EBELONG_a_562);
        } else if (editingAction.a == 565) {
            actionText.setText(R.string.EBELONG_a_565);
        } else if (editingAction.a == 566) {
            actionText.setText(R.string.EBELONG_a_566);
        } else if (editingAction.a == 567) {
            actionText.setText(R.string.EBELONG_a_567);
        } else if (editingAction.a == 568) {
            actionText.setText(R.string.EBELONG_a_568);
        } else if (editingAction.a == 630) {
            actionText.setText(R.string.EBELONG_a_630);
        } else if (editingAction.a == 631) {
            actionText.setText(R.string.EBELONG_a_631);
        } else if (editingAction.a == 632) {
            actionText.setText(R.string.EBELONG_a_632);
        } else if (editingAction.a == 660) {
            actionText.setText(R.string.EBELONG_a_660);
        } else if (editingAction.a == 661) {
            actionText.setText(R.string.EBELONG_a_661);
        } else if (editingAction.a == 662) {
            actionText.setText(R.string.EBELONG_a_662);
        } else {
            // An unknown code is shown as its digits.
            actionText.setText("" + editingAction.a);
        }

        // 配置场景
        keyConfigDialog.setVisibility(R.id.tv_scene,
                editingAction.a == 400 ? View.VISIBLE : View.GONE);
        // An id of 0 is treated as no scene chosen, so the row is blank.
        if (editingAction.a == 400) {
            if (editingAction.id != 0) {
                keyConfigDialog.setText(R.id.tv_scene, SceneBean.getNameById(scenes, editingAction.id));
            } else {
                keyConfigDialog.setText(R.id.tv_scene, "");
            }
        }

        // 配置灯

        boolean showLight = editingAction.a == 530 || editingAction.a == 531 || editingAction.a == 532
                || editingAction.a == 535 || editingAction.a == 536 || editingAction.a == 537 || editingAction.a == 538;
        keyConfigDialog.setVisibility(R.id.tv_light,
                showLight ? View.VISIBLE : View.GONE);
        if (showLight) {
            keyConfigDialog.setText(R.id.tv_light, DeviceBean.findShownName(devices, editingAction.sn));
        }

        // 集中配置灯组
        boolean showLights = editingAction.a == 560 || editingAction.a == 561 || editingAction.a == 562
                || editingAction.a == 565 || editingAction.a == 566 || editingAction.a == 567 || editingAction.a == 568;
        keyConfigDialog.setVisibility(R.id.tv_lights,
                showLights ? View.VISIBLE : View.GONE);
        if (showLights) {
            keyConfigDialog.setText(R.id.tv_lights, placeSettings.getLightsSubgroupName(editingAction.g));
        }

        // 配置窗帘
        boolean showCurtain = editingAction.a == 630 || editingAction.a == 631 || editingAction.a == 632;
        keyConfigDialog.setVisibility(R.id.tv_curtain,
                showCurtain ? View.VISIBLE : View.GONE);
        if (showCurtain) {
            keyConfigDialog.setText(R.id.tv_curtain, DeviceBean.findShownName(devices, editingAction.sn));
        }

        // 集中配置窗帘组
        boolean showCurtains = editingAction.a == 660 || editingAction.a == 661 || editingAction.a == 662;
        keyConfigDialog.setVisibility(R.id.tv_curtains,
                showCurtains ? View.VISIBLE : View.GONE);
        if (showCurtains) {
            keyConfigDialog.setText(R.id.tv_curtains, placeSettings.getCurtainsSubgroupName(editingAction.g));
        }

        // 配置房间
        keyConfigDialog.setVisibility(R.id.tv_room, (showLights || showCurtains) ? View.VISIBLE : View.GONE);
        if (showLights || showCurtains) {
            keyConfigDialog.setText(R.id.tv_room, placeSettings.getRoomName(editingAction.r));
        }
    }

    /**
     * The model rows are routed to onModelChosen.
     */
    public final void showModelDialog() {
        new ConfigDialog(this, R.layout.dialog_ebelong_model)
                .setTitle(this.getString(R.string.EBELONG_model_title))
                .setCancelable(false)
                .setCanceledOnTouchOutside(true)
                .setClickViews(R.id.layout_ea1k1, R.id.layout_ea1k2, R.id.layout_ea1k3, R.id.layout_ep1k4, R.id.layout_em1k3)
                .setOnViewClickListener(this::onModelChosen)
                .show();
    }

    /**
     * 按当前型号刷新房间、型号和按键列表
     */
    public final void refreshView() {
        // Room 0 means unset: it is shown blank and keeps the save button disabled.
        if (device.getRoom() == 0) {
            roomText.setText("");
        } else {
            roomText.setText(placeSettings.getRoomName(device.getRoom()));
        }
        String model = device.getModel();
        modelText.setText(model);

        ViewGroup layoutButton = findViewById(R.id.layout_button);
        // Clearing first ensures that only the current model's key layout is present before
        // bindKeyViews looks it up.
        layoutButton.removeAllViews();

        // An unknown model shows a toast and stops here, so the key area stays empty and keyCount
        // and the save button keep their previous state.
        if (!modelLayouts.containsKey(model)) {
            this.showLongToast(R.string.EBELONG_model_err);
            return;
        }
        int[] param = modelLayouts.get(model);
        keyCount = param[0];
        int layoutRes = param[1];

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(layoutRes, layoutButton, false);
        layoutButton.addView(layout);
        bindKeyViews();

        // The items array is only grown, never shrunk. Arrays.copyOf pads with nulls, which the
        // loop below replaces: for example, 3 items with model EM1K3 become 6, with new empty
        // items at indices 3 to 5.
        if (device.getItems() == null) {
            device.setItems(new DeviceBean.A81[keyCount]);
        } else if (device.getItems().length < keyCount) {
            device.setItems(Arrays.copyOf(device.getItems(), keyCount));
        }
        for (int i = 0; i < keyCount; i++) {
            if (device.getItems()[i] == null) {
                device.getItems()[i] = new DeviceBean.A81();
            }
        }

        boolean allItemsConfigured = true;
        DeviceBean.A81[] items = device.getItems();
        // keyCount is the real bound, since the array can be longer after a switch to a model with
        // fewer keys.
        for (int i = 0; items != null && i < items.length && i < keyCount; i++) {
            String name = describeAction(items[i]);
            String position = describeTarget(items[i]);
            keyNameViews[i].setText(name);
            keyPositionViews[i].setText(position);
            if (items[i].isValid()) {
                keyStateViews[i].setEnabled(true);
            } else {
                keyStateViews[i].setEnabled(false);
                allItemsConfigured = false;
            }
        }

        // Saving needs a room and a valid action on every key of the current model.
        boolean canSave = device.getRoom() != 0 && allItemsConfigured;
        saveButton.setEnabled(canSave);
    }

    /**
     * Equals the six btn ids that bindKeyViews looks up.
     */
    private static final int MAX_BTN_COUNT = 6;

    /**
     * Editing a copy means that closing the dialog without a valid OK leaves the device's item
     * untouched.
     */
    public final void showKeyDialog(final int position) {
        editingAction.copyFrom(device.getItems()[position]);

        (keyConfigDialog = new ConfigDialog(this, R.layout.dialog_ebelong_key_config))
                .setTitle(getString(R.string.EBELONG_key_title, position + 1))
                .setClickViews(R.id.tv_action, R.id.tv_light, R.id.tv_lights, R.id.tv_curtain, R.id.tv_curtains, R.id.tv_scene, R.id.tv_room)
                .setOnViewClickListener(v -> onKeyDialogClick(position, v))
                .show();
        // keyConfigDialog is assigned in the chain above, before this call reads views from it.
        refreshKeyDialog();
    }
}
