/*
 * Lets the user build serial command strings for a device and copy them to the clipboard, after
 * first querying the device's current settings over MQTT. Start-up reads the place settings, the
 * target device and a device list from intent extras as JSON. onStart then sends a query, and the
 * EventBus handlers match replies and timeouts against the stored requestId to either clear the
 * loading state or offer a retry. Each button opens a chain of dialogs: pick a target, pick an
 * action, enter values. The last step passes everything, with the serial timeout, to
 * ProtocolPacketBuilder and shows the resulting string with a copy option.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.blankj.utilcode.util.KeyboardUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ProtocolPacketBuilder;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RelayActionDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ISerialSettings1Activity extends BaseActivity {

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;
    /**
     * Sequence number of the outstanding device query; -1 means no query was sent or the query
     * call failed. Replies and timeouts with a different seq are ignored, so a late reply to an
     * earlier query has no effect after a retry.
     */
    public int requestId = -1;

    /**
     * Filled once in initData. lightDevices and switchDevices hold the two device-type subsets,
     * and allDevices is their concatenation with lights first. All three stay empty when the
     * devices extra parses to null.
     */
    public final List<DeviceBean> allDevices = new ArrayList<>();
    public final List<DeviceBean> lightDevices = new ArrayList<>();
    public final List<DeviceBean> switchDevices = new ArrayList<>();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iserial_settings1);

        // initData must run first, because the title and every later dialog read placeSettings and
        // device, which it parses from the intent.
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * Runs on the main thread. A reply for the current request that parses to a device replaces
     * the intent's device. Later commands then use its serial timeout, and openConfigActivity
     * forwards it. A null parse is treated as a load failure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int cmdId = event.getSeq();
        event.getPayload();
        if (cmdId == requestId) {
            DeviceBean parsed = MqttResponseParser.parseDevice(event);
            if (parsed != null) {
                device = parsed;
                showConfig();
            } else {
                showLoadError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A publish timeout for the current request leads to the same retry dialog as a failed
        // parse.
        if (event.getSeq() == requestId) showLoadError();
    }

    @Override public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to the started
        // period. loadConfig runs on every start, so returning from another screen re-queries the
        // device and replaces requestId.
        EventBus.getDefault().register(this);
        loadConfig();
    }

    @Override public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
        // A device arriving without serial settings gets a default Serial, so every later
        // device.getSerial().getTimeout() call has an object to read.
        if (device.getSerial() == null) {
            device.setSerial(new DeviceBean.Serial(9600, 8, 0, 1, 0, 1));
        }
        List<DeviceBean> devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
        if (devices != null) {
            // Only types 1 and 2 are kept, and allDevices is built from these two subsets alone,
            // so devices of any other type are left out everywhere.
            lightDevices.addAll(DeviceBean.filterByDevType(devices, 1));
            switchDevices.addAll(DeviceBean.filterByDevType(devices, 2));
            allDevices.addAll(lightDevices);
            allDevices.addAll(switchDevices);
        }
    }

    @Override public void initTitleBarViews() {
        super.initTitleBarViews();
        // The title combines the device's room, looked up in placeSettings, with the device
        // itself.
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
    }

    @Override public void bindClickListeners() {
        super.bindClickListeners();
        // All six buttons share this activity as listener; onClick dispatches on the view id.
        int[] btnIds = {R.id.tv_config, R.id.tv_scene, R.id.tv_light, R.id.tv_lights,
            R.id.tv_switch, R.id.tv_custom};
        for (int id : btnIds) findViewById(id).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_config) {
            openConfigActivity();
        } else if (v.getId() == R.id.tv_scene) {
            showSceneChoice();
        } else if (v.getId() == R.id.tv_light) {
            showDeviceChoice(1, lightDevices);
        } else if (v.getId() == R.id.tv_lights) {
            showDeviceChoice(2, null);
        } else if (v.getId() == R.id.tv_switch) {
            showSwitchChoice();
        } else if (v.getId() == R.id.tv_custom) {
            openCustomActivity();
        }
    }

    /**
     * Single-select, non-optional device picker. The selection list goes to handleDeviceSelected,
     * which reads only its first element.
     */
    public final void showDeviceChoice(int devType, List<DeviceBean> preFilter) {
        DeviceChoiceDialog dialog = new DeviceChoiceDialog(this);
        dialog.setPlaceSettings(placeSettings);
        dialog.setDevices(preFilter);
        dialog.filterByIds(1);
        dialog.setFilterKind(devType);
        dialog.setOptional(false);
        dialog.setSingleSelect(true);
        dialog.setSelectListener(list -> handleDeviceSelected(list));
        dialog.show();
    }

    public final void showLightActionChoice(String sn, short room, short subgroup) {
        String[] ops = getResources().getStringArray(R.array.ISerial_Settings1_cmd_light_action);
        List<ChoiceItem> items = new ArrayList<>();
        // The array index becomes each item's data, so the order of the light-action string array
        // must match the case numbers in applyChoiceAction.
        for (int i = 0; i < ops.length; i++) items.add(new ChoiceItem(i, ops[i]));
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText2(getString(R.string.ISerial_Settings1_cmd_light_action));
        dialog.setItems(items);
        dialog.setFilterListener(list -> applyChoiceAction(sn, room, subgroup, list));
        dialog.show();
    }

    public final void showSceneChoice() {
        SceneDialog dialog = new SceneDialog(this);
        dialog.setPlaceSettings(placeSettings);
        // A chosen scene goes straight to a command built from its id alone, with no device, room
        // or subgroup.
        dialog.setSceneListener(s -> sendSceneCommand(s));
        dialog.show();
    }

    /**
     * Offers only switchDevices, and the chosen switch goes on to the relay dialog.
     */
    public final void showSwitchChoice() {
        DeviceChoiceDialog dialog = new DeviceChoiceDialog(this);
        dialog.setPlaceSettings(placeSettings);
        dialog.setDevices(switchDevices);
        dialog.filterByIds(2);
        dialog.setFilterKind(1);
        dialog.setOptional(false);
        dialog.setSingleSelect(true);
        dialog.setSelectListener(list -> showRelayActionDialog(list));
        dialog.show();
    }

    private void showRelayActionDialog(List<DeviceBean> list) {
        // The first selected switch is captured so the relay listener can build its command from
        // that switch's sn. The same element is given to the dialog.
        DeviceBean sw = list.get(0);
        RelayActionDialog dialog = new RelayActionDialog(this);
        dialog.setDevice(list.get(0));
        dialog.setOnRelayClickListener((no, closeFlag) -> sendRelayCommand(sw, no, closeFlag));
        dialog.show();
    }

    /**
     * Passes placeSettings and the current device as JSON; the device may be the one replaced by
     * the query reply. The activity then finishes, so leaving the config screen does not come back
     * here.
     */
    public final void openConfigActivity() {
        Intent intent = new Intent(this, ISerialSettings3Activity.class);
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        intent.putExtra("device", new Gson().toJson(device));
        startActivity(intent);
        finish();
    }

    /**
     * Unlike the config screen, this keeps the activity on the stack. It passes only the serial
     * number plus all light and switch devices.
     */
    public final void openCustomActivity() {
        Intent intent = new Intent(this, ISerialSettings2Activity.class);
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        intent.putExtra("sn", device.getSn());
        intent.putExtra("devices", DeviceBean.toJsonArray(allDevices));
        startActivity(intent);
    }

    /**
     * Shows the loading state, then sends the query. A returned id of -1 means nothing was sent,
     * so the error dialog appears at once instead of waiting for a reply or timeout.
     */
    public final void loadConfig() {
        showLoading();
        requestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (requestId == -1) showLoadError();
    }

    /**
     * A successful reply only clears the loading state; its data is kept in device and not
     * displayed here.
     */
    public final void showConfig() {
        dismissLoading();
    }

    /**
     * Retry goes through retryLoad to loadConfig, which sends a new query under a new requestId.
     */
    public final void showLoadError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> retryLoad())
                .show();
    }

    private void retryLoad() {
        loadConfig();
    }

    /**
     * A device without a serial number is addressed by room and subgroup, with sn null. One with a
     * serial number is addressed by sn, with room and subgroup set to -1. The casts through byte
     * keep only the low eight bits, sign-extended: room 200 becomes -56, while room 5 stays 5.
     */
    private void handleDeviceSelected(List<DeviceBean> list) {
        DeviceBean d = list.get(0);
        if (d.isSnEmpty()) {
            showLightActionChoice(null, (short) (byte) d.getRoom(), (short) (byte) d.getSubgroup());
        } else {
            showLightActionChoice(d.getSn(), (short) -1, (short) -1);
        }
    }

    /**
     * Maps the chosen action index to a command. Indices 0, 1, 5 and 11 build a command at once.
     * Indices 3, 4, 6 and 7 ask for a percent, and 9, 10, 12 and 13 ask for a number, each with an
     * internal code and a flag of 0 or 1. Indices 2 and 8 ask for level or kelvin first. An index
     * outside 0 to 13 does nothing. The timeout is the int from the device's serial settings, cast
     * to short.
     */
    private boolean applyChoiceAction(String sn, short room, short subgroup, List<ChoiceItem> list) {
        int action = (int) list.get(0).getData();
        switch (action) {
            case 0: showCommandDialog(ProtocolPacketBuilder.encodeModeCommand((short) device.getSerial().getTimeout(), sn, room, subgroup, true)); break;
            case 1: showCommandDialog(ProtocolPacketBuilder.encodeModeCommand((short) device.getSerial().getTimeout(), sn, room, subgroup, false)); break;
            case 2: showLevelDialog(sn, room, subgroup); break;
            case 3: showSpeedLevelDialog(sn, room, subgroup, 6, (short) 0); break;
            case 4: showSpeedLevelDialog(sn, room, subgroup, 6, (short) 1); break;
            case 5: showCommandDialog(ProtocolPacketBuilder.encodeQueryCommand((short) device.getSerial().getTimeout(), sn, room, subgroup)); break;
            case 6: showSpeedLevelDialog(sn, room, subgroup, 7, (short) 0); break;
            case 7: showSpeedLevelDialog(sn, room, subgroup, 7, (short) 1); break;
            case 8: showKelvinDialog(sn, room, subgroup); break;
            case 9: showSpeedDialog(sn, room, subgroup, 10, (short) 0); break;
            case 10: showSpeedDialog(sn, room, subgroup, 10, (short) 1); break;
            case 11: showCommandDialog(ProtocolPacketBuilder.encodeSimpleCommand((short) device.getSerial().getTimeout(), sn, room, subgroup)); break;
            case 12: showSpeedDialog(sn, room, subgroup, 11, (short) 0); break;
            case 13: showSpeedDialog(sn, room, subgroup, 11, (short) 1); break;
        }
        return true;
    }

    /**
     * Accepts a decimal percent from 0.01 to 100, up to six characters. The confirmed text goes to
     * applyLevel and then to the trans-time dialog.
     */
    public final void showLevelDialog(String sn, short room, short subgroup) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_level))
                .setSubtitle(R.string.level_percent_range)
                .setMaxLength(6)
                .allowDecimal()
                .setConfirmText(R.string.next)
                .setHint(R.string.level_percent_range)
                .setRange(R.string.level_percent_range, 0.01F, 100.0F)
                .setConfirmListener(v -> applyLevel(sn, room, subgroup, v))
                .show();
    }

    /**
     * Converts the percent with LightLevelUtils.percentToRaw, narrows it to short and routes it
     * under code 5, which sendTimedCommand turns into a range command.
     */
    private boolean applyLevel(String sn, short room, short subgroup, String v) {
        showTransTimeDialog(sn, room, subgroup, 5,
                (short) LightLevelUtils.percentToRaw(Double.parseDouble(v)));
        return true;
    }

    /**
     * Same percent input as showLevelDialog but limited to five characters. cmdId and closeFlag
     * are only carried through to applySpeedLevel.
     */
    public final void showSpeedLevelDialog(String sn, short room, short subgroup, int cmdId, short closeFlag) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings1_speed))
                .setSubtitle(R.string.level_percent_range)
                .setMaxLength(5)
                .allowDecimal()
                .setHint(R.string.level_percent_range)
                .setRange(R.string.level_percent_range, 0.01F, 100.0F)
                .setConfirmListener(v -> applySpeedLevel(cmdId, sn, room, subgroup, closeFlag, v))
                .show();
    }

    /**
     * Code 6 builds a level-state command at once, with closeFlag 0 mapped to true. Code 7 asks
     * for a trans time first and folds the flag into the routing code: 0 gives 1792 and 1 gives
     * 1793. sendTimedCommand turns these back into true and false. Any other code does nothing.
     */
    private boolean applySpeedLevel(int cmdId, String sn, short room, short subgroup, short closeFlag, String v) {
        short raw = (short) LightLevelUtils.parseLevel(v);
        if (cmdId == 6) {
            showCommandDialog(ProtocolPacketBuilder.encodeLevelStateCommand((short) device.getSerial().getTimeout(), sn, room, subgroup, closeFlag == 0, raw));
        } else if (cmdId == 7) {
            if (closeFlag == 0) showTransTimeDialog(sn, room, subgroup, 1792, raw);
            else showTransTimeDialog(sn, room, subgroup, 1793, raw);
        }
        return true;
    }

    /**
     * Integer kelvin from 2700 to 6500, at most four digits; every value in that range fits the
     * short cast in sendTransTime.
     */
    public final void showKelvinDialog(String sn, short room, short subgroup) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_kelvin))
                .setSubtitle(R.string.kelvin_range)
                .setMaxLength(4)
                .setNumberInput()
                .setConfirmText(R.string.next)
                .setRange(R.string.kelvin_range, 2700, 6500)
                .setConfirmListener(v -> sendTransTime(sn, room, subgroup, v))
                .show();
    }

    private boolean sendTransTime(String sn, short room, short subgroup, String v) {
        // Routes the kelvin value under code 9, which sendTimedCommand encodes with
        // encodeTimedCommand.
        showTransTimeDialog(sn, room, subgroup, 9, (short) Integer.parseInt(v));
        return true;
    }

    /**
     * Integer input from 0 to 6500. cmdId 10 or 11 and closeFlag pass through unchanged to
     * applySpeedKelvin.
     */
    public final void showSpeedDialog(String sn, short room, short subgroup, int cmdId, short closeFlag) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings1_speed))
                .setSubtitle(R.string.ISerial_Settings1_speed_kelvin_range)
                .setMaxLength(4)
                .setNumberInput()
                .setRange(R.string.ISerial_Settings1_speed_kelvin_range, 0, 6500)
                .setConfirmListener(v -> applySpeedKelvin(cmdId, sn, room, subgroup, closeFlag, v))
                .show();
    }

    /**
     * Mirrors applySpeedLevel. Code 10 builds a state command at once, with closeFlag 0 as true.
     * Code 11 asks for a trans time and routes under 2816 for flag 0 or 2817 for flag 1.
     */
    private boolean applySpeedKelvin(int cmdId, String sn, short room, short subgroup, short closeFlag, String v) {
        short kelvin = (short) Integer.parseInt(v);
        if (cmdId == 10) {
            showCommandDialog(ProtocolPacketBuilder.encodeStateCommand((short) device.getSerial().getTimeout(), sn, room, subgroup, closeFlag == 0, kelvin));
        } else if (cmdId == 11) {
            if (closeFlag == 0) showTransTimeDialog(sn, room, subgroup, 2816, kelvin);
            else showTransTimeDialog(sn, room, subgroup, 2817, kelvin);
        }
        return true;
    }

    /**
     * Last input step for codes 5, 9, 1792, 1793, 2816 and 2817. settings carries the value
     * gathered earlier, and cmdId later picks the encoder.
     */
    public final void showTransTimeDialog(String sn, short room, short subgroup, int cmdId, short settings) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.trans_time))
                .setSubtitle(R.string.ISerial_Settings1_trans_time_hint)
                .setMaxLength(5)
                .setNumberInput()
                .setHint(R.string.ISerial_Settings1_trans_time_range)
                .setRange(R.string.ISerial_Settings1_trans_time_range, 0, 65535)
                .setConfirmListener(v -> sendTimedCommand(cmdId, sn, room, subgroup, settings, v))
                .show();
    }

    private boolean sendTimedCommand(int cmdId, String sn, short room, short subgroup, short settings, String v) {
        // Input of 0 to 65535 is divided by 100 with integer division before the short cast. So
        // 1250 becomes 12 and 99 becomes 0; the largest result, 655, fits in a short.
        short input = (short) (Integer.parseInt(v) / 100);
        // Hides the keyboard left open by the text input before the result dialog opens.
        KeyboardUtils.hideSoftInput(getWindow());
        // Codes 1792 and 2816 give a true flag, while 1793 and 2817 give false. An unrecognised
        // code shows no dialog.
        if (cmdId == 5) {
            showCommandDialog(ProtocolPacketBuilder.encodeRangeCommand((short) device.getSerial().getTimeout(), sn, room, subgroup, settings, input));
        } else if (cmdId == 1792 || cmdId == 1793) {
            showCommandDialog(ProtocolPacketBuilder.encodeSwitchCommand((short) device.getSerial().getTimeout(), sn, room, subgroup, cmdId == 1792, settings, input));
        } else if (cmdId == 9) {
            showCommandDialog(ProtocolPacketBuilder.encodeTimedCommand((short) device.getSerial().getTimeout(), sn, room, subgroup, settings, input));
        } else if (cmdId == 2816 || cmdId == 2817) {
            showCommandDialog(ProtocolPacketBuilder.encodeFlaggedCommand((short) device.getSerial().getTimeout(), sn, room, subgroup, cmdId == 2816, settings, input));
        }
        return true;
    }

    private void sendSceneCommand(SceneBean bean) {
        showCommandDialog(ProtocolPacketBuilder.encodeRawCommand((short) device.getSerial().getTimeout(), bean.getId()));
    }

    private void sendRelayCommand(DeviceBean sw, int no, boolean closeFlag) {
        // Builds the frame from the chosen switch's sn, the relay number and the close flag from
        // the relay dialog. The timeout still comes from this activity's device, not from the
        // switch.
        showCommandDialog(ProtocolPacketBuilder.encodeSetLevelFrame((short) device.getSerial().getTimeout(), sw.getSn(), no, closeFlag));
    }

    /**
     * Every command path ends here: the encoded string is the message, Close dismisses it, and
     * Copy puts it on the clipboard.
     */
    public final void showCommandDialog(String cmd) {
        new CommonDialog(this)
                .setTitle(getString(R.string.ISerial_Settings1_cmd_title))
                .setMessage(cmd)
                .setNegativeText(R.string.close)
                .setPositiveText(R.string.copy)
                .setOnPositiveListener(() -> copyCommand(cmd))
                .show();
    }

    private boolean copyCommand(String cmd) {
        copyToClipboard(cmd);
        return true;
    }

    /**
     * Stores the text as a plain-text clip with an empty label, replacing the current primary
     * clip, then confirms with a long toast.
     */
    public final void copyToClipboard(String content) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("", content);
        cm.setPrimaryClip(data);
        showLongToast(R.string.ISerial_Settings1_copy_success);
    }
}
