/*
 * Lets the user configure a multi-key wall switch's keys, relays, room, power-up mode, auto-sleep
 * and a percentage setting, then save them to the device over MQTT. onCreate parses the place
 * settings and device from intent extras, picks a layout by device model, finds views and wires
 * clicks. onStart registers with EventBus and, until a device configuration has been loaded,
 * fetches the scene list; that reply triggers a device-info query, whose reply replaces the device
 * and renders the screen. Per-key edits are staged in four int arrays and written into the
 * device's buttons only when the key dialog's OK passes validation. Submit serialises the device
 * to JSON and sends it, and every reply or timeout is matched to its request by sequence id.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.KelvinUtils;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.CurtainActions;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;
import cn.soltera.app.android.marshmallow_home.util.ButtonLabelUtils;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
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
 * The device field is the single source of truth for the main screen. The four per-key arrays and
 * the relay dialog's views hold edits that have not yet been committed to it.
 */
public class AddIK3Step3Activity extends BaseActivity {

  /**
   * Each of these four arrays has one slot per key, 0 to 7. A slot stays null when the chosen
   * layout has no view with that id, so code that reads them checks for null.
   */
  public Button[] buttons;
  public TextView[] buttonLabels;
  public TextView[] buttonPositionViews;
  public TextView[] buttonStateViews;
  public TextView roomView;
  public TextView pwrUpView;
  public TextView autoSleepView;
  public TextView irView;
  public Button submitButton;

  /**
   * Replaced as a whole when a device-info reply parses, so any edits made before that reply are
   * lost.
   */
  public DeviceBean device;
  public PlaceSettingsBean placeSettings;
  /**
   * These hold sequence ids of the requests in flight, compared with each incoming event's seq.
   * The value -1 is what DeviceUpdateApi returns when a request could not be sent.
   */
  public int configRequestId = -1;
  public int saveRequestId = -1;
  public int loadRequestId = -1;
  /**
   * Filled by MqttResponseParser.loadSceneList before the device info is requested. The scene
   * picker and the key labels built in refreshViews both read it.
   */
  public final List<SceneBean> scenes = new ArrayList<>();
  /**
   * Set only in onConfigLoaded. It stops onStart from refetching, and overwriting edits, when the
   * activity returns from the background.
   */
  private boolean configLoaded;

  /**
   * Staging copies of one key's type, spec value, subtype action and room, indexed by key.
   * showKeyConfig copies them from the device, the pickers and refreshKeyConfig change them, and
   * onKeyConfigClick writes them back.
   */
  public int[] typeIds;
  public int[] valueIds;
  public int[] actionIds;
  public int[] roomIds;

  /**
   * The key dialog currently open. refreshKeyConfig writes into it, so showKeyConfig must have
   * created it first.
   */
  public ConfigDialog keyConfigDialog;
  public ConfigDialog relayConfigDialog;
  /**
   * Views inside the open relay dialog. The bind view's tag holds the chosen key index as an
   * Integer, or -1 for unbound.
   */
  public TextView relayNameView;
  public TextView relayBindView;

  /**
   * Each column is a relay, 0 to 3. The rows are: the relay row layout, its binding text, its name
   * text, and its default title string. Four relays is the most this screen can show.
   */
  public final int[][] keyRowIds = new int[][]{
      {R.id.layout_L1, R.id.layout_L2, R.id.layout_L3, R.id.layout_L4},
      {R.id.tv_relay1_bind, R.id.tv_relay2_bind, R.id.tv_relay3_bind, R.id.tv_relay4_bind},
      {R.id.tv_relay1_name, R.id.tv_relay2_name, R.id.tv_relay3_name, R.id.tv_relay4_name},
      {R.string.add_IK3_step3_L1, R.string.add_IK3_step3_L2, R.string.add_IK3_step3_L3, R.string.add_IK3_step3_L4},
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before the layout is chosen, because the device parsed here supplies the model.
    initData();
    String deviceType = device.getModel();
    // Models not listed here fall back to the ik3_4n layout. Several model names share one layout,
    // for example SF-KZA02 and IK3-2B2R.
    if (deviceType.equals("SF-KZA01") || deviceType.equals("IK3-1B1R") || deviceType.equals("IK3-0B1R")) {
      setContentView(R.layout.activity_add_ik3_step3_sf_kza_01);
    } else if (deviceType.equals("SF-KZA02") || deviceType.equals("IK3-2B2R")) {
      setContentView(R.layout.activity_add_ik3_step3_sf_kza_02);
    } else if (deviceType.equals("SF-KZA03") || deviceType.equals("IK3-3B3R")) {
      setContentView(R.layout.activity_add_ik3_step3_sf_kza_03);
    } else if (deviceType.equals("SF-KZA04") || deviceType.equals("IK3-4B4R")) {
      setContentView(R.layout.activity_add_ik3_step3_sf_kza_04);
    } else if (deviceType.equals("SF-KZA06")) {
      setContentView(R.layout.activity_add_ik3_step3_sf_kza_06);
    } else if (deviceType.equals("SF-KZA08")) {
      setContentView(R.layout.activity_add_ik3_step3_sf_kza_08);
    } else {
      setContentView(R.layout.activity_add_ik3_step3_ik3_4n);
    }
    // Looks up views, so it has to follow setContentView. The views it finds depend on which
    // layout was chosen.
    initTitleBarViews();
    bindClickListeners();
  }

  @Override
  public void initData() {
    super.initData();
    // Both extras are JSON strings handed over by the previous step of the flow.
    placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
    device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    // Gives the device eight empty button slots, so every later getButtons() call can use it
    // without a null check.
    if (device.getButtons() == null) {
      device.setButtons(new DeviceBean.SwitchButtons(8));
    }
    // All arrays are sized for eight keys whatever the model. Layouts with fewer keys leave the
    // extra view slots null.
    buttons = new Button[8];
    buttonLabels = new TextView[8];
    buttonPositionViews = new TextView[8];
    buttonStateViews = new TextView[8];
    typeIds = new int[8];
    valueIds = new int[8];
    actionIds = new int[8];
    roomIds = new int[8];
  }

  @Override
  public void initTitleBarViews() {
    super.initTitleBarViews();
    setTitle(R.string.add_IK3_step3_title);
    // findViewById returns null for ids absent from the chosen layout. This is how models with
    // fewer keys get null entries.
    buttons[0] = findViewById(R.id.btn1);
    buttons[1] = findViewById(R.id.btn2);
    buttons[2] = findViewById(R.id.btn3);
    buttons[3] = findViewById(R.id.btn4);
    buttons[4] = findViewById(R.id.btn5);
    buttons[5] = findViewById(R.id.btn6);
    buttons[6] = findViewById(R.id.btn7);
    buttons[7] = findViewById(R.id.btn8);
    buttonLabels[0] = findViewById(R.id.tv_btn1);
    buttonLabels[1] = findViewById(R.id.tv_btn2);
    buttonLabels[2] = findViewById(R.id.tv_btn3);
    buttonLabels[3] = findViewById(R.id.tv_btn4);
    buttonLabels[4] = findViewById(R.id.tv_btn5);
    buttonLabels[5] = findViewById(R.id.tv_btn6);
    buttonLabels[6] = findViewById(R.id.tv_btn7);
    buttonLabels[7] = findViewById(R.id.tv_btn8);
    buttonPositionViews[0] = findViewById(R.id.tv_btn1_position);
    buttonPositionViews[1] = findViewById(R.id.tv_btn2_position);
    buttonPositionViews[2] = findViewById(R.id.tv_btn3_position);
    buttonPositionViews[3] = findViewById(R.id.tv_btn4_position);
    buttonPositionViews[4] = findViewById(R.id.tv_btn5_position);
    buttonPositionViews[5] = findViewById(R.id.tv_btn6_position);
    buttonPositionViews[6] = findViewById(R.id.tv_btn7_position);
    buttonPositionViews[7] = findViewById(R.id.tv_btn8_position);
    buttonStateViews[0] = findViewById(R.id.tv_btn1_state);
    buttonStateViews[1] = findViewById(R.id.tv_btn2_state);
    buttonStateViews[2] = findViewById(R.id.tv_btn3_state);
    buttonStateViews[3] = findViewById(R.id.tv_btn4_state);
    buttonStateViews[4] = findViewById(R.id.tv_btn5_state);
    buttonStateViews[5] = findViewById(R.id.tv_btn6_state);
    buttonStateViews[6] = findViewById(R.id.tv_btn7_state);
    buttonStateViews[7] = findViewById(R.id.tv_btn8_state);
    roomView = findViewById(R.id.tv_room);
    pwrUpView = findViewById(R.id.tv_pwrUpRelaysMode);
    autoSleepView = findViewById(R.id.tv_autoSleep);
    irView = findViewById(R.id.tv_ir);
    submitButton = findViewById(R.id.btn_submit);
  }

  @Override
  public void bindClickListeners() {
    super.bindClickListeners();
    // Skips keys the current layout does not contain.
    for (Button button : buttons) {
      if (button != null) {
        button.setOnClickListener(this);
      }
    }
    // Unlike the key buttons, these ids are used without a null check. Every layout chosen in
    // onCreate must therefore contain all of them.
    int[] ids = {
        R.id.tv_room,
        R.id.btn_submit,
        R.id.btn_swap,
        R.id.btn_swap_relay,
        R.id.tv_autoSleep,
        R.id.tv_pwrUpRelaysMode,
        R.id.tv_ir,
        R.id.layout_L1,
        R.id.layout_L2,
        R.id.layout_L3,
        R.id.layout_L4
    };
    for (int id : ids) {
      findViewById(id).setOnClickListener(this);
    }
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    int id = v.getId();
    // On the main screen the room view edits the device's own room; key i maps to index i minus 1,
    // and L1 to L4 map to relays 0 to 3.
    if (id == R.id.tv_room) {
      showRoomPicker(true, 0);
    } else if (id == R.id.btn1) {
      showKeyConfig(0);
    } else if (id == R.id.btn2) {
      showKeyConfig(1);
    } else if (id == R.id.btn3) {
      showKeyConfig(2);
    } else if (id == R.id.btn4) {
      showKeyConfig(3);
    } else if (id == R.id.btn5) {
      showKeyConfig(4);
    } else if (id == R.id.btn6) {
      showKeyConfig(5);
    } else if (id == R.id.btn7) {
      showKeyConfig(6);
    } else if (id == R.id.btn8) {
      showKeyConfig(7);
    } else if (id == R.id.btn_swap || id == R.id.btn_swap_relay) {
      toggleButtonGroups(v.getId());
    } else if (id == R.id.tv_pwrUpRelaysMode) {
      showPwrUpPicker();
    } else if (id == R.id.tv_autoSleep) {
      showSleepDialog();
    } else if (id == R.id.tv_ir) {
      showIrDialog();
    } else if (id == R.id.layout_L1) {
      showRelayConfig(0);
    } else if (id == R.id.layout_L2) {
      showRelayConfig(1);
    } else if (id == R.id.layout_L3) {
      showRelayConfig(2);
    } else if (id == R.id.layout_L4) {
      showRelayConfig(3);
    } else if (id == R.id.btn_submit) {
      submitConfig();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registration is tied to onStart and onStop, so a reply arriving while the activity is
    // stopped is not delivered. The load is retried on the next start if no config has been
    // loaded.
    EventBus.getDefault().register(this);
    if (!configLoaded) {
      requestLoadConfig();
    }
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  public final void requestGetConfig() {
    // A -1 result means the query was never sent. The error dialog then appears at once instead of
    // waiting for a timeout event.
    configRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
    if (configRequestId == -1) {
      showGetConfigError();
    }
  }

  public final void requestLoadConfig() {
    // The loading indicator stays up through both steps, scenes and then device info. It is
    // dismissed only by an error dialog or onConfigLoaded.
    showLoading();
    loadRequestId = DeviceUpdateApi.queryAllScenes();
    if (loadRequestId == -1) {
      showLoadError();
    }
  }

  public final void reloadConfig() {
    // This is the second step of the load chain, called once the scene list has arrived.
    requestGetConfig();
  }

  public final void submitConfig() {
    // Sends the device's own fields, not the staged per-key arrays, so only keys committed through
    // a dialog's OK are included. A JSONException is only printed, and whatever was put before it
    // is still sent.
    JSONObject config = new JSONObject();
    JSONObject buttonConfig = new JSONObject();
    try {
      config.put("room", device.getRoom());
      config.put("pwrUpRelaysMode", device.getPwrUpRelaysMode());
      config.put("autosleep", device.getAutosleep());
      // The key name a77 carries the travel ratio as a fraction, which setIrValue produces from 0
      // to 100 percent.
      config.put("a77", device.getTravelRatio());
      // Relay bindings and names are included only when the device reported them.
      if (device.getRelaysButtons() != null) {
        config.put("relaysButtons", new JSONArray(device.getRelaysButtons()));
      }
      if (device.getRelaysNames() != null) {
        config.put("relaysNames", new JSONArray(device.getRelaysNames()));
      }
      // The four button arrays are sent as parallel lists inside a nested buttons object.
      buttonConfig.put("types", new JSONArray(device.getButtons().getTypes()));
      buttonConfig.put("subtypes", new JSONArray(device.getButtons().getSubtypes()));
      buttonConfig.put("specs", new JSONArray(device.getButtons().getSpecs()));
      buttonConfig.put("rooms", new JSONArray(device.getButtons().getRooms()));
      config.put("buttons", buttonConfig);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    showLoading();
    saveRequestId = DeviceUpdateApi.setDeviceConfig(device.getSn(), config);
    // If the request could not be sent, failure is reported at once. Otherwise a reply or timeout
    // event calls onSaveResult later.
    if (saveRequestId == -1) {
      onSaveResult(false);
    }
  }

  /**
   * Delivered on the main thread, so views can be touched directly. Each event is routed by its
   * seq to at most one of the three pending requests, checked in the order config, save, load.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMqttMessageEvent(MqttMessageEvent event) {
    if (event.getSeq() == configRequestId) {
      DeviceBean parsed = MqttResponseParser.parseDevice(event);
      if (parsed != null) {
        device = parsed;
        // Renders the new device and sets configLoaded, so later restarts do not refetch.
        onConfigLoaded();
      } else {
        showGetConfigError();
      }
    } else if (event.getSeq() == saveRequestId) {
      // A ret of 0 from the device counts as success; any other value counts as failure.
      onSaveResult(event.getRet() == 0);
    } else if (event.getSeq() == loadRequestId) {
      // Only a scene list that parses leads on to the device-info query. This guarantees scenes is
      // filled before the first render.
      if (MqttResponseParser.loadSceneList(event, scenes)) {
        reloadConfig();
      } else {
        showLoadError();
      }
    }
  }

  /**
   * A publish timeout is treated like a failed reply for whichever request it matches.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
    int messageId = event.getSeq();
    if (messageId == configRequestId) {
      showGetConfigError();
    } else if (messageId == saveRequestId) {
      onSaveResult(false);
    } else if (messageId == loadRequestId) {
      showLoadError();
    }
  }

  public final void showGetConfigError() {
    dismissLoading();
    // Retry repeats only the device-info query, keeping the scenes already loaded. This dialog
    // offers no way back.
    new CommonDialog(this)
        .setMessage(R.string.err_add_ik3_get_config_message)
        .setTitle(getString(R.string.err_add_ik3_get_config_title))
        .setPositiveText(R.string.retry)
        .setOnPositiveListener(this::requestGetConfig)
        .show();
  }

  public final void showLoadError() {
    dismissLoading();
    // Retry restarts the whole chain from the scene list, and Back closes the activity.
    new CommonDialog(this)
        .setMessage(R.string.err_add_ik3_get_config_message)
        .setTitle(getString(R.string.err_add_ik3_get_config_title))
        .setPositiveText(R.string.retry)
        .setNegativeText(R.string.back)
        .setOnPositiveListener(this::requestLoadConfig)
        .setOnNegativeListener(this::closeActivity)
        .show();
  }

  public final void onConfigLoaded() {
    configLoaded = true;
    dismissLoading();
    refreshViews();
    // Passing btn_swap_relay selects the key view, with the swap button shown only when the device
    // has relays.
    toggleButtonGroups(R.id.btn_swap_relay);
  }

  public final void onSaveResult(boolean success) {
    dismissLoading();
    // The activity stays open after both success and failure, so the user can edit and submit
    // again.
    showLongToast(success ? R.string.save_success : R.string.err_save);
  }

  public final void showRoomPicker(boolean applyToDevice, int key) {
    // With applyToDevice true this preselects the device's room. Otherwise it preselects the
    // staged room of the given key.
    RoomBean room = applyToDevice ? placeSettings.findRoom(device.getRoom()) : placeSettings.findRoom(roomIds[key]);
    new RoomDialog(this)
        .setRooms(placeSettings.getRooms())
        .setSelectedRoom(room)
        .setListener(selectedRoom -> onRoomChosen(applyToDevice, key, selectedRoom))
        .show();
  }

  private void onRoomChosen(boolean applyToDevice, int key, RoomBean selectedRoom) {
    // Device-level changes re-render the main screen. Key-level changes update only the staged
    // array and the open key dialog.
    if (applyToDevice) {
      device.setRoom(selectedRoom.getId());
      refreshViews();
    } else {
      roomIds[key] = selectedRoom.getId();
      refreshKeyConfig(key);
    }
  }

  public final void showScenePicker(int key) {
    new SceneDialog(this)
        .setScenes(scenes)
        .setPlaceSettings(placeSettings)
        .setSceneListener(scene -> onSceneChosen(key, scene))
        .show();
  }

  private void onSceneChosen(int key, SceneBean scene) {
    // A scene sets both the key's value and its room, so the key's room follows the chosen scene.
    valueIds[key] = scene.getId();
    roomIds[key] = scene.getRoom();
    refreshKeyConfig(key);
  }

  private void applyPwrUpChoice(ChoiceItem item) {
    // The item data is the index into the power-up string array, as built in showPwrUpPicker.
    device.setPwrUpRelaysMode((Integer) item.getData());
    refreshViews();
  }

  public final void showTypePicker(int key) {
    List<ChoiceItem> items = new ArrayList<>();
    // Every key function is listed, and the one covering the key's staged type is shown as
    // checked.
    for (ButtonLabelUtils.KeyFunction function : ButtonLabelUtils.getKeyTypes()) {
      items.add(new ChoiceItem(function, function.getLabel(), function.matchesType(typeIds[key])));
    }
    new ChoiceDialog(this)
        .setTitleText2(getString(R.string.add_IK3_step3_key_title, key + 1))
        .setItems(items)
        .setSelectListener(item -> applyTypeChoice(key, item))
        .show();
  }

  private void applyTypeChoice(int key, ChoiceItem item) {
    ButtonLabelUtils.KeyFunction function = (ButtonLabelUtils.KeyFunction) item.getData();
    // switching to a function that does not cover the old type resets its settings
    if (!function.matchesType(typeIds[key])) {
      valueIds[key] = 0;
      actionIds[key] = 0;
      roomIds[key] = 0;
    }
    // After the type changes, refreshKeyConfig fills in defaults for any setting the new type
    // needs that is still unset.
    typeIds[key] = function.getTypeCode();
    refreshKeyConfig(key);
  }

  public final void showLightPicker(int key) {
    // The current choice is looked up from the staged value, which refreshKeyConfig may already
    // have defaulted to the first light subgroup.
    new SubgroupDialog(this)
        .setSubgroups(placeSettings.getLightsSubgroups())
        .setSelected(placeSettings.findLightsSubgroup(valueIds[key]))
        .setListener(subgroup -> applyLightChoice(key, subgroup))
        .show();
  }

  private void applyLightChoice(int key, SubgroupBean subgroup) {
    valueIds[key] = subgroup.getId();
    refreshKeyConfig(key);
  }

  public final void showLevelPicker(int key) {
    List<ChoiceItem> items = new ArrayList<>();
    for (DeviceAction action : LightLevelUtils.getActions()) {
      items.add(new ChoiceItem(action, action.getName(), action.equals(actionIds[key])));
    }
    new ChoiceDialog(this)
        .setTitleText2(getString(R.string.add_IK3_step3_key_title, key + 1))
        .setItems(items)
        .setSelectListener(item -> applyLevelChoice(key, item))
        .show();
  }

  private void applyLevelChoice(int key, ChoiceItem item) {
    DeviceAction action = (DeviceAction) item.getData();
    // Level actions store the same number in both the value and the action slot, matching how
    // refreshViews mirrors type 2 keys.
    valueIds[key] = action.getValue();
    actionIds[key] = action.getValue();
    refreshKeyConfig(key);
  }

  public final void showKelvinPicker(int key) {
    List<ChoiceItem> items = new ArrayList<>();
    for (DeviceAction action : KelvinUtils.getActions()) {
      items.add(new ChoiceItem(action, action.getName(), action.equals(actionIds[key])));
    }
    new ChoiceDialog(this)
        .setTitleText2(getString(R.string.add_IK3_step3_key_title, key + 1))
        .setItems(items)
        .setSelectListener(item -> applyKelvinAction(key, item))
        .show();
  }

  private void applyKelvinAction(int key, ChoiceItem item) {
    DeviceAction action = (DeviceAction) item.getData();
    // Kelvin actions also store one number in both slots, which fits refreshViews mirroring type 3
    // keys.
    actionIds[key] = action.getValue();
    valueIds[key] = action.getValue();
    refreshKeyConfig(key);
  }

  public final void showCurtainPicker(int key) {
    List<ChoiceItem> items = new ArrayList<>();
    for (DeviceAction action : CurtainActions.getActions()) {
      items.add(new ChoiceItem(action, action.getName(), action.equals(actionIds[key])));
    }
    new ChoiceDialog(this)
        .setTitleText2(getString(R.string.add_IK3_step3_key_title, key + 1))
        .setItems(items)
        .setSelectListener(item -> applyCurtainAction(key, item))
        .show();
  }

  private void applyCurtainAction(int key, ChoiceItem item) {
    DeviceAction action = (DeviceAction) item.getData();
    // Only the action changes here. For curtains, valueIds holds the chosen curtain subgroup.
    actionIds[key] = action.getValue();
    refreshKeyConfig(key);
  }

  public final void showCurtainSubgroupPicker(int key) {
    new SubgroupDialog(this)
        .setSubgroups(placeSettings.getCurtainsSubgroupsAll(true))
        .setSelected(placeSettings.findCurtainsSubgroup(valueIds[key]))
        .setListener(subgroup -> applyCurtainSubgroup(key, subgroup))
        .show();
  }

  private void applyCurtainSubgroup(int key, SubgroupBean subgroup) {
    valueIds[key] = subgroup.getId();
    refreshKeyConfig(key);
  }

  public final void showRelayBindPicker(int relayIndex, TextView targetView) {
    List<ChoiceItem> items = new ArrayList<>();
    // The first choice is unbind, with data -1, followed by one entry per key, 0 up to the button
    // count minus 1. For example, a 4-key device offers unbind, key 1, key 2, key 3 and key 4.
    items.add(new ChoiceItem(-1, getRelayBindText(-1)));
    for (int i = 0; i < device.getButtons().getCount(); i++) {
      items.add(new ChoiceItem(i, getRelayBindText(i)));
    }
    new ChoiceDialog(this)
        .setTitleText2(getString(R.string.add_IK3_step3_relay_bind))
        .setItems(items)
        .setSelectListener(item -> bindChoiceToView(targetView, item))
        .show();
  }

  public final void showSleepDialog() {
    // The dialog accepts up to three digits and checks the range 0 to 255. A value of 0 is shown
    // on the main screen as disabled.
    new CommonEditTextDialog<>(this)
        .setTitleText(getString(R.string.add_IK3_step3_sleep))
        .setMaxLength(3)
        .setHint(getString(R.string.add_IK3_step3_sleep_hint))
        .setNumberInput()
        .setRange(R.string.add_IK3_step3_sleep_err, 0, 255)
        .setConfirmListener(this::setSleepMinutes)
        .show();
  }

  private boolean setSleepMinutes(String text) {
    // The parse relies on the dialog's numeric input and range check having passed.
    device.setAutosleep(Integer.parseInt(text));
    refreshViews();
    return true;
  }

  public final void showIrDialog() {
    new CommonEditTextDialog<>(this)
        .setTitleText(getString(R.string.add_IK3_step3_ir))
        .setMaxLength(3)
        .setHint(getString(R.string.add_IK3_step3_ir_hint))
        .setNumberInput()
        .setRange(R.string.add_IK3_step3_ir_err, 0, 100)
        .setConfirmListener(this::setIrValue)
        .show();
  }

  private boolean setIrValue(String text) {
    // Converts percent to fraction, for example 35 becomes 0.35, which submitConfig sends as a77.
    device.setTravelRatio(Integer.parseInt(text) / 100.0);
    refreshViews();
    return true;
  }

  /**
   * Returns true only when OK commits a valid staged configuration. Other clicks open a picker and
   * return false, and those pickers change only the staged arrays until OK.
   */
  private boolean onKeyConfigClick(int key, View v) {
    if (v.getId() == R.id.tv_ok) {
      // When validation fails, nothing is written and false is returned.
      if (ButtonLabelUtils.isKeyConfigValid(typeIds[key], actionIds[key], valueIds[key], roomIds[key])) {
        DeviceBean.SwitchButtons buttons = device.getButtons();
        // slots: 1 type, 2 subtype, 4 spec, 3 room
        buttons.setValue(1, key, typeIds[key]);
        buttons.setValue(2, key, actionIds[key]);
        buttons.setValue(4, key, valueIds[key]);
        buttons.setValue(3, key, roomIds[key]);
        // Re-renders labels, validity marks and the submit button from the committed values.
        refreshViews();
        return true;
      }
    } else if (v.getId() == R.id.tv_type) {
      showTypePicker(key);
    } else if (v.getId() == R.id.tv_kelvin) {
      showKelvinPicker(key);
    } else if (v.getId() == R.id.tv_light) {
      showLightPicker(key);
    } else if (v.getId() == R.id.tv_level) {
      showLevelPicker(key);
    } else if (v.getId() == R.id.tv_curtain) {
      showCurtainPicker(key);
    } else if (v.getId() == R.id.tv_curtain_name) {
      showCurtainSubgroupPicker(key);
    } else if (v.getId() == R.id.tv_scene) {
      showScenePicker(key);
    } else if (v.getId() == R.id.tv_room) {
      showRoomPicker(false, key);
    }
    return false;
  }

  private boolean onRelayConfigClick(int relayIndex, View v) {
    if (v.getId() == R.id.tv_ok) {
      // The tag is the Integer stored by loadRelayConfigViews or bindChoiceToView, so a binding
      // left unchanged is written back as it was.
      device.setRelayButton(relayIndex, (Integer) relayBindView.getTag());
      device.setRelayName(relayIndex, relayNameView.getText().toString());
      refreshViews();
      return true;
    } else if (v.getId() == R.id.tv_name) {
      showRelayNameDialog(relayIndex, relayNameView);
    } else if (v.getId() == R.id.tv_bind) {
      showRelayBindPicker(relayIndex, relayBindView);
    }
    return false;
  }

  public final String getRelayBindText(int index) {
    // The value -1 means unbound. Other indices are shown 1-based, for example index 2 is shown as
    // key 3.
    if (index == -1) {
      return getString(R.string.add_IK3_step3_relay_unbind);
    }
    return getString(R.string.add_IK3_step3_key, index + 1);
  }

  private boolean closeActivity() {
    // Returns true so it can serve as the error dialog's negative listener.
    finish();
    return true;
  }

  public final void refreshViews() {
    // A room id of 0 means no room has been chosen yet, and it is shown blank.
    if (device.getRoom() == 0) {
      roomView.setText("");
    } else {
      roomView.setText(placeSettings.getRoomName(device.getRoom()));
    }
    // Only modes 0 to 2 have a label in the string array. Any other value is shown blank instead
    // of indexing out of range.
    if (device.getPwrUpRelaysMode() >= 0 && device.getPwrUpRelaysMode() <= 2) {
      String[] options = getResources().getStringArray(R.array.add_IK3_step3_pwrUp);
      pwrUpView.setText(options[device.getPwrUpRelaysMode()]);
    } else {
      pwrUpView.setText("");
    }
    if (device.getAutosleep() == 0) {
      autoSleepView.setText(R.string.add_IK3_step3_sleep_disabled);
    } else {
      // The plural form is chosen from the minute count, and the same count is passed again as the
      // format argument.
      autoSleepView.setText(getResources()
          .getQuantityString(R.plurals.add_IK3_step3_sleep_format, device.getAutosleep(), device.getAutosleep()));
    }
    irView.setText(getString(R.string.add_IK3_step3_ir_format, TimeFormatter.formatPercent(device.getTravelRatio())));
    // Only the device's own button count is walked, even though the view arrays hold eight slots.
    for (int i = 0; i < device.getButtons().getCount(); i++) {
      int type = device.getButtons().getValue(1, i);
      int action = device.getButtons().getValue(2, i);
      int value = device.getButtons().getValue(4, i);
      int room = device.getButtons().getValue(3, i);
      // types 2 and 3 keep the subtype in the spec slot as well
      if (type == 2 || type == 3) {
        // Rendering writes into the device itself, so a later submit sends the mirrored spec
        // value.
        device.getButtons().setValue(4, i, action);
      }
      // The first element of the returned array is the key's label and the second is its position
      // text.
      String[] labels = ButtonLabelUtils.buildKeyDisplay(i, device, scenes, placeSettings);
      // A null label means the layout has no such key. When the label exists, the position and
      // state views are assumed to exist as well.
      if (buttonLabels[i] != null) {
        buttonLabels[i].setText(labels[0]);
        buttonPositionViews[i].setText(labels[1]);
        buttonStateViews[i].setEnabled(ButtonLabelUtils.isKeyConfigValid(type, action, value, room));
      }
    }
    int[] relays = device.getRelaysButtons();
    String[] relayNames = device.getRelaysNames();
    int relayCount = 0;
    // Relay rows are filled only when both bindings and names are present. Otherwise relayCount
    // stays 0 and all four rows are hidden below.
    if (relays != null && relayNames != null) {
      relayCount = relays.length;
      // The loop is capped at the four relay rows the screen has.
      for (int i = 0; i < relays.length && i < keyRowIds[1].length; i++) {
        TextView relayView = findViewById(keyRowIds[1][i]);
        if (relayView != null) {
          relayView.setText(getRelayBindText(relays[i]));
        }
      }
      for (int i = 0; i < relayNames.length && i < keyRowIds[2].length; i++) {
        TextView nameView = findViewById(keyRowIds[2][i]);
        if (nameView != null) {
          nameView.setText(relayNames[i]);
        }
      }
    }
    // Hides the rows past the relay count, for example two relays hide L3 and L4. Views that are
    // GONE cannot be clicked, so showRelayConfig only receives indices of existing relays.
    for (int i = relayCount; i < keyRowIds[0].length; i++) {
      findViewById(keyRowIds[0][i]).setVisibility(View.GONE);
    }
    // Submit is enabled only once a room is chosen and the committed buttons pass isValid.
    submitButton.setEnabled(device.getRoom() != 0 && device.getButtons().isValid());
  }

  public final void showRelayConfig(int relay) {
    // A new dialog is built on every open, and the relay view fields are re-pointed at its views.
    relayConfigDialog = new ConfigDialog(this, R.layout.dialog_ik3_relay_config);
    relayConfigDialog
        .setTitle(getString(keyRowIds[3][relay]))
        .setClickViews(R.id.tv_name, R.id.tv_bind)
        .setOnViewClickListener(v -> onRelayConfigClick(relay, v))
        .show();
    // Fills the dialog's name and bind views from the device after the dialog is shown.
    loadRelayConfigViews(relay);
  }

  public final void loadRelayConfigViews(int relay) {
    relayNameView = relayConfigDialog.findViewById(R.id.tv_name);
    // Both relay arrays must be at least as long as the relay index, which the row hiding in
    // refreshViews keeps true for clickable rows.
    relayNameView.setText(device.getRelaysNames()[relay]);
    relayBindView = relayConfigDialog.findViewById(R.id.tv_bind);
    relayBindView.setText(getRelayBindText(device.getRelaysButtons()[relay]));
    // The tag holds the current binding, so confirming without picking a new one keeps it.
    relayBindView.setTag(device.getRelaysButtons()[relay]);
  }

  public final void showRelayNameDialog(int key, TextView target) {
    // The name can be up to 64 characters, and the relay's default title is the hint. The result
    // goes only into the dialog's name view until OK.
    new CommonEditTextDialog<>(this)
        .setTitleText(getString(R.string.add_IK3_step3_relay_name))
        .setMaxLength(64)
        .setHint(keyRowIds[3][key])
        .setText(device.getRelaysNames()[key])
        .setConfirmListener(text -> setEditedText(target, text))
        .show();
  }

  public final void showKeyConfig(int key) {
    // Reloads the staged values from the committed device data on each open, which drops edits
    // left by a dialog closed without OK.
    typeIds[key] = device.getButtons().getValue(1, key);
    actionIds[key] = device.getButtons().getValue(2, key);
    valueIds[key] = device.getButtons().getValue(4, key);
    roomIds[key] = device.getButtons().getValue(3, key);
    keyConfigDialog = new ConfigDialog(this, R.layout.dialog_ik3_key_config);
    keyConfigDialog
        .setTitle(getString(R.string.add_IK3_step3_key_title, key + 1))
        .setClickViews(
            R.id.tv_type,
            R.id.tv_kelvin,
            R.id.tv_light,
            R.id.tv_level,
            R.id.tv_curtain,
            R.id.tv_curtain_name,
            R.id.tv_scene,
            R.id.tv_room)
        .setOnViewClickListener(v -> onKeyConfigClick(key, v))
        .show();
    // refreshKeyConfig needs keyConfigDialog, which was assigned just above.
    refreshKeyConfig(key);
  }

  public final void refreshKeyConfig(int key) {
    // The function is derived from model, key index and staged type, and each section below is
    // shown only when it covers a given type code. Missing settings get defaults written into the
    // staged arrays, so OK commits them even if the user never opened that picker.
    ButtonLabelUtils.KeyFunction function = ButtonLabelUtils.getKeyFunction(device.getModel(), key, typeIds[key]);
    keyConfigDialog.setText(R.id.tv_type, function.getLabel());
    if (function.matchesType(5) || function.matchesType(7)) {
      keyConfigDialog.setVisibility(R.id.tv_light, View.VISIBLE);
      // A light value of 0 or less counts as unset and takes the first light subgroup, when there
      // is one.
      if (valueIds[key] <= 0 && !placeSettings.getLightsSubgroups().isEmpty()) {
        valueIds[key] = ((SubgroupBean) placeSettings.getLightsSubgroups().get(0)).getId();
      }
      keyConfigDialog.setText(R.id.tv_light, placeSettings.getLightsSubgroupName(valueIds[key]));
    } else {
      keyConfigDialog.setVisibility(R.id.tv_light, View.GONE);
    }
    if (function.matchesType(2)) {
      keyConfigDialog.setVisibility(R.id.tv_level, View.VISIBLE);
      DeviceAction action = LightLevelUtils.findAction(actionIds[key]);
      // An unknown level action falls back to the first level action, stored in both slots.
      if (action == null) {
        action = (DeviceAction) LightLevelUtils.getActions().get(0);
        valueIds[key] = action.getValue();
        actionIds[key] = action.getValue();
      }
      keyConfigDialog.setText(R.id.tv_level, action.getName());
    } else {
      keyConfigDialog.setVisibility(R.id.tv_level, View.GONE);
    }
    if (function.matchesType(3)) {
      keyConfigDialog.setVisibility(R.id.tv_kelvin, View.VISIBLE);
      DeviceAction action = KelvinUtils.findAction(actionIds[key]);
      // An unknown kelvin action falls back to the first kelvin action, stored in both slots.
      if (action == null) {
        action = (DeviceAction) KelvinUtils.getActions().get(0);
        valueIds[key] = action.getValue();
        actionIds[key] = action.getValue();
      }
      keyConfigDialog.setText(R.id.tv_kelvin, action.getName());
    } else {
      keyConfigDialog.setVisibility(R.id.tv_kelvin, View.GONE);
    }
    if (function.matchesType(4)) {
      keyConfigDialog.setVisibility(R.id.tv_scene, View.VISIBLE);
      SceneBean scene = SceneBean.findById(scenes, valueIds[key]);
      // Value 0 shows blank, while an id missing from the loaded scenes shows the unknown-scene
      // text with that id.
      if (scene == null) {
        if (valueIds[key] == 0) {
          keyConfigDialog.setText(R.id.tv_scene, "");
        } else {
          keyConfigDialog.setText(R.id.tv_scene, getString(R.string.IK3_unknown_scene, valueIds[key]));
        }
      } else {
        keyConfigDialog.setText(R.id.tv_scene, scene.getName());
      }
    } else {
      keyConfigDialog.setVisibility(R.id.tv_scene, View.GONE);
    }
    if (function.matchesType(6)) {
      keyConfigDialog.setVisibility(R.id.cl_curtain, View.VISIBLE);
      DeviceAction action = CurtainActions.findAction(actionIds[key]);
      // An unknown curtain action falls back to the first one. Only the action slot changes, since
      // the value slot holds the subgroup.
      if (action == null) {
        action = (DeviceAction) CurtainActions.getActions().get(0);
        actionIds[key] = action.getValue();
      }
      keyConfigDialog.setText(R.id.tv_curtain, action.getName());
      // Here only negative values count as unset, so a curtain value of 0 is kept as is.
      if (valueIds[key] < 0 && !placeSettings.getCurtainsSubgroups().isEmpty()) {
        valueIds[key] = ((SubgroupBean) placeSettings.getCurtainsSubgroups().get(0)).getId();
      }
      keyConfigDialog.setText(R.id.tv_curtain_name, placeSettings.getCurtainsSubgroupName(valueIds[key]));
    } else {
      keyConfigDialog.setVisibility(R.id.cl_curtain, View.GONE);
    }
    if (function.isExtendedType()) {
      keyConfigDialog.setVisibility(R.id.tv_room, View.VISIBLE);
      // Room 0 counts as unset and takes the first room in the place settings, when there is one.
      if (roomIds[key] == 0 && !placeSettings.getRooms().isEmpty()) {
        roomIds[key] = ((RoomBean) placeSettings.getRooms().get(0)).getId();
      }
      keyConfigDialog.setText(R.id.tv_room, placeSettings.getRoomName(roomIds[key]));
    } else {
      keyConfigDialog.setVisibility(R.id.tv_room, View.GONE);
    }
  }

  public final void showPwrUpPicker() {
    String[] options = getResources().getStringArray(R.array.add_IK3_step3_pwrUp);
    List<ChoiceItem> items = new ArrayList<>();
    // Each option carries its own index as data, and the device's current mode is checked.
    for (int i = 0; i < options.length; i++) {
      items.add(new ChoiceItem(i, options[i], i == device.getPwrUpRelaysMode()));
    }
    new ChoiceDialog(this)
        .setTitleText2(getString(R.string.add_IK3_step3_pwrUp))
        .setItems(items)
        .setSelectListener(this::applyPwrUpChoice)
        .show();
  }

  public final void toggleButtonGroups(int id) {
    // btn_swap switches to the relay view and hides itself. Any other id switches back to the key
    // view.
    if (id == R.id.btn_swap) {
      findViewById(R.id.btn_swap).setVisibility(View.GONE);
      findViewById(R.id.layout_button).setVisibility(View.GONE);
      findViewById(R.id.layout_relay).setVisibility(View.VISIBLE);
    } else {
      // The swap button appears only when the device reported at least one relay binding.
      if (device.getRelaysButtons() != null && device.getRelaysButtons().length > 0) {
        findViewById(R.id.btn_swap).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.btn_swap).setVisibility(View.GONE);
      }
      findViewById(R.id.layout_button).setVisibility(View.VISIBLE);
      findViewById(R.id.layout_relay).setVisibility(View.GONE);
    }
  }

  public static boolean setEditedText(TextView target, String text) {
    // Returns true as the text dialog's confirm result.
    target.setText(text);
    return true;
  }

  public static void bindChoiceToView(TextView target, ChoiceItem item) {
    // The tag carries the choice's data, an Integer key index or -1, which onRelayConfigClick
    // reads back.
    target.setTag(item.getData());
    target.setText(item.getText());
  }
}
