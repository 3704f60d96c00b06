/*
 * Edits an IDWCIO device's room, delay (dt) and the four input entries i1–i4, each with an action
 * code, event mode and scene id. On the first start it queries the device; the reply replaces the
 * device, fills the views and triggers a scene-list query. configLoaded is set only once that
 * scene query succeeds. Room, delay and input edits change the in-memory device only; an input
 * entry is edited in the editItem copy and copied back on a valid OK. Submit sends the a99 block
 * and the room. Three pending sequence numbers tell replies and timeouts for the config, submit
 * and scene requests apart.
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
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IDWCIO 设备设置：房间、延时及 i1~i4 的动作配置
 */
public class IDWCIOSettingsActivity extends BaseActivity {
    public DeviceBean device;
    
    public PlaceSettingsBean placeSettings;
    
    /**
     * Sequence number of the device-info query; -1 when none was sent.
     */
    public int pendingConfigRequestId = -1;
    
    /**
     * Sequence number of the last save request; a reply with ret 0 counts as success.
     */
    public int pendingSubmitRequestId = -1;
    
    /**
     * Sequence number of the automation-list query that fills scenes.
     */
    public int pendingSceneRequestId = -1;
    
    /**
     * Becomes true only after the scene list loads, so until then every onStart reloads the whole
     * config.
     */
    private boolean configLoaded = false;
    
    public TextView roomView;
    
    public TextView delayView;
    
    public Button submitButton;
    
    /**
     * The open per-input dialog. updateConfigDialog writes into it, so it must exist before any
     * selection callback runs.
     */
    public ConfigDialog configDialog;
    
    /**
     * Scratch copy of one input entry. Changes reach the device only when the config dialog's OK
     * passes isValid.
     */
    public final DeviceBean.A99.IE editItem = new DeviceBean.A99.IE();
    
    /**
     * Filled by MqttResponseParser.loadSceneList and used to turn scene ids into names.
     */
    public final List<SceneBean> scenes = new ArrayList<>();
    
    private void retryLoadConfig() {
        loadConfig();
    }
    
    private void onRoomSelected(RoomBean room) {
        // Changes only the in-memory device; the room is sent on submit.
        device.setRoom(room.getId());
        updateView();
    }
    
    private boolean onDelayEntered(String text) {
        // Relies on the dialog's number-only, at most three characters, 10–200 check before
        // confirming; for example "150" sets dt to 150.
        int delay = Integer.parseInt(text);
        DeviceBean.A99 extendedInfo = device.getExtendedInfo();
        extendedInfo.setDt(delay);
        updateView();
        return true;
    }
    
    private void onActionSelected(ChoiceItem<Integer> actionValue) {
        // The data is the code offered in showActionDialog: 0, 1 or 400. The redraw then shows or
        // hides the event and scene rows.
        int newAction = actionValue.getData();
        editItem.setCode(newAction);
        updateConfigDialog();
    }
    
    private void onEventSelected(ChoiceItem<Integer> eventValue) {
        int newEvent = eventValue.getData();
        editItem.setMode(newEvent);
        updateConfigDialog();
    }
    
    private void onSceneSelected(SceneBean scene) {
        editItem.setValue(scene.getId());
        updateConfigDialog();
    }
    
    /**
     * index is the input slot 0–3. OK with an invalid editItem returns false and commits nothing.
     * A valid one is copied into the device's matching ie entry, the main view is redrawn and true
     * is returned. The other rows open a sub-dialog and return false.
     */
    private boolean onConfigItemClick(int index, View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            if (!editItem.isValid()) {
                return false;
            }
            DeviceBean.A99 extendedInfo = device.getExtendedInfo();
            extendedInfo.getIe()[index].copyFrom(editItem);
            updateView();
            return true;
        } else if (id == R.id.tv_action) {
            showActionDialog();
        } else if (id == R.id.tv_event) {
            showEventDialog();
        } else if (id == R.id.tv_scene) {
            showSceneDialog();
        }
        return false;
    }
    
    public final void loadConfig() {
        // This loading indicator stays up through the scene query and is dismissed by
        // onScenesLoaded or by an error path.
        showLoading();
        
        pendingConfigRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (pendingConfigRequestId == -1) {
            showLoadError();
            return;
        }
    }
    
    public final void showLoadError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::retryLoadConfig)
                .show();
    }
    
    /**
     * Shows no loading of its own; it runs while the indicator from loadConfig is still up.
     */
    public final void loadScenes() {
        pendingSceneRequestId = DeviceUpdateApi.queryAutomations();
        if (pendingSceneRequestId == -1) {
            showSceneLoadError();
        }
    }
    
    /**
     * Shows the fresh device first, then asks for scenes. Until they arrive, scene names come from
     * whatever scenes holds.
     */
    public final void refreshViews() {
        updateView();
        loadScenes();
    }
    
    public final void onScenesLoaded() {
        configLoaded = true;
        dismissLoading();
        updateView();
    }
    
    public final String actionName(int action) {
        if (action == 0) {
            return getString(R.string.IDWCIO_action_0);
        } else if (action == 1) {
            return getString(R.string.IDWCIO_action_1);
        } else if (action == 400) {
            return getString(R.string.IDWCIO_action_400);
        } else {
            // Codes without a string resource show as the bare number; 7 gives "7".
            return action + "";
        }
    }
    
    public final String eventName(int event) {
        if (event == 0) {
            return getString(R.string.IDWCIO_event_m0_0);
        } else if (event == 1) {
            return getString(R.string.IDWCIO_event_m0_1);
        } else if (event == 2) {
            return getString(R.string.IDWCIO_event_m0_2);
        } else {
            return event + "";
        }
    }
    
    public final void showActionDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem<>(0, getString(R.string.IDWCIO_action_0)));
        items.add(new ChoiceItem<>(1, getString(R.string.IDWCIO_action_1)));
        items.add(new ChoiceItem<>(400, getString(R.string.IDWCIO_action_400)));
        new ChoiceDialog(this).setTitleText2(getString(R.string.IDWCIO_action)).setItems(items)
                .setSelectListener(this::onActionSelected).show();
    }
    
    public final void showEventDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem<>(0, eventName(0)));
        items.add(new ChoiceItem<>(1, eventName(1)));
        items.add(new ChoiceItem<>(2, eventName(2)));
        new ChoiceDialog(this).setTitleText2(getString(R.string.IDWCIO_event)).setItems(items)
                .setSelectListener(this::onEventSelected).show();
    }
    
    public final void showSceneLoadError() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_get_scene));
    }
    
    /**
     * The a99 object is serialised by Gson and reparsed into a JSONObject so that it nests as an
     * object under "a99", next to "room".
     */
    public final void submitConfig() {
        showLoading();
        JSONObject json = new JSONObject();
        try {
            String a99Json = new Gson().toJson(device.getExtendedInfo());
            json.put("a99", new JSONObject(a99Json));
            json.put("room", device.getRoom());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // A result of -1 means the request was not sent, so failure is shown at once.
        pendingSubmitRequestId = DeviceUpdateApi.setDeviceConfig(device.getSn(), json);
        if (pendingSubmitRequestId == -1) {
            showSaveResult(false);
            return;
        }
    }
    
    public final void showDelayDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.IDWCIO_delay))
                .setMaxLength(3)
                .setHint(R.string.IDWCIO_delay_hint)
                .setNumberInput()
                .setEmptyError(R.string.IDWCIO_delay_err)
                .setRange(R.string.IDWCIO_delay_err, 10, 200)
                .setConfirmListener(this::onDelayEntered)
                .show();
    }
    
    public final void showRoomDialog() {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(this::onRoomSelected)
                .show();
    }
    
    public final void showSceneDialog() {
        new SceneDialog(this)
                .setScenes(scenes)
                .setPlaceSettings(placeSettings)
                .setSceneListener(this::onSceneSelected)
                .show();
    }
    
    public final void showSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showLongToast(R.string.save_success);
        } else {
            showLongToast(R.string.err_save);
        }
    }
    
    public final void showConfigDialog(int index) {
        DeviceBean.A99.IE menuConfig = device.getExtendedInfo().getIe()[index];
        // The dialog edits a copy, so closing it without OK leaves the device unchanged.
        editItem.copyFrom(menuConfig);
        configDialog = new ConfigDialog(this, R.layout.dialog_idwcio_config);
        // Titles run "i1" to "i4" for indexes 0 to 3.
        configDialog.setTitle("i" + (index + 1))
                .setClickViews(R.id.tv_action, R.id.tv_event, R.id.tv_scene)
                .setOnViewClickListener(v -> onConfigItemClick(index, v))
                .show();
        
        // Runs after show so that the dialog's action, event and scene rows get their text.
        updateConfigDialog();
    }
    
    public final void updateConfigDialog() {
        configDialog.setText(R.id.tv_action, actionName(editItem.getCode()));
        // The event row shows for any nonzero code (1 or 400); the scene row shows only for 400.
        if (editItem.getCode() != 0) {
            configDialog.setVisibility(R.id.tv_event, View.VISIBLE);
            configDialog.setText(R.id.tv_event, eventName(editItem.getMode()));
        } else {
            configDialog.setVisibility(R.id.tv_event, View.GONE);
        }
        if (editItem.getCode() == 400) {
            configDialog.setVisibility(R.id.tv_scene, View.VISIBLE);
            String sceneName = "";
            // A scene name is looked up only when SceneBean.isPositive accepts the value;
            // otherwise the row stays blank.
            if (SceneBean.isPositive(editItem.getValue())) {
                sceneName = SceneBean.getNameById(scenes, editItem.getValue());
            }
            configDialog.setText(R.id.tv_scene, sceneName);
        } else {
            configDialog.setVisibility(R.id.tv_scene, View.GONE);
        }
    }
    
    @Override
    public void onClick(View v) {
        super.onClick(v);
        
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_delay) {
            showDelayDialog();
        } else if (id == R.id.view_i1) {
            showConfigDialog(0);
        } else if (id == R.id.view_i2) {
            showConfigDialog(1);
        } else if (id == R.id.view_i3) {
            showConfigDialog(2);
        } else if (id == R.id.view_i4) {
            showConfigDialog(3);
        } else if (id == R.id.btn_submit) {
            submitConfig();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initData();
        // The layout must be set before initTitleBarViews looks up the views that updateView
        // writes to.
        setContentView(R.layout.activity_idwcio_settings);
        initTitleBarViews();
        bindClickListeners();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        
        if (seq == pendingConfigRequestId) {
            DeviceBean parsed = MqttResponseParser.parseDevice(event);
            if (parsed == null) {
                showLoadError();
                return;
            }
            device = parsed;
            refreshViews();
        } else if (seq == pendingSubmitRequestId) {
            boolean success = ret == 0;
            showSaveResult(success);
        } else if (seq == pendingSceneRequestId) {
            // The parser writes into scenes and reports whether the reply was usable.
            boolean success = MqttResponseParser.loadSceneList(event, scenes);
            if (success) {
                onScenesLoaded();
            } else {
                showSceneLoadError();
            }
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        
        if (seq == pendingConfigRequestId) {
            showLoadError();
        } else if (seq == pendingSubmitRequestId) {
            showSaveResult(false);
        } else if (seq == pendingSceneRequestId) {
            showSceneLoadError();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        
        // After a full load, later starts skip the reload, so in-memory edits made before leaving
        // the screen survive the return.
        if (!configLoaded) {
            loadConfig();
        }
    }
    
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        
        super.onStop();
    }
    
    public final void updateView() {
        RoomBean room = placeSettings.findRoom(device.getRoom());
        String title = DeviceBean.getFullName(room, device);
        setTitle(title);
        // Room id 0 is shown as an empty room and also keeps the submit button disabled below.
        if (device.getRoom() == 0) {
            roomView.setText("");
        } else {
            roomView.setText(placeSettings.getRoomName(device.getRoom()));
        }
        if (device.hasExtendedInfo()) {
            DeviceBean.A99 extendedInfo = device.getExtendedInfo();
            delayView.setText(getString(R.string.IDWCIO_delay_value, extendedInfo.getDt()));
            int[] itemNames =
                    new int[] { R.id.tv_i1_name, R.id.tv_i2_name, R.id.tv_i3_name, R.id.tv_i4_name };
            // Stops early when ie is null or shorter than four. Action 1 adds the event name and
            // action 400 adds the scene name, for example "<action 1 text> | <event 2 text>".
            for (int i = 0; i < 4; i++) {
                if (extendedInfo.getIe() == null || i >= extendedInfo.getIe().length) {
                    break;
                }
                TextView tv = findViewById(itemNames[i]);
                int action = extendedInfo.getIe()[i].getCode();
                String str = actionName(action);
                if (action == 1) {
                    str += " | " + eventName(extendedInfo.getIe()[i].getMode());
                } else if (action == 400) {
                    str += " | " + SceneBean.getNameById(scenes, extendedInfo.getIe()[i].getValue());
                }
                tv.setText(str);
            }
        }
        // Saving is possible only once a room is chosen.
        submitButton.setEnabled(device.getRoom() != 0);
    }
    
    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }
    
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        int[] ids = new int[] { R.id.tv_room, R.id.tv_delay, R.id.view_i1, R.id.view_i2,
                R.id.view_i3, R.id.view_i4, R.id.btn_submit, };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }
    
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        // Cached here for updateView; this needs the layout set in onCreate.
        roomView = findViewById(R.id.tv_room);
        delayView = findViewById(R.id.tv_delay);
        submitButton = findViewById(R.id.btn_submit);
    }
}
