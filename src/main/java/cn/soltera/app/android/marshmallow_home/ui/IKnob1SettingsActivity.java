/*
 * Edits the settings of a four-key device and sends them back over MQTT. Place settings, the
 * device and the device list arrive as JSON intent extras. On start the activity queries the
 * device, then the scene list, and matches each EventBus reply to its request by sequence id.
 * Room, sleep value, percentage value and the four key entries are edited in place on the device.
 * Each key is edited through a ConfigDialog that works on the shared keyConfig copy, which is
 * copied back on OK. Submit packs everything into one JSON object and sends it with
 * setDeviceConfig.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.content.res.Resources;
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
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IKnob1SettingsActivity extends BaseActivity {
    /**
     * Sequence ids of the pending load, save and scene requests, compared against incoming event
     * seq values; -1 until a request is sent, and also what the send calls return when sending
     * fails.
     */
    public int loadRequestId = -1;
    public int saveRequestId = -1;
    public int sceneRequestId = -1;
    /**
     * Set only in onScenesLoaded, so a failed or interrupted load makes the next onStart query the
     * device again.
     */
    private boolean deviceLoaded = false;

    public PlaceSettingsBean placeSettings;

    public DeviceBean device;
    public List<DeviceBean> devices;

    public TextView roomView;
    public TextView autoSleepView;
    public TextView irView;

    public Button[] keyButtons;
    public TextView[] keyLabels;
    public TextView[] keyPositionViews;
    public TextView[] keyStateViews;

    public Button submitButton;

    public ConfigDialog configDialog;
    /**
     * Scratch copy of the key being edited; openKeyConfig fills it, the sub-dialogs change it, and
     * only a valid OK click copies it into device.
     */
    public final DeviceBean.A81 keyConfig = new DeviceBean.A81();
    /**
     * Filled in place by MqttResponseParser.loadSceneList; used to resolve scene names and rooms
     * by id.
     */
    public final List<SceneBean> scenes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view arrays must exist before initTitleBarViews fills them, and they must be filled
        // before bindClickListeners attaches listeners, so these calls keep this order.
        initData();
        setContentView(R.layout.activity_iknob1_settings);
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so replies are only delivered while the activity is
        // started; a reply arriving while stopped is lost, and deviceLoaded then stays false.
        EventBus.getDefault().register(this);

        if (!deviceLoaded) {
            loadConfig();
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
        final Intent intent = getIntent();

        placeSettings = PlaceSettingsBean.fromJson(intent.getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(intent.getStringExtra("device"));
        devices = DeviceBean.listFromJson(intent.getStringExtra("devices"));

        // Sized for the four keys; refreshMainView never indexes past four.
        keyButtons = new Button[4];
        keyLabels = new TextView[4];
        keyPositionViews = new TextView[4];
        keyStateViews = new TextView[4];
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // Entries left null because a view id is missing from the layout are skipped.
        for (View button : keyButtons) {
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        for (int viewId : new int[]{
                R.id.tv_room,
                R.id.tv_autoSleep,
                R.id.tv_ir,
                R.id.btn_submit,
        }) {
            findViewById(viewId).setOnClickListener(this);
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(DeviceBean.getShownName(device));

        keyButtons[0] = findViewById(R.id.btn1);
        keyButtons[1] = findViewById(R.id.btn2);
        keyButtons[2] = findViewById(R.id.btn3);
        keyButtons[3] = findViewById(R.id.btn4);

        keyLabels[0] = findViewById(R.id.tv_btn1);
        keyLabels[1] = findViewById(R.id.tv_btn2);
        keyLabels[2] = findViewById(R.id.tv_btn3);
        keyLabels[3] = findViewById(R.id.tv_btn4);

        keyPositionViews[0] = findViewById(R.id.tv_btn1_position);
        keyPositionViews[1] = findViewById(R.id.tv_btn2_position);
        keyPositionViews[2] = findViewById(R.id.tv_btn3_position);
        keyPositionViews[3] = findViewById(R.id.tv_btn4_position);

        keyStateViews[0] = findViewById(R.id.tv_btn1_state);
        keyStateViews[1] = findViewById(R.id.tv_btn2_state);
        keyStateViews[2] = findViewById(R.id.tv_btn3_state);
        keyStateViews[3] = findViewById(R.id.tv_btn4_state);

        roomView = findViewById(R.id.tv_room);
        autoSleepView = findViewById(R.id.tv_autoSleep);
        irView = findViewById(R.id.tv_ir);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int viewId = v.getId();
        // The four key buttons map to item positions 0 to 3, which index device.getItems() in
        // openKeyConfig.
        if (viewId == R.id.tv_room) {
            showRoomDialog(true);
        } else if (viewId == R.id.tv_autoSleep) {
            showSleepDialog();
        } else if (viewId == R.id.tv_ir) {
            showIrDialog();
        } else if (viewId == R.id.btn1) {
            openKeyConfig(0);
        } else if (viewId == R.id.btn2) {
            openKeyConfig(1);
        } else if (viewId == R.id.btn3) {
            openKeyConfig(2);
        } else if (viewId == R.id.btn4) {
            openKeyConfig(3);
        } else if (viewId == R.id.btn_submit) {
            submitConfig();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        final int seq = event.getSeq();
        final int ret = event.getRet();
        // Events whose seq matches no pending id are ignored. A successful load replaces the
        // device wholesale, then chains to the scene request, and the loading indicator stays up
        // until that finishes.
        if (seq == loadRequestId) {
            final DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                device = loaded;
                onDeviceLoaded();
            } else {
                showLoadError();
            }
        } else if (seq == saveRequestId) {
            // A ret of 0 counts as a successful save; any other value is reported as failure.
            showSaveResult(ret == 0);
        } else if (seq == sceneRequestId) {
            if (MqttResponseParser.loadSceneList(event, scenes)) {
                onScenesLoaded();
            } else {
                showSceneError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        final int seq = event.getSeq();
        if (seq == loadRequestId) {
            showLoadError();
        } else if (seq == saveRequestId) {
            showSaveResult(false);
        } else if (seq == sceneRequestId) {
            showSceneError();
        }
    }

    public final void showRoomDialog(final boolean forDevice) {
        // forDevice chooses between the device's own room and the r value of the key being edited,
        // and decides which callback branch in onRoomChosen receives the choice.
        final RoomBean selectedRoom = forDevice ? placeSettings.findRoom(device.getRoom()) : placeSettings.findRoom(keyConfig.r);
        new RoomDialog(this)
                .setRooms(placeSettings.getRoomsAll(!forDevice))
                .setSelectedRoom(selectedRoom)
                .setListener(room -> onRoomChosen(forDevice, room))
                .show();
    }

    public final void showSleepDialog() {
        // Input is limited to three characters and the range 0 to 255, so onSleepEntered can parse
        // it without further checks.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.IKNOB1_sleep))
                .setMaxLength(3)
                .setHint(R.string.IKNOB1_sleep_hint)
                .setSingleLine()
                .setRange(R.string.IKNOB1_sleep_err, 0, 255)
                .setConfirmListener(this::onSleepEntered)
                .show();
    }

    public final void showIrDialog() {
        // Accepts 0 to 100; onIrEntered stores it divided by 100, so an entry of 50 becomes 0.5.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.IKNOB1_ir))
                .setMaxLength(3)
                .setHint(R.string.IKNOB1_ir_hint)
                .setSingleLine()
                .setRange(R.string.IKNOB1_ir_err, 0, 100)
                .setConfirmListener(this::onIrEntered)
                .show();
    }

    public final void showKeyNameDialog(final int position) {
        // Prefills the current n and uses the generated label as the hint, which is also the
        // fallback when the entry is left blank.
        new CommonEditTextDialog<>(this)
                .setText(keyConfig.n)
                .setTitleText(getString(R.string.IKNOB1_key_name))
                .setHint(keyLabelText(keyConfig))
                .setMaxLength(12)
                .setConfirmListener(this::onKeyNameEntered)
                .show();
    }

    public final void showActionDialog(final int position) {
        // Each choice carries its action code as data; onActionChosen casts that back to int and
        // stores it in keyConfig.a.
        final List<ChoiceItem> choices = new ArrayList<>();
        choices.add(new ChoiceItem(0, getString(R.string.IKNOB1_a_0)));
        choices.add(new ChoiceItem(400, getString(R.string.IKNOB1_a_400)));
        choices.add(new ChoiceItem(501, getString(R.string.IKNOB1_a_501)));
        choices.add(new ChoiceItem(503, getString(R.string.IKNOB1_a_503)));
        choices.add(new ChoiceItem(511, getString(R.string.IKNOB1_a_511)));
        choices.add(new ChoiceItem(513, getString(R.string.IKNOB1_a_513)));
        choices.add(new ChoiceItem(521, getString(R.string.IKNOB1_a_521)));
        choices.add(new ChoiceItem(523, getString(R.string.IKNOB1_a_523)));
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.IKNOB1_key_title, position + 1))
                .setItems(choices)
                .setSelectListener(this::onActionChosen)
                .show();
    }

    public final void showDeviceDialog(int cmd) {
        // Called with cmd 1 from onConfigClick; the list offered is the device list filtered by
        // that type, with exactly one selection.
        new DeviceChoiceDialog(this)
                .setPlaceSettings(placeSettings)
                .setDevices(DeviceBean.filterByDevType(devices, cmd))
                .filterByIds(cmd)
                .setOptional(false)
                .setSingleSelect(true)
                .setSelectListener(this::onDeviceChosen)
                .show();
    }

    public final void showSubgroupDialog() {
        new SubgroupDialog(this)
                .setSubgroups(placeSettings.getLightsSubgroupsAll(true))
                .setSelected(placeSettings.findLightsSubgroup(keyConfig.g))
                .setListener(this::onSubgroupChosen)
                .show();
    }

    public final void showSceneDialog() {
        new SceneDialog(this)
                .setPlaceSettings(placeSettings)
                .setScenes(scenes)
                .setSceneListener(this::onSceneChosen)
                .show();
    }

    public final void showSaveResult(boolean success) {
        // Always clears the loading indicator first, because both the send path and both reply
        // paths end here.
        dismissLoading();
        if (success) {
            showLongToast(R.string.save_success);
        } else {
            showLongToast(R.string.err_save);
        }
    }

    public final void showLoadError() {
        dismissLoading();
        // Retry reruns loadConfig, which shows loading again; Back closes the activity.
        new CommonDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::loadConfig)
                .setOnNegativeListener(this::finishActivity)
                .show();
    }

    public final void showSceneError() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_get_scene));
        // The main view is still refreshed from the loaded device, but deviceLoaded stays false,
        // so the next onStart reloads.
        refreshMainView();
    }


    /**
     * Wraps finish() in a boolean-returning method so it can be passed as a method reference to
     * setOnNegativeListener.
     */
    private boolean finishActivity() {
        finish();
        return true;
    }

    private void onRoomChosen(boolean forDevice, RoomBean room) {
        if (forDevice) {
            device.setRoom(room.getId());
            refreshMainView();
        } else {
            // A key's room goes into keyConfig, not the device, so it only takes effect when the
            // key dialog is confirmed.
            keyConfig.r = room.getId();
            refreshConfigDialog();
        }
    }

    private void onSubgroupChosen(SubgroupBean subgroup) {
        keyConfig.g = subgroup.getId();
        // Picking a new target regenerates n from it, which replaces any custom name typed
        // earlier.
        keyConfig.n = keyLabelText(keyConfig);
        refreshConfigDialog();
    }

    private void onSceneChosen(SceneBean scene) {
        keyConfig.id = scene.getId();
        keyConfig.n = keyLabelText(keyConfig);
        refreshConfigDialog();
    }

    private void onDeviceChosen(List<DeviceBean> devices) {
        // The parameter hides the devices field; this is the single-select result, so the first
        // entry is the chosen light.
        DeviceBean chDevice = devices.get(0);
        keyConfig.sn = chDevice.getSn();
        keyConfig.n = keyLabelText(keyConfig);
        refreshConfigDialog();
    }

    private void onActionChosen(ChoiceItem item) {
        keyConfig.a = (int) item.getData();
        // Action 0 clears the name; refreshConfigDialog then hides the key name row.
        if (keyConfig.a == 0) {
            keyConfig.n = null;
        }
        refreshConfigDialog();
    }

    private boolean onSleepEntered(String number) {
        device.setStartIndex(Integer.parseInt(number));
        refreshMainView();
        return true;
    }

    private boolean onIrEntered(String number) {
        device.setTravelRatio(Integer.parseInt(number) / 100d);
        refreshMainView();
        return true;
    }

    private boolean onKeyNameEntered(String name) {
        // Surrounding spaces are trimmed. A blank or all-space entry falls back to the generated
        // label, so n never stays empty here.
        keyConfig.n = name.trim();
        if (TextUtils.isEmpty(keyConfig.n)) {
            keyConfig.n = keyLabelText(keyConfig);
        }
        refreshConfigDialog();
        return true;
    }

    private boolean onConfigClick(int position, View view) {
        final int viewId = view.getId();
        // Returns true only when OK is pressed with a valid keyConfig, after copying it into the
        // item at position; every other click returns false.
        if (viewId == R.id.tv_ok) {
            if (keyConfig.isValid()) {
                device.getItems()[position].copyFrom(keyConfig);
                refreshMainView();
                return true;
            }
        } else if (viewId == R.id.tv_action) {
            showActionDialog(position);
        } else if (viewId == R.id.tv_light) {
            showDeviceDialog(1);
        } else if (viewId == R.id.tv_lights) {
            showSubgroupDialog();
        } else if (viewId == R.id.tv_scene) {
            showSceneDialog();
        } else if (viewId == R.id.tv_room) {
            showRoomDialog(false);
        } else if (viewId == R.id.tv_key_name) {
            showKeyNameDialog(position);
        }
        return false;
    }

    public final void loadConfig() {
        showLoading();
        // The reply arrives later through onMqttMessageEvent or onMqttPublishTimeoutEvent. An
        // immediate -1 is handled here as a load failure.
        loadRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (loadRequestId == -1) {
            showLoadError();
        }
    }

    public final void onDeviceLoaded() {
        requestScenes();
    }

    public final void requestScenes() {
        sceneRequestId = DeviceUpdateApi.queryAutomations();
        if (sceneRequestId == -1) {
            showSceneError();
        }
    }

    public final void onScenesLoaded() {
        // Only reached after both the device and scene replies succeed, so a later onStart skips
        // reloading.
        deviceLoaded = true;
        dismissLoading();
        refreshMainView();
    }

    public final void refreshMainView() {
        // Room 0 is shown as blank, and it also keeps the submit button disabled below.
        if (device.getRoom() == 0) {
            roomView.setText("");
        } else {
            roomView.setText(placeSettings.getRoomName(device.getRoom()));
        }
        // Uses the start index both as the plural quantity and as the format argument.
        autoSleepView.setText(getResources().getQuantityString(R.plurals.IKNOB1_sleep_format, device.getStartIndex(), device.getStartIndex()));
        irView.setText(getString(R.string.IKNOB1_ir_format, TimeFormatter.formatPercent(device.getTravelRatio())));

        final DeviceBean.A81[] configuredItems = device.getItems();
        boolean allConfigured = true;
        // The loop stops at the shorter of the item array and four, and skips entirely if items is
        // null. An empty n is replaced by the generated label for display only; the stored item is
        // not changed.
        for (int i = 0; configuredItems != null && i < configuredItems.length && i < 4; ++i) {
            final String keyText = TextUtils.isEmpty(configuredItems[i].n) ? keyLabelText(configuredItems[i]) : configuredItems[i].n;
            String text = keyRoomText(configuredItems[i]);
            keyLabels[i].setText(keyText);
            keyPositionViews[i].setText(text);

            // Only the enabled state of the state view marks validity; a single invalid key also
            // clears allConfigured.
            if (configuredItems[i].isValid()) {
                keyStateViews[i].setEnabled(true);
            } else {
                keyStateViews[i].setEnabled(false);
                allConfigured = false;
            }
        }
        // For example, room 3 with key 2 invalid gives false, and room 0 with all keys valid also
        // gives false.
        submitButton.setEnabled(device.getRoom() != 0 && allConfigured);
    }

    /**
     * Returns the room of whatever a key targets, and an empty string when the code is unlisted or
     * the scene or device is not found. For scenes and single devices, the room is looked up from
     * that object. For codes 503, 513, 523 and 603, it is read from the item's own r value.
     */
    public final String keyRoomText(DeviceBean.A81 codedItem) {
        String text = "";
        switch (codedItem.a) {
            case 400:
                SceneBean scene = SceneBean.findById(scenes, codedItem.id);
                if (scene != null) {
                    text = placeSettings.getRoomName(scene.getRoom());
                }
                break;
            case 501:
            case 511:
            case 521:
            case 601:
                DeviceBean light = DeviceBean.findBySn(devices, codedItem.sn);
                if (light != null) {
                    text = placeSettings.getRoomName(light.getRoom());
                }
                break;
            case 503:
            case 513:
            case 523:
                text = placeSettings.getRoomName(codedItem.r);
                break;
            case 603:
                text = placeSettings.getRoomName(codedItem.r);
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Builds the default key label from the target selected by a. Unlisted codes fall back to the
     * number itself, so 777 gives "777". Every result is cut by truncateUtf8 with a limit of 12.
     */
    public final String keyLabelText(DeviceBean.A81 codedItem) {
        final String name;
        switch (codedItem.a) {
            case 0:
                name = getString(R.string.IRFRC1_a_0);
                break;
            case 400:
                name = SceneBean.getNameById(scenes, codedItem.id);
                break;
            case 501:
            case 511:
            case 521:
            case 601:
                name = DeviceBean.findShownName(devices, codedItem.sn);
                break;
            case 503:
            case 513:
            case 523:
                name = placeSettings.getLightsSubgroupName(codedItem.g);
                break;
            case 603:
                name = placeSettings.getCurtainsSubgroupName(codedItem.g);
                break;
            default:
                name = "" + codedItem.a;
                break;
        }
        return TimeFormatter.truncateUtf8(name, 12);
    }

    public final void refreshConfigDialog() {
        // Needs configDialog to exist, so it is only called after openKeyConfig has created and
        // shown it.
        final TextView actionView = configDialog.findViewById(R.id.tv_action);
        if (keyConfig.a == 0) {
            actionView.setText(R.string.IRFRC1_a_0);
        } else if (keyConfig.a == 400) {
            actionView.setText(R.string.IRFRC1_a_400);
        } else if (keyConfig.a == 501) {
            actionView.setText(R.string.IRFRC1_a_501);
        } else if (keyConfig.a == 503) {
            actionView.setText(R.string.IRFRC1_a_503);
        } else if (keyConfig.a == 511) {
            actionView.setText(R.string.IRFRC1_a_511);
        } else if (keyConfig.a == 513) {
            actionView.setText(R.string.IRFRC1_a_513);
        } else if (keyConfig.a == 521) {
            actionView.setText(R.string.IRFRC1_a_521);
        } else if (keyConfig.a == 523) {
            actionView.setText(R.string.IRFRC1_a_523);
        } else {
            actionView.setText("" + keyConfig.a);
        }

        // Rows are shown to match the action code. For example, 513 shows the lights and room
        // rows, and hides the scene and single-light rows.
        configDialog.setVisibility(R.id.tv_scene, keyConfig.a == 400 ? View.VISIBLE : View.GONE);
        if (keyConfig.a == 400) {
            // Scene id 0 is treated as no scene chosen yet and shows blank.
            if (keyConfig.id != 0) {
                configDialog.setText(R.id.tv_scene, SceneBean.getNameById(scenes, keyConfig.id));
            } else {
                configDialog.setText(R.id.tv_scene, "");
            }
        }

        boolean lightSelection = keyConfig.a == 501 || keyConfig.a == 511 || keyConfig.a == 521;
        configDialog.setVisibility(R.id.tv_light, lightSelection ? View.VISIBLE : View.GONE);
        if (lightSelection) {
            configDialog.setText(R.id.tv_light, DeviceBean.findShownName(devices, keyConfig.sn));
        }

        boolean lightsSelection = keyConfig.a == 503 || keyConfig.a == 513 || keyConfig.a == 523;
        configDialog.setVisibility(R.id.tv_lights, lightsSelection ? View.VISIBLE : View.GONE);
        if (lightsSelection) {
            configDialog.setText(R.id.tv_lights, placeSettings.getLightsSubgroupName(keyConfig.g));
        }

        configDialog.setVisibility(R.id.tv_room, lightsSelection ? View.VISIBLE : View.GONE);
        if (lightsSelection) {
            configDialog.setText(R.id.tv_room, placeSettings.getRoomName(keyConfig.r));
        }

        // The key name row is hidden only for action 0, whose name onActionChosen has already
        // cleared.
        configDialog.setVisibility(R.id.tv_key_name, keyConfig.a == 0 ? View.GONE : View.VISIBLE);
        if (keyConfig.a != 0) {
            configDialog.setText(R.id.tv_key_name, keyConfig.n == null ? "" : keyConfig.n);
        }
    }

    public final void openKeyConfig(final int position) {
        // Editing happens on a copy, so cancelling the dialog leaves the device item unchanged.
        keyConfig.copyFrom(device.getItems()[position]);
        configDialog = new ConfigDialog(this, R.layout.dialog_iknob1_key_config);
        configDialog.setTitle(getString(R.string.IKNOB1_key_title, position + 1))
                .setClickViews(R.id.tv_action, R.id.tv_light, R.id.tv_lights, R.id.tv_scene, R.id.tv_key_name, R.id.tv_room)
                .setOnViewClickListener(v -> onConfigClick(position, v))
                .show();
        // Runs after show() so the dialog's views exist when they are looked up and filled.
        refreshConfigDialog();
    }

    public final void submitConfig() {
        final JSONObject config = new JSONObject();
        final JSONArray itemsConfig = new JSONArray();
        final DeviceBean.A81[] codedItems = device.getItems();
        // All items are sent in array order, not just the four shown, each serialized by its own
        // toJson.
        for (DeviceBean.A81 item : codedItems) {
            itemsConfig.put(item.toJson());
        }
        try {
            config.put("room", device.getRoom());
            config.put("a75", device.getStartIndex());
            config.put("a77", device.getTravelRatio());
            config.put("a81", itemsConfig);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoading();
        saveRequestId = DeviceUpdateApi.setDeviceConfig(device.getSn(), config);
        // A send that returns -1 ends the loading indicator at once with a failure toast;
        // otherwise the reply or a timeout does.
        if (saveRequestId == -1) {
            showSaveResult(false);
        }
    }
}
