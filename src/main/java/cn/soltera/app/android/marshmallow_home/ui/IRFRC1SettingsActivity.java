/*
 * Shows and edits a screen for the four keys of one IRFRC1 device, then saves them back to the
 * device over MQTT. The place settings, the device and the device list come in as JSON intent
 * extras. On start, one MQTT query fetches the device config and a second fetches the scene list.
 * Replies come back as EventBus events and are matched by the sequence id each query returned. Key
 * edits go into the scratch keyConfig and are copied into the device item only on a valid OK. The
 * submit button then sends the room and every key item in one request.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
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
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IRFRC1 设备按键配置页
 */
public class IRFRC1SettingsActivity extends BaseActivity {

    /**
     * Parsed from the "placeSettings" extra in initData; supplies room and subgroup names and
     * lists for every label and picker on this screen.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Starts as the intent copy and is replaced by the parsed reply when the config query
     * succeeds, so later edits and the save act on the fetched state.
     */
    public DeviceBean device;

    /**
     * Each of these four arrays has four slots, indexed 0 to 3 for keys btn1 to btn4, and is
     * filled in initTitleBarViews.
     */
    public Button[] keyButtons;
    public TextView[] keyNameViews;
    public TextView[] keyPositionViews;
    public TextView[] keyStateViews;
    public TextView roomView;

    public Button submitButton;

    /**
     * The key dialog opened most recently; refreshKeyDialog reads it, so that method must only run
     * after openKeyDialog has built it.
     */
    public ConfigDialog dialog;
    public List<DeviceBean> devices;
    /**
     * Scratch copy of the key being edited: openKeyDialog loads it, the pickers change it, and
     * only a valid OK copies it back into the device's item.
     */
    public final DeviceBean.A81 keyConfig = new DeviceBean.A81();
    /**
     * Filled in place by MqttResponseParser.loadSceneList and used to name scenes and feed the
     * scene picker.
     */
    public final List<SceneBean> scenes = new ArrayList<SceneBean>();

    /**
     * Sequence ids of the outstanding config, save and scene requests; -1 means the send failed or
     * nothing has been sent yet.
     */
    public int configRequestId = -1;
    public int saveRequestId = -1;
    public int sceneRequestId = -1;
    /**
     * Set only once the scene list has loaded, so onStart fetches again after any failed or
     * unfinished load.
     */
    private boolean configLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_irfrc1_settings);
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * Registering here and unregistering in onStop means MQTT replies reach this screen only while
     * it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (!configLoaded) {
            loadConfig();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs before initTitleBarViews in onCreate, which needs the four view arrays created here.
     */
    @Override
    public void initData() {
        super.initData();

        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
        devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
        keyButtons = new Button[4];
        keyNameViews = new TextView[4];
        keyPositionViews = new TextView[4];
        keyStateViews = new TextView[4];
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        setTitle(DeviceBean.getShownName(device));

        keyButtons[0] = findViewById(R.id.btn1);
        keyButtons[1] = findViewById(R.id.btn2);
        keyButtons[2] = findViewById(R.id.btn3);
        keyButtons[3] = findViewById(R.id.btn4);

        keyNameViews[0] = findViewById(R.id.tv_btn1);
        keyNameViews[1] = findViewById(R.id.tv_btn2);
        keyNameViews[2] = findViewById(R.id.tv_btn3);
        keyNameViews[3] = findViewById(R.id.tv_btn4);

        keyPositionViews[0] = findViewById(R.id.tv_btn1_position);
        keyPositionViews[1] = findViewById(R.id.tv_btn2_position);
        keyPositionViews[2] = findViewById(R.id.tv_btn3_position);
        keyPositionViews[3] = findViewById(R.id.tv_btn4_position);

        keyStateViews[0] = findViewById(R.id.tv_btn1_state);
        keyStateViews[1] = findViewById(R.id.tv_btn2_state);
        keyStateViews[2] = findViewById(R.id.tv_btn3_state);
        keyStateViews[3] = findViewById(R.id.tv_btn4_state);

        roomView = findViewById(R.id.tv_room);

        submitButton = findViewById(R.id.btn_submit);
    }

    /**
     * Key buttons that were not found are skipped, while the room view and submit button are wired
     * directly.
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        int[] ids = {
                R.id.tv_room, R.id.btn_submit
        };
        for (Button btn : keyButtons) {
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * Routes the four key buttons to key indexes 0 to 3, and sends the room view to the picker for
     * the device's own room.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        int vid = v.getId();
        if (vid == R.id.tv_room) {
            showRoomDialog(true);
        } else if (vid == R.id.btn1) {
            openKeyDialog(0);
        } else if (vid == R.id.btn2) {
            openKeyDialog(1);
        } else if (vid == R.id.btn3) {
            openKeyDialog(2);
        } else if (vid == R.id.btn4) {
            openKeyDialog(3);
        } else if (vid == R.id.btn_submit) {
            submitSettings();
        }
    }

    /**
     * Replies are told apart by sequence id. A config reply triggers the scene query, a save reply
     * reports success only when ret is 0, and a scene reply completes the load. Replies whose id
     * matches none of the three are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent e) {
        int id = e.getSeq();
        int rc = e.getRet();

        if (id == configRequestId) {
            DeviceBean parsed = MqttResponseParser.parseDevice(e);
            if (parsed != null) {
                device = parsed;
                onConfigLoaded();
            } else {
                showConfigLoadError();
            }
        } else if (id == saveRequestId) {
            showSaveResult(rc == 0);
        } else if (id == sceneRequestId) {
            if (MqttResponseParser.loadSceneList(e, scenes)) {
                onScenesLoaded();
            } else {
                showSceneLoadError();
            }
        }
    }

    /**
     * A publish timeout is handled the same way as a failed reply for whichever request owns that
     * id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent e) {
        int id = e.getSeq();
        if (id == configRequestId) {
            showConfigLoadError();
        } else if (id == saveRequestId) {
            showSaveResult(false);
        } else if (id == sceneRequestId) {
            showSceneLoadError();
        }
    }

    /**
     * Loading is chained: the scene query is sent only after the device config has parsed.
     */
    public final void onConfigLoaded() {
        loadScenes();
    }

    /**
     * The loading indicator shown in loadConfig is dismissed here, at the end of the chain, not
     * after the config reply.
     */
    public final void onScenesLoaded() {
        configLoaded = true;
        dismissLoading();
        refreshKeyViews();
    }

    /**
     * A return of -1 means the query could not be sent, so the error dialog appears at once
     * instead of waiting for a timeout.
     */
    public final void loadConfig() {
        showLoading();
        configRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (configRequestId == -1) {
            showConfigLoadError();
        }
    }

    /**
     * Offers retry, which restarts the whole load chain, or back, which closes the screen.
     */
    public final void showConfigLoadError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryConfigLoad)
                .setOnNegativeListener(this::closeActivity)
                .show();
    }

    private void retryConfigLoad() {
        loadConfig();
    }

    /**
     * Returns true as the dialog's negative-listener result after finishing the activity.
     */
    private boolean closeActivity() {
        finish();
        return true;
    }

    public final void loadScenes() {
        sceneRequestId = DeviceUpdateApi.queryAutomations();
        if (sceneRequestId == -1) {
            showSceneLoadError();
        }
    }

    /**
     * A failed scene load only warns with a toast and still draws the keys, though scene names may
     * then be blank. configLoaded stays false, so the next onStart reloads.
     */
    public final void showSceneLoadError() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_get_scene));
        refreshKeyViews();
    }

    /**
     * Builds {"room": <device room>, "a81": [each item's JSON]}. A JSONException is only printed,
     * so the request is still sent with whatever was added.
     */
    public final void submitSettings() {
        JSONObject o = new JSONObject();
        JSONArray coded = new JSONArray();
        DeviceBean.A81[] items = device.getItems();
        for (DeviceBean.A81 item : items) {
            coded.put(item.toJson());
        }
        try {
            o.put("room", device.getRoom());
            o.put("a81", coded);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoading();
        saveRequestId = DeviceUpdateApi.setDeviceConfig(device.getSn(), o);
        if (saveRequestId == -1) {
            showSaveResult(false);
        }
    }

    /**
     * Closes the loading indicator from submitSettings and reports the result with a toast.
     */
    public final void showSaveResult(boolean ok) {

        dismissLoading();

        if (ok) {
            showLongToast(R.string.save_success);
        } else {
            showLongToast(R.string.err_save);
        }
    }

    /**
     * Returns true only for OK with a valid keyConfig, after copying it into the device item at
     * index. An invalid OK and every picker click return false, and each picker writes its result
     * into keyConfig.
     */
    private boolean onKeyDialogClick(final int index, final View view) {

        int vid = view.getId();
        if (vid == R.id.tv_ok) {
            if (keyConfig.isValid()) {
                DeviceBean.A81 mainItem = device.getItems()[index];
                mainItem.copyFrom(keyConfig);
                refreshKeyViews();
                return true;
            }
        } else if (vid == R.id.tv_action) {
            showActionDialog(index);
        } else if (vid == R.id.tv_light) {
            // Device type 1 lists lights for the single-light picker; the curtain row below uses
            // type 3.
            showDeviceDialog(1);
        } else if (vid == R.id.tv_lights) {
            showLightGroupDialog();
        } else if (vid == R.id.tv_curtain) {
            showDeviceDialog(3);
        } else if (vid == R.id.tv_curtains) {
            showCurtainGroupDialog();
        } else if (vid == R.id.tv_scene) {
            showSceneDialog();
        } else if (vid == R.id.tv_room) {
            showRoomDialog(false);
        }
        return false;
    }

    /**
     * Redraws the open key dialog from keyConfig: the field a picks the label and which target row
     * is shown. For example, a = 513 shows only the lights-subgroup row named from g, plus the
     * room row named from r. A value outside the ten known codes is shown as the bare number with
     * no target row.
     */
    public final void refreshKeyDialog() {

        int sceneCurrentVisibility = View.GONE;
        int lightCurrentVisibility = View.GONE;
        int curtainCurrentVisibility = View.GONE;
        int lightsGroupCurrentVisibility = View.GONE;
        int curtainsGroupCurrentVisibility = View.GONE;
        int roomCurrentVisibility = View.GONE;
        boolean existLightsGroup = false;
        boolean existCurtainsGroup = false;

        TextView tv = dialog.findViewById(R.id.tv_action);
        if (keyConfig.a == 0) {
            tv.setText(R.string.IRFRC1_a_0);
        } else if (keyConfig.a == 400) {
            tv.setText(R.string.IRFRC1_a_400);
        } else if (keyConfig.a == 501) {
            tv.setText(R.string.IRFRC1_a_501);
        } else if (keyConfig.a == 503) {
            tv.setText(R.string.IRFRC1_a_503);
        } else if (keyConfig.a == 511) {
            tv.setText(R.string.IRFRC1_a_511);
        } else if (keyConfig.a == 513) {
            tv.setText(R.string.IRFRC1_a_513);
        } else if (keyConfig.a == 521) {
            tv.setText(R.string.IRFRC1_a_521);
        } else if (keyConfig.a == 523) {
            tv.setText(R.string.IRFRC1_a_523);
        } else if (keyConfig.a == 601) {
            tv.setText(R.string.IRFRC1_a_601);
        } else if (keyConfig.a == 603) {
            tv.setText(R.string.IRFRC1_a_603);
        } else {
            tv.setText("" + keyConfig.a);
        }

        if (keyConfig.a == 400) {
            sceneCurrentVisibility = View.VISIBLE;
            // An id of 0 leaves the scene row blank instead of looking up a name.
            dialog.setText(R.id.tv_scene, keyConfig.id != 0 ? SceneBean.getNameById(scenes, keyConfig.id) : "");
        } else if (keyConfig.a == 501 || keyConfig.a == 511 || keyConfig.a == 521) {

            lightCurrentVisibility = View.VISIBLE;
            dialog.setText(R.id.tv_light, DeviceBean.findShownName(devices, keyConfig.sn));
        } else if (keyConfig.a == 503 || keyConfig.a == 513 || keyConfig.a == 523) {

            lightsGroupCurrentVisibility = View.VISIBLE;
            existLightsGroup = true;
            dialog.setText(R.id.tv_lights, placeSettings.getLightsSubgroupName(keyConfig.g));
        } else if (keyConfig.a == 601) {

            curtainCurrentVisibility = View.VISIBLE;
            dialog.setText(R.id.tv_curtain, DeviceBean.findShownName(devices, keyConfig.sn));
        } else if (keyConfig.a == 603) {

            curtainsGroupCurrentVisibility = View.VISIBLE;
            existCurtainsGroup = true;
            dialog.setText(R.id.tv_curtains, placeSettings.getCurtainsSubgroupName(keyConfig.g));
        }

        dialog.setVisibility(R.id.tv_scene, sceneCurrentVisibility);
        dialog.setVisibility(R.id.tv_light, lightCurrentVisibility);
        dialog.setVisibility(R.id.tv_lights, lightsGroupCurrentVisibility);
        dialog.setVisibility(R.id.tv_curtain, curtainCurrentVisibility);
        dialog.setVisibility(R.id.tv_curtains, curtainsGroupCurrentVisibility);

        // 只有分组类动作需要选择房间
        if (existLightsGroup || existCurtainsGroup) {
            roomCurrentVisibility = View.VISIBLE;
        }

        dialog.setVisibility(R.id.tv_room, roomCurrentVisibility);
        // The room text is set only when the room row is visible.
        if (existLightsGroup || existCurtainsGroup) {

            dialog.setText(R.id.tv_room, placeSettings.getRoomName(keyConfig.r));
        }
    }

    /**
     * Redraws the key rows and the room label from the device. The submit button is enabled only
     * when the device room is nonzero and every shown key item is valid. For example, room 0 keeps
     * submit disabled even if all four keys are valid.
     */
    public final void refreshKeyViews() {

        if (device.getRoom() == 0) {
            roomView.setText("");
        } else {
            roomView.setText(placeSettings.getRoomName(device.getRoom()));
        }

        boolean valid = true;
        boolean validTemp;

        DeviceBean.A81[] items = device.getItems();
        // Stops at the shorter of the item array and the four views, and a null item array leaves
        // the key rows unchanged.
        for (int i = 0; items != null && i < items.length && i < 4; i++) {
            String[] values = describeKey(items[i]);
            keyNameViews[i].setText(values[0]);
            keyPositionViews[i].setText(values[1]);
            if (items[i].isValid()) {
                keyStateViews[i].setEnabled(true);
            } else {
                keyStateViews[i].setEnabled(false);
                valid = false;
            }
        }
        validTemp = (device.getRoom() != 0);
        if (validTemp && valid) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * 返回按键的 {动作目标名称, 所在房间名称}
     */
    public final String[] describeKey(DeviceBean.A81 item) {
        String name = "";
        String room = "";
        if (item.a == 0) {
            name = getString(R.string.IRFRC1_a_0);
        } else if (item.a == 400) {
            name = SceneBean.getNameById(scenes, item.id);
            SceneBean scene = SceneBean.findById(scenes, item.id);
            if (scene != null) {
                room = placeSettings.getRoomName(scene.getRoom());
            }
        } else if (item.a == 501 || item.a == 511 || item.a == 521 || item.a == 601) {
            name = DeviceBean.findShownName(devices, item.sn);
            DeviceBean d = DeviceBean.findBySn(devices, item.sn);
            if (d != null) {
                room = placeSettings.getRoomName(d.getRoom());
            }
        } else if (item.a == 503 || item.a == 513 || item.a == 523) {
            name = placeSettings.getLightsSubgroupName(item.g);
            room = placeSettings.getRoomName(item.r);
        } else if (item.a == 603) {
            name = placeSettings.getCurtainsSubgroupName(item.g);
            room = placeSettings.getRoomName(item.r);
        } else {

            name = "" + item.a;
        }

        return new String[]{name, room};
    }

    /**
     * keyConfig is loaded before the dialog exists, and refreshKeyDialog runs after show so the
     * new dialog's rows match the chosen key.
     */
    public final void openKeyDialog(final int index) {

        keyConfig.copyFrom(device.getItems()[index]);

        dialog = new ConfigDialog(this, R.layout.dialog_irfrc1_key_config);
        dialog.setTitle(getString(R.string.IRFRC1_key_title, index + 1))
                .setClickViews(R.id.tv_action, R.id.tv_light, R.id.tv_lights, R.id.tv_curtain, R.id.tv_curtains, R.id.tv_scene, R.id.tv_room)
                .setOnViewClickListener(view -> onKeyDialogClick(index, view))
                .show();

        refreshKeyDialog();
    }

    /**
     * Lists the same ten codes that refreshKeyDialog and describeKey recognise, each with its
     * label, and the code travels as the item's data.
     */
    public final void showActionDialog(int keyIndex) {
        List<ChoiceItem> items = new ArrayList<ChoiceItem>();
        items.add(new ChoiceItem(0, getString(R.string.IRFRC1_a_0)));
        items.add(new ChoiceItem(400, getString(R.string.IRFRC1_a_400)));
        items.add(new ChoiceItem(501, getString(R.string.IRFRC1_a_501)));
        items.add(new ChoiceItem(503, getString(R.string.IRFRC1_a_503)));
        items.add(new ChoiceItem(511, getString(R.string.IRFRC1_a_511)));
        items.add(new ChoiceItem(513, getString(R.string.IRFRC1_a_513)));
        items.add(new ChoiceItem(521, getString(R.string.IRFRC1_a_521)));
        items.add(new ChoiceItem(523, getString(R.string.IRFRC1_a_523)));
        items.add(new ChoiceItem(601, getString(R.string.IRFRC1_a_601)));
        items.add(new ChoiceItem(603, getString(R.string.IRFRC1_a_603)));

        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.IRFRC1_key_title, keyIndex + 1))
                .setItems(items)
                .setSelectListener(this::applyActionChoice)
                .show();
    }

    /**
     * Only a is changed; the sn, g, id and r left from an earlier choice stay in keyConfig.
     */
    private void applyActionChoice(ChoiceItem item) {
        keyConfig.a = (Integer) item.getData();
        refreshKeyDialog();
    }

    /**
     * devType filters both the device list and the dialog, and single-select with
     * setOptional(false) means the callback gets one device.
     */
    public final void showDeviceDialog(int devType) {

        new DeviceChoiceDialog(this)
                .setPlaceSettings(placeSettings)
                .setDevices(DeviceBean.filterByDevType(devices, devType))
                .filterByIds(devType)
                .setOptional(false)
                .setSingleSelect(true)
                .setSelectListener(this::applyDeviceChoice)
                .show();
    }

    /**
     * Takes only the first device of the returned list, which under single-select is the choice.
     */
    private void applyDeviceChoice(List<DeviceBean> devices) {
        DeviceBean d = devices.get(0);
        keyConfig.sn = d.getSn();
        refreshKeyDialog();
    }

    /**
     * true edits the device's own room from the main screen, and false edits r of the key being
     * edited. The room list is fetched with the flag inverted, so the two pickers may offer
     * different room sets.
     */
    public final void showRoomDialog(boolean mainOrSubgroupSelector) {
        RoomBean currentRoom;
        if (mainOrSubgroupSelector) {
            currentRoom = placeSettings.findRoom(device.getRoom());
        } else {
            currentRoom = placeSettings.findRoom(keyConfig.r);
        }

        new RoomDialog(this)
                .setRooms(placeSettings.getRoomsAll(!mainOrSubgroupSelector))
                .setSelectedRoom(currentRoom)
                .setListener(room -> applyRoomChoice(mainOrSubgroupSelector, room))
                .show();
    }

    /**
     * Each branch redraws only the view it changed: the main key list or the open key dialog.
     */
    private void applyRoomChoice(boolean mainOrSubgroupSelector, RoomBean room) {
        if (mainOrSubgroupSelector) {
            device.setRoom(room.getId());
            refreshKeyViews();
        } else {
            keyConfig.r = room.getId();
            refreshKeyDialog();
        }
    }

    /**
     * The light and curtain subgroup pickers both write the chosen id into g; the current action
     * code decides which subgroup list g is read against.
     */
    public final void showLightGroupDialog() {
        new SubgroupDialog(this)
                .setSubgroups(placeSettings.getLightsSubgroupsAll(true))
                .setSelected(placeSettings.findLightsSubgroup(keyConfig.g))
                .setListener(this::applyLightGroup)
                .show();
    }

    private void applyLightGroup(SubgroupBean subgroup) {
        keyConfig.g = subgroup.getId();
        refreshKeyDialog();
    }

    public final void showCurtainGroupDialog() {
        new SubgroupDialog(this)
                .setSubgroups(placeSettings.getCurtainsSubgroupsAll(true))
                .setSelected(placeSettings.findCurtainsSubgroup(keyConfig.g))
                .setListener(this::applyCurtainGroup)
                .show();
    }

    private void applyCurtainGroup(SubgroupBean subgroup) {
        keyConfig.g = subgroup.getId();
        refreshKeyDialog();
    }

    /**
     * Picks from the loaded scenes; if the scene load failed, the list holds only what
     * loadSceneList left in it.
     */
    public final void showSceneDialog() {
        new SceneDialog(this)
                .setPlaceSettings(placeSettings)
                .setScenes(scenes)
                .setSceneListener(this::applySceneChoice)
                .show();
    }

    /**
     * Only id is set. The key dialog shows the scene name again, looked up from scenes.
     */
    private void applySceneChoice(SceneBean scene) {
        keyConfig.id = scene.getId();
        refreshKeyDialog();
    }
}
