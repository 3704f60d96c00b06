/*
 * Edits one device's room, network mode, Wi-Fi SSID and password, and two scene links named prs
 * and pss, then saves them all in one MQTT config request. The device and place settings arrive as
 * JSON intent extras. On the first start the page queries the device info and replaces device with
 * the parsed reply. It then queries all scenes, and only after that reply does it mark
 * configLoaded and draw the form. Dialog edits change only the in-memory device and redraw through
 * refreshUi; nothing is sent until submit. Replies and timeouts arrive through EventBus on the
 * main thread and are matched by seq against the three request-id fields.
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AvSettingsActivity extends BaseActivity {

    public TextView roomView;
    public TextView networkView;
    public TextView ssidView;
    public TextView passwordView;
    public TextView eventView;
    public Button submitButton;
    /**
     * Kept so that refreshEventLabels can find the labels inside the event dialog. It is only
     * assigned in showEventDialog, so refreshEventLabels must not run before that.
     */
    public ConfigDialog configDialog;

    /**
     * First parsed from the intent, then replaced by the server's copy when the config reply
     * arrives. All later edits change this object in place.
     */
    public DeviceBean device;
    public PlaceSettingsBean placeSettings;
    /**
     * Working copies of the two scene ids while the event dialog is open; they are only written
     * into the device when OK is tapped. A value of 0 is how clearScene marks "no scene", and such
     * values are shown with the "none" text.
     */
    public int prsSceneId;
    public int pssSceneId;

    public int configRequestId = -1;
    public int saveRequestId = -1;
    public int sceneRequestId = -1;
    /**
     * Becomes true only after the scene list has loaded. Until then, every onStart queries the
     * config again. After that, returning to the page keeps any unsaved edits.
     */
    private boolean configLoaded = false;

    public final List<SceneBean> scenes = new ArrayList<>();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initData();
        setContentView(R.layout.activity_av_settings);
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * A config reply that cannot be parsed shows the retry or back dialog. A parsed reply chains
     * straight into the scene query while the loading indicator stays up. Only the save reply
     * checks ret, where 0 means the save succeeded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        if (seq == configRequestId) {
            DeviceBean parsed = MqttResponseParser.parseDevice(event);
            if (parsed == null) {
                showLoadError();
            } else {
                device = parsed;
                loadScenes();
            }
        } else if (seq == saveRequestId) {
            onSaveResult(ret == 0);
        } else if (seq == sceneRequestId) {
            if (MqttResponseParser.loadSceneList(event, scenes)) {
                onScenesLoaded();
            } else {
                showSceneError();
            }
        }
    }

    /**
     * Each timeout leads to the same outcome as a failed reply of that kind.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == configRequestId) {
            showLoadError();
        } else if (seq == saveRequestId) {
            onSaveResult(false);
        } else if (seq == sceneRequestId) {
            showSceneError();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (!configLoaded) {
            requestConfig();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Called before setContentView, so device and placeSettings are set before any view reads
     * them.
     */
    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    /**
     * The room row is left blank when the room id is 0. The SSID and password rows are shown only
     * in Wi-Fi mode, and a stored password is displayed as six asterisks. Submit needs a non-zero
     * room, and in Wi-Fi mode it also needs a non-empty SSID and password. For example, room 3 in
     * mode 1 with an SSID but no password leaves submit disabled, while room 3 in mode 4 enables
     * it. The event row shows the pss name, then " | ", then the prs name, with "none" for any id
     * that is not positive.
     */
    public final void refreshUi() {
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));

        if (device.getRoom() == 0) {
            roomView.setText("");
        } else {
            roomView.setText(placeSettings.getRoomName(device.getRoom()));
        }

        // network mode: 1 is Wi-Fi, 4 is Ethernet
        if (device.getStateCode() == 4) {
            networkView.setText(R.string.AV_network_mode_eth);
        } else if (device.getStateCode() == 1) {
            networkView.setText(R.string.AV_network_mode_wifi);
        } else {
            networkView.setText("");
        }

        ssidView.setVisibility(device.getStateCode() == 1 ? View.VISIBLE : View.GONE);
        passwordView.setVisibility(device.getStateCode() == 1 ? View.VISIBLE : View.GONE);

        if (device.getStateCode() == 1) {
            ssidView.setText(device.getExtraName());
            passwordView.setText(TextUtils.isEmpty(device.getExtraValue()) ? "" : "******");
        }

        boolean enableSubmit = device.getRoom() != 0;
        if (enableSubmit && device.getStateCode() == 1) {
            enableSubmit = !(TextUtils.isEmpty(device.getExtraName()) || TextUtils.isEmpty(device.getExtraValue()));
        }

        String pssName;
        if (!SceneBean.isPositive(device.getExtendedInfo().getPss())) {
            pssName = getString(R.string.AV_event_none);
        } else {
            pssName = SceneBean.getNameById(scenes, device.getExtendedInfo().getPss());
        }
        String eventName;
        if (SceneBean.isPositive(device.getExtendedInfo().getPrs())) {
            eventName = pssName + " | " + SceneBean.getNameById(scenes, device.getExtendedInfo().getPrs());
        } else {
            eventName = pssName + " | " + getString(R.string.AV_event_none);
        }
        eventView.setText(eventName);
        submitButton.setEnabled(enableSubmit);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        findViewById(R.id.tv_room).setOnClickListener(this);
        findViewById(R.id.tv_network).setOnClickListener(this);
        findViewById(R.id.tv_ssid).setOnClickListener(this);
        findViewById(R.id.tv_password).setOnClickListener(this);
        findViewById(R.id.tv_event).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    /**
     * Besides the parent's title-bar setup, this looks up every form view, so it must run after
     * setContentView. The title itself is set later by refreshUi.
     */
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        roomView = findViewById(R.id.tv_room);
        networkView = findViewById(R.id.tv_network);
        ssidView = findViewById(R.id.tv_ssid);
        passwordView = findViewById(R.id.tv_password);
        eventView = findViewById(R.id.tv_event);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
            return;
        }
        if (id == R.id.tv_network) {
            showNetworkModeDialog();
            return;
        }
        if (id == R.id.tv_ssid) {
            showSsidDialog();
            return;
        }
        if (id == R.id.tv_password) {
            showPasswordDialog();
            return;
        }
        if (id == R.id.tv_event) {
            showEventDialog();
            return;
        }
        if (id == R.id.btn_submit) {
            submitConfig();
        }
    }

    /**
     * The dialog preselects the room the device currently has, and a chosen room is applied
     * through applyRoom.
     */
    public final void showRoomDialog() {
        new RoomDialog(this)
            .setRooms(placeSettings.getRooms())
            .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
            .setListener(this::applyRoom)
            .show();
    }

    private void applyRoom(RoomBean room) {
        device.setRoom(room.getId());
        refreshUi();
    }

    /**
     * The data of each choice is the mode value, 1 for Wi-Fi and 4 for Ethernet. applyNetworkMode
     * casts that data back to Integer and stores it through setNetwork.
     */
    public final void showNetworkModeDialog() {
        List<ChoiceItem> choiceItems = new ArrayList<>();
        choiceItems.add(new ChoiceItem(Integer.valueOf(1), getString(R.string.AV_network_mode_wifi)));
        choiceItems.add(new ChoiceItem(Integer.valueOf(4), getString(R.string.AV_network_mode_eth)));

        new ChoiceDialog(this)
            .setTitleText2(getString(R.string.AV_network_mode))
            .setItems(choiceItems)
            .setSelectListener(this::applyNetworkMode)
            .show();
    }

    private void applyNetworkMode(ChoiceItem item) {
        device.setNetwork((Integer) item.getData());
        refreshUi();
    }

    /**
     * The input is capped at 31 characters, and an empty entry is rejected with the SSID error
     * text.
     */
    public final void showSsidDialog() {
        new CommonEditTextDialog<>(this)
            .setTitleText(getString(R.string.AV_network_ssid))
            .setHint(R.string.case_sensitive)
            .setText(device.getExtraName())
            .setMaxLength(31)
            .setEmptyError(R.string.AV_network_ssid_err)
            .setConfirmListener(this::applySsid)
            .show();
    }

    private boolean applySsid(String ssid) {
        device.setWifiSsid(ssid);
        refreshUi();
        return true;
    }

    /**
     * The dialog starts with the current password. Its length rule of 8 to 63 characters is given
     * with the password error text.
     */
    public final void showPasswordDialog() {
        new CommonEditTextDialog<>(this)
            .setText(device.getExtraValue())
            .setTitleText(getString(R.string.AV_network_password))
            .setHint(R.string.password_hint_wifi)
            .setInputType(144)
            .setConfirmText(R.string.save)
            .setMaxLength(31)
            .setLengthRule(R.string.AV_network_password_err, 8, 63)
            .setConfirmListener(this::applyPassword)
            .show();
    }

    private boolean applyPassword(String password) {
        device.setWifiPassword(password);
        refreshUi();
        return true;
    }

    /**
     * Copies the device's current scene ids into the working fields. If extendedInfo is null, the
     * working fields keep their previous values. The labels are filled only after show(), when the
     * dialog's views exist.
     */
    public final void showEventDialog() {
        if (device.getExtendedInfo() != null) {
            prsSceneId = device.getExtendedInfo().getPrs();
            pssSceneId = device.getExtendedInfo().getPss();
        }

        configDialog = new ConfigDialog(this, R.layout.dialog_av_event);
        configDialog
            .setTitle(getString(R.string.AV_event))
            .setClickViews(R.id.tv_event_prs, R.id.tv_event_pss)
            .setOnViewClickListener(this::onEventDialogClick)
            .show();
        refreshEventLabels();
    }

    /**
     * Only OK commits both working ids to the device and returns true. The two label taps open the
     * scene picker for prs or pss and return false, as does any other view.
     */
    private boolean onEventDialogClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_ok) {
            device.getExtendedInfo().setPrs(prsSceneId);
            device.getExtendedInfo().setPss(pssSceneId);
            refreshUi();
            return true;
        }
        if (id == R.id.tv_event_prs) {
            showSceneDialog(true);
            return false;
        }
        if (id == R.id.tv_event_pss) {
            showSceneDialog(false);
            return false;
        }
        return false;
    }

    /**
     * The onScene flag is true when editing prs and false when editing pss. Picking a scene stores
     * its id, and the dismiss callback resets the same id to 0.
     */
    public final void showSceneDialog(boolean onScene) {
        new SceneDialog(this)
            .setScenes(scenes)
            .setPlaceSettings(placeSettings)
            .setSceneListener(scene -> applyScene(onScene, scene))
            .setDismissListener(() -> clearScene(onScene))
            .show();
    }

    private void applyScene(boolean onScene, SceneBean scene) {
        if (onScene) {
            prsSceneId = scene.getId();
        } else {
            pssSceneId = scene.getId();
        }
        refreshEventLabels();
    }

    private void clearScene(boolean onScene) {
        if (onScene) {
            prsSceneId = 0;
        } else {
            pssSceneId = 0;
        }
        refreshEventLabels();
    }

    /**
     * Builds the payload from the device's fields. For example, room 2 in Ethernet mode gives
     * {"room":2,"a90":4,"a99":{"pss":…,"prs":…}}, while Wi-Fi mode also adds a91 and a92. A
     * JSONException is only printed, and whatever has been built so far is still sent. The loading
     * indicator is shown before sending and is cleared by onSaveResult.
     */
    public final void submitConfig() {
        JSONObject param = new JSONObject();
        JSONObject envColl = new JSONObject();
        try {
            param.put("room", device.getRoom());
            param.put("a90", device.getStateCode());
            // SSID and password are only sent in Wi-Fi mode
            if (device.getStateCode() == 1) {
                param.put("a91", device.getExtraName());
                param.put("a92", device.getExtraValue());
            }
            envColl.put("pss", device.getExtendedInfo().getPss());
            envColl.put("prs", device.getExtendedInfo().getPrs());
            param.put("a99", envColl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoading();
        saveRequestId = DeviceUpdateApi.setDeviceConfig(device.getSn(), param);
        if (saveRequestId == -1) {
            onSaveResult(false);
        }
    }

    /**
     * The loading indicator shown here stays up through the scene query and is cleared by
     * whichever error or success handler ends the chain.
     */
    public final void requestConfig() {
        showLoading();
        configRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (configRequestId == -1) {
            showLoadError();
        }
    }

    /**
     * Retry starts the whole config-then-scenes chain again, while back closes the page.
     */
    public final void showLoadError() {
        dismissLoading();
        new CommonDialog(this)
            .setMessage(R.string.err_get_config_message)
            .setTitle(getString(R.string.err_get_config))
            .setPositiveText(R.string.retry)
            .setNegativeText(R.string.back)
            .setOnPositiveListener(this::retryLoadConfig)
            .setOnNegativeListener(this::exitPage)
            .show();
    }

    public final void loadScenes() {
        requestScenes();
    }

    public final void requestScenes() {
        sceneRequestId = DeviceUpdateApi.queryAllScenes();
        if (sceneRequestId == -1) {
            showSceneError();
        }
    }

    /**
     * The form is still drawn from the loaded config, but configLoaded stays false, so the next
     * onStart queries everything again.
     */
    public final void showSceneError() {
        dismissLoading();
        showLongToast(StringResUtil.getMessage(this, R.string.err_get_scene));
        refreshUi();
    }

    public final void onScenesLoaded() {
        configLoaded = true;
        dismissLoading();
        refreshUi();
    }

    /**
     * The page stays open after a save, and configLoaded is not changed, so the edited values
     * remain on screen.
     */
    public final void onSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showShortToast(R.string.save_success);
        } else {
            showShortToast(R.string.err_save);
        }
    }

    /**
     * Reads the working ids rather than the device's values, so the dialog shows choices that have
     * not been committed yet.
     */
    public final void refreshEventLabels() {
        TextView prsView = configDialog.findViewById(R.id.tv_event_prs);
        if (SceneBean.isPositive(prsSceneId)) {
            prsView.setText(SceneBean.getNameById(scenes, prsSceneId));
        } else {
            prsView.setText(R.string.AV_event_none);
        }

        TextView pssView = configDialog.findViewById(R.id.tv_event_pss);
        if (SceneBean.isPositive(pssSceneId)) {
            pssView.setText(SceneBean.getNameById(scenes, pssSceneId));
        } else {
            pssView.setText(R.string.AV_event_none);
        }
    }

    private void retryLoadConfig() {
        requestConfig();
    }

    /**
     * Closes the page and returns true to the dialog's negative listener.
     */
    private boolean exitPage() {
        finish();
        return true;
    }
}
