/*
 * Lets the user view and edit the settings of one device and send them back to it over MQTT. The
 * device and place data arrive as JSON intent extras and are drawn by refreshUi. Once the query
 * sent from onStart is answered, a fresh device copy replaces them. Each settings section opens a
 * ConfigDialog whose fields are edited through nested enable/disable choosers or numeric entry
 * dialogs; pressing OK copies the field values into the shared device object and redraws the
 * screen. Nothing reaches the device until submit, which packs every value into one JSON object
 * with keys such as a187. Replies and publish timeouts arrive through EventBus on the main thread
 * and are matched to the pending save or load by packet sequence number.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every picker, settings dialog and the submit step read and write one DeviceBean held in the
 * device field. Edits happen only in click handlers, dialog callbacks and MAIN-mode EventBus
 * subscribers.
 */
public class GaciaSettingsActivity extends BaseActivity {

    /**
     * Title-bar labels bound in initTitleBarViews. They stay null until then, so refreshUi must
     * not run before that call.
     */
    public TextView modelText;
    public TextView currentText;
    public TextView roomText;

    /**
     * Place data parsed from the placeSettings intent extra. refreshUi and the room picker look
     * rooms up here by the id stored in device.getRoom().
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Working copy of the device. Edits accumulate here until submitSettings sends them, and a
     * parsed load reply replaces the whole object.
     */
    public DeviceBean device;

    /**
     * Sequence number of the pending save, and -1 when no save was sent or the send failed.
     * Incoming reply and timeout events are compared against it.
     */
    public int saveRequestId = -1;
    /**
     * Sequence number of the latest device query, and -1 when none is pending or the send failed.
     * Each loadConfig call overwrites it.
     */
    public int loadRequestId = -1;
    /**
     * Becomes true only after a load reply parses. onStart checks it so that returning to this
     * screen does not query again and replace edits made since the load.
     */
    private boolean configLoaded = false;

    /**
     * Maps 1 to the enable string and every other value, 0 and negatives included, to the disable
     * string.
     */
    public final String toStatusText(int enableValue) {
        return enableValue == 1 ? getString(R.string.enable) : getString(R.string.disable);
    }

    /**
     * Writes the chosen item's data as the view's tag and its text as the label. The data must be
     * an Integer, which the 1/0 items built in showChoiceDialog are; the cast throws
     * ClassCastException for other types.
     */
    public static void applyChoiceToView(TextView targetView, ChoiceItem selectedItem) {
        targetView.setTag(Integer.valueOf((Integer) selectedItem.getData()));
        targetView.setText(selectedItem.getText());
    }

    /**
     * Model picker callback. The model replaces the device's model at once and is sent under key
     * a4 on submit.
     */
    private void onModelChosen(String selectedModel) {
        device.setModel(selectedModel);
        refreshUi();
    }

    /**
     * The data is the float stored for that entry in showCurrentPicker, e.g. 16f for the 16 entry.
     * It becomes metric129, which also seeds the overcurrent thresholds when they are out of
     * range.
     */
    private void onCurrentChosen(ChoiceItem selectedItem) {
        device.setMetric129((Float) selectedItem.getData());
        refreshUi();
    }

    /**
     * Only the room id is kept on the device. Room names are resolved again from placeSettings
     * each time refreshUi runs.
     */
    private void onRoomChosen(RoomBean selectedRoom) {
        device.setRoom(selectedRoom.getId());
        refreshUi();
    }

    /**
     * Shared end of every save attempt: a reply (ret 0 means success), a publish timeout, or a
     * send that returned -1. The loading indicator is dismissed in each case, but only success
     * redraws the screen.
     */
    public final void onSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showShortToast(R.string.save_success);
            refreshUi();
        } else {
            showShortToast(StringResUtil.getMessage(this, R.string.err_save));
        }
    }

    /**
     * The flag is set before redrawing so that a later onStart skips the query and keeps the
     * device just loaded.
     */
    public final void onDeviceLoaded() {
        configLoaded = true;
        dismissLoading();
        refreshUi();
    }

    /**
     * Reached on a null parse, a load timeout or a send that returned -1. Retry sends a new query
     * and so replaces loadRequestId, while back finishes the activity.
     */
    public final void showLoadError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::onRetryConfig)
                .setOnNegativeListener(this::onExitActivity)
                .show();
    }

    /**
     * Starts a fresh query and returns true to CommonDialog's positive listener.
     */
    private boolean onRetryConfig() {
        loadConfig();
        return true;
    }

    /**
     * Closes the screen without saving and returns true to CommonDialog's negative listener.
     */
    private boolean onExitActivity() {
        finish();
        return true;
    }

    /**
     * Routes clicks from the nine views registered in bindClickListeners. Any other id does
     * nothing here beyond the base class handling.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Matched with if/else because resource ids are compared as plain ints; the first matching
        // id wins.
        int clickedViewId = v.getId();
        if (clickedViewId == R.id.tv_room) {
            showRoomPicker();
        } else if (clickedViewId == R.id.tv_model) {
            showModelPicker();
        } else if (clickedViewId == R.id.tv_current) {
            showCurrentPicker();
        } else if (clickedViewId == R.id.btn_submit) {
            submitSettings();
        } else if (clickedViewId == R.id.layout_voltage) {
            showVoltageDialog();
        } else if (clickedViewId == R.id.layout_imbalance) {
            showImbalanceDialog();
        } else if (clickedViewId == R.id.layout_leakage) {
            showLeakageDialog();
        } else if (clickedViewId == R.id.layout_overcurrent) {
            showOvercurrentDialog();
        } else if (clickedViewId == R.id.layout_temperature) {
            showTemperatureDialog();
        }
    }

    /**
     * Offers enable (data 1) and disable (data 0). The pick is written onto the target view's tag
     * and text, not onto device, so it only counts once the owning ConfigDialog's OK reads the
     * values back.
     */
    public final void showChoiceDialog(String itemTitle, TextView targetView) {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(1, toStatusText(1)));
        items.add(new ChoiceItem(0, toStatusText(0)));

        new ChoiceDialog(this).setTitleText2(itemTitle)
                .setItems(items)
                .setSelectListener(selectedItem -> applyChoiceToView(targetView, selectedItem))
                .show();
    }

    /**
     * Preselects the room whose id matches the device's current room, as found by
     * placeSettings.findRoom.
     */
    public final void showRoomPicker() {
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(this::onRoomChosen)
                .show();
    }

    public final void showModelPicker() {
        new Aicb2spModelDialog(this)
                .setModelListener(this::onModelChosen)
                .show();
    }

    /**
     * Eleven fixed ratings from 6 to 100. Each item keeps the float as its data, and its label
     * passes the number to formatNumber with 0 decimals, so the 16 entry carries 16f and shows 16
     * in the current format.
     */
    public final void showCurrentPicker() {
        List<ChoiceItem> items = new ArrayList<>();
        float[] currentValues = new float[]{6, 10, 16, 20, 25, 32, 40, 50, 63, 80, 100};
        for (float value : currentValues) {
            String text = getString(R.string.gacia_settings_current_format,
                    TimeFormatter.formatNumber(value, 0));
            items.add(new ChoiceItem(value, text));
        }

        new ChoiceDialog(this).setTitleText2(getString(R.string.gacia_settings_current))
                .setItems(items)
                .setSelectListener(this::onCurrentChosen)
                .show();
    }

    /**
     * Redraws the whole screen from device and placeSettings. It runs after each dialog OK, each
     * picker choice, a loaded device, a successful save, and once from onCreate.
     */
    public final void refreshUi() {
        // The title is built from the resolved room and the device. The rated value on the
        // following line is shown with 1 decimal, while the picker labels use 0.
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        roomText.setText(placeSettings.getRoomName(device.getRoom()));
        modelText.setText(device.getModel());
        currentText.setText(getString(R.string.gacia_settings_current_format,
                TimeFormatter.formatNumber(device.getMetric129(), 1)));

        // The imbalance section is shown only when isAicb2Model3Or4 holds, and the leakage section
        // only when isAicb2SlpModel holds. Their texts are filled whether or not they are visible.
        findViewById(R.id.layout_imbalance).setVisibility(device.isAicb2Model3Or4() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_imbalance_warning)).setText(getString(R.string.gacia_settings_imbalance_warning, toStatusText(device.getValue212())));
        ((TextView) findViewById(R.id.tv_imbalance_protect)).setText(getString(R.string.gacia_settings_imbalance_protect, toStatusText(device.getValue213())));

        findViewById(R.id.layout_leakage).setVisibility(device.isAicb2SlpModel() ? View.VISIBLE : View.GONE);
        TextView leakageWarningView = findViewById(R.id.tv_leakage_warning);
        String leakageWarningText = getString(R.string.gacia_settings_leakage_warning, toStatusText(device.getValue185()));
        // Threshold text is appended only when the switch is exactly 1. Leakage values are
        // multiplied by 1000 before formatting, so a stored 0.018 is passed on as 18 with 2
        // decimals.
        if (device.getValue185() == 1) {
            leakageWarningText += getString(R.string.gacia_settings_leakage_threshold, TimeFormatter.formatNumber(device.getMetric187() * 1000, 2));
        }
        leakageWarningView.setText(leakageWarningText);
        TextView leakageProtectView = findViewById(R.id.tv_leakage_protect);
        String leakageProtectText = getString(R.string.gacia_settings_leakage_protect, toStatusText(device.getValue186()));
        if (device.getValue186() == 1) {
            leakageProtectText += getString(R.string.gacia_settings_leakage_threshold, TimeFormatter.formatNumber(device.getMetric188() * 1000, 2));
        }
        leakageProtectView.setText(leakageProtectText);

        // Overcurrent thresholds are shown unscaled. The diagnose line after this block always
        // shows metric194, whichever switches are on.
        TextView overcurrentWarningView = findViewById(R.id.tv_overcurrent_warning);
        String overcurrentWarningText = getString(R.string.gacia_settings_overcurrent_warning, toStatusText(device.getValue190()));
        if (device.getValue190() == 1) {
            overcurrentWarningText += getString(R.string.gacia_settings_overcurrent_threshold, TimeFormatter.formatNumber(device.getMetric192(), 2));
        }
        overcurrentWarningView.setText(overcurrentWarningText);
        TextView overcurrentProtectView = findViewById(R.id.tv_overcurrent_protect);
        String overcurrentProtectText = getString(R.string.gacia_settings_overcurrent_protect, toStatusText(device.getValue191()));
        if (device.getValue191() == 1) {
            overcurrentProtectText += getString(R.string.gacia_settings_overcurrent_threshold, TimeFormatter.formatNumber(device.getMetric193(), 2));
        }
        overcurrentProtectView.setText(overcurrentProtectText);
        ((TextView) findViewById(R.id.tv_overcurrent_time)).setText(getString(R.string.gacia_settings_overcurrent_diagnose, TimeFormatter.formatNumber(device.getMetric194(), 2)));

        TextView voltageWarningView = findViewById(R.id.tv_voltage_warning);
        String voltageWarningText = getString(R.string.gacia_settings_voltage_warning, toStatusText(device.getValue196()));
        // The voltage threshold format takes two numbers. Warning passes metric201 then metric199,
        // and protection passes metric202 then metric200.
        if (device.getValue196() == 1) {
            voltageWarningText += getString(R.string.gacia_settings_voltage_threshold, TimeFormatter.formatNumber(device.getMetric201(), 2), TimeFormatter.formatNumber(device.getMetric199(), 2));
        }
        voltageWarningView.setText(voltageWarningText);
        TextView voltageProtectView = findViewById(R.id.tv_voltage_protect);
        String voltageProtectText = getString(R.string.gacia_settings_voltage_protect, toStatusText(device.getValue197()));
        if (device.getValue197() == 1) {
            voltageProtectText += getString(R.string.gacia_settings_voltage_threshold, TimeFormatter.formatNumber(device.getMetric202(), 2), TimeFormatter.formatNumber(device.getMetric200(), 2));
        }
        // After this, the diagnose line always shows metric203. The repair line shows metric204 in
        // the time format when value198 is 1, and otherwise shows the disable text from
        // toStatusText.
        voltageProtectView.setText(voltageProtectText);
        ((TextView) findViewById(R.id.tv_voltage_diagnose)).setText(getString(R.string.gacia_settings_voltage_diagnose_format, TimeFormatter.formatNumber(device.getMetric203(), 2)));
        ((TextView) findViewById(R.id.tv_voltage_repair)).setText(
                getString(R.string.gacia_settings_voltage_repair_format,
                        device.getValue198() == 1 ? getString(R.string.gacia_settings_voltage_repair_time_format, TimeFormatter.formatNumber(device.getMetric204(), 2)) : toStatusText(device.getValue198())));

        TextView temperatureWarningView = findViewById(R.id.tv_temperature_warning);
        String temperatureWarningText = getString(R.string.gacia_settings_temperature_warning, toStatusText(device.getValue205()));
        // The temperature threshold appears only when its switch is 1. The diagnose line that
        // follows shows metric210 unconditionally.
        if (device.getValue205() == 1) {
            temperatureWarningText += getString(R.string.gacia_settings_temperature_threshold, TimeFormatter.formatNumber(device.getMetric208(), 2));
        }
        temperatureWarningView.setText(temperatureWarningText);
        TextView temperatureProtectView = findViewById(R.id.tv_temperature_protect);
        String temperatureProtectText = getString(R.string.gacia_settings_temperature_protect, toStatusText(device.getValue206()));
        if (device.getValue206() == 1) {
            temperatureProtectText += getString(R.string.gacia_settings_temperature_threshold, TimeFormatter.formatNumber(device.getMetric209(), 2));
        }
        temperatureProtectView.setText(temperatureProtectText);
        ((TextView) findViewById(R.id.tv_temperature_time)).setText(getString(R.string.gacia_settings_temperature_diagnose, TimeFormatter.formatNumber(device.getMetric210(), 2)));
    }

    /**
     * Runs on the main thread. A packet id that matches neither pending request is ignored, so a
     * reply to a query superseded by a retry does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int packetId = event.getSeq();
        int result = event.getRet();
        // The save id is checked first. Any ret other than 0 counts as a failed save and only
        // shows the error toast.
        if (packetId == saveRequestId) {
            onSaveResult(result == 0);
        } else if (packetId == loadRequestId) {
            // A null parse is handled like a failed load. Otherwise the whole device is replaced,
            // so any edits made before the reply arrived are dropped.
            DeviceBean latestDevice = MqttResponseParser.parseDevice(event);
            if (latestDevice == null) {
                showLoadError();
            } else {
                device = latestDevice;
                onDeviceLoaded();
            }
        }
    }

    /**
     * A timed-out publish is handled like a failed reply for whichever request it matches.
     * Unmatched timeouts are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int packetId = event.getSeq();
        if (packetId == saveRequestId) {
            onSaveResult(false);
        } else if (packetId == loadRequestId) {
            showLoadError();
        }
    }

    /**
     * Voltage dialog with nine fields. It is shown first, then stored values outside range are
     * reset to defaults, and only then are the fields filled.
     */
    public final void showVoltageDialog() {
        ConfigDialog dialog = new ConfigDialog(this, R.layout.dialog_gacia_settings_voltage);
        dialog.setTitle(getString(R.string.gacia_settings_voltage))
                .setFullHeight(true)
                .setClickViews(R.id.tv_voltage_diagnose,
                        R.id.tv_voltage_warning, R.id.tv_voltage_warning_high, R.id.tv_voltage_warning_low,
                        R.id.tv_voltage_protect, R.id.tv_voltage_protect_high, R.id.tv_voltage_protect_low,
                        R.id.tv_voltage_repair, R.id.tv_voltage_repair_threshold)
                .setOnViewClickListener(v -> onVoltageDialogClick(dialog, v))
                .show();

        // Out-of-range values fall back to defaults before they are shown
        if (!TimeFormatter.isInRangeFloat(device.getMetric203(), 0.0f, 60.0f)) {
            device.setMetric203(5f);
        }
        // Each check writes its default into device itself. The default therefore stays even if
        // the dialog is closed without OK, and the next submit sends it. For example, a stored
        // metric199 of 300 lies outside 250 to 285 and becomes 250 before the field is filled.
        if (!TimeFormatter.isInRangeFloat(device.getMetric199(), 250.0f, 285.0f)) {
            device.setMetric199(250f);
        }
        if (!TimeFormatter.isInRangeFloat(device.getMetric201(), 0.0f, 190.0f)) {
            device.setMetric201(190f);
        }
        if (!TimeFormatter.isInRangeFloat(device.getMetric200(), 250.0f, 285.0f)) {
            device.setMetric200(275f);
        }
        if (!TimeFormatter.isInRangeFloat(device.getMetric202(), 0.0f, 190.0f)) {
            device.setMetric202(175f);
        }
        if (!TimeFormatter.isInRangeFloat(device.getMetric204(), 0.0f, 60.0f)) {
            device.setMetric204(30f);
        }

        // setValue seeds each field's value and setText its label. The nested dialogs later
        // overwrite the tapped view's tag and text, and OK reads every value back through
        // getValue.
        dialog.setValue(R.id.tv_voltage_diagnose, device.getMetric203());
        dialog.setText(R.id.tv_voltage_diagnose, getString(R.string.gacia_settings_diagnose_format, TimeFormatter.formatNumber(device.getMetric203(), 2)));

        dialog.setValue(R.id.tv_voltage_warning, device.getValue196());
        dialog.setText(R.id.tv_voltage_warning, toStatusText(device.getValue196()));

        dialog.setValue(R.id.tv_voltage_warning_high, device.getMetric199());
        dialog.setText(R.id.tv_voltage_warning_high, getString(R.string.gacia_settings_voltage_format, TimeFormatter.formatNumber(device.getMetric199(), 2)));

        dialog.setValue(R.id.tv_voltage_warning_low, device.getMetric201());
        dialog.setText(R.id.tv_voltage_warning_low, getString(R.string.gacia_settings_voltage_format, TimeFormatter.formatNumber(device.getMetric201(), 2)));

        dialog.setValue(R.id.tv_voltage_protect, device.getValue197());
        dialog.setText(R.id.tv_voltage_protect, toStatusText(device.getValue197()));

        dialog.setValue(R.id.tv_voltage_protect_high, device.getMetric200());
        dialog.setText(R.id.tv_voltage_protect_high, getString(R.string.gacia_settings_voltage_format, TimeFormatter.formatNumber(device.getMetric200(), 2)));

        dialog.setValue(R.id.tv_voltage_protect_low, device.getMetric202());
        dialog.setText(R.id.tv_voltage_protect_low, getString(R.string.gacia_settings_voltage_format, TimeFormatter.formatNumber(device.getMetric202(), 2)));

        dialog.setValue(R.id.tv_voltage_repair, device.getValue198());
        dialog.setText(R.id.tv_voltage_repair, toStatusText(device.getValue198()));

        dialog.setValue(R.id.tv_voltage_repair_threshold, device.getMetric204());
        dialog.setText(R.id.tv_voltage_repair_threshold, getString(R.string.gacia_settings_diagnose_format, TimeFormatter.formatNumber(device.getMetric204(), 2)));
    }

    /**
     * Handles OK and taps on individual fields. OK copies all nine values into device, casting
     * switch fields to Integer and thresholds to Float. Each value must hold that type, which both
     * the seeding and the nested setters keep. Only the OK branch returns true.
     */
    private boolean onVoltageDialogClick(ConfigDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            device.setMetric203((Float) dialog.getValue(R.id.tv_voltage_diagnose));
            device.setValue196((Integer) dialog.getValue(R.id.tv_voltage_warning));
            device.setMetric199((Float) dialog.getValue(R.id.tv_voltage_warning_high));
            device.setMetric201((Float) dialog.getValue(R.id.tv_voltage_warning_low));
            device.setValue197((Integer) dialog.getValue(R.id.tv_voltage_protect));
            device.setMetric200((Float) dialog.getValue(R.id.tv_voltage_protect_high));
            device.setMetric202((Float) dialog.getValue(R.id.tv_voltage_protect_low));
            device.setValue198((Integer) dialog.getValue(R.id.tv_voltage_repair));
            device.setMetric204((Float) dialog.getValue(R.id.tv_voltage_repair_threshold));
            refreshUi();
            return true;
        } else if (id == R.id.tv_voltage_warning) {
            // Switch fields reuse the shared enable/disable chooser, which writes Integer 1 or 0
            // onto the tapped view.
            showChoiceDialog(getString(R.string.gacia_settings_warning_err), (TextView) v);
        } else if (id == R.id.tv_voltage_warning_high) {
            // High limits accept up to five characters with decimals in the range 250 to 285, the
            // same range the fallback checks use.
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_voltage_warning_high))
                    .setHint(R.string.gacia_settings_voltage_warning_high_hint)
                    .setMaxLength(5)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_voltage_warning_high_err, 250f, 285f)
                    .setConfirmListener(value -> setVoltageWarnHighValue(v, value))
                    .show();
        } else if (id == R.id.tv_voltage_warning_low) {
            // Low limits accept up to five characters with decimals in the range 0 to 190, the
            // same range the fallback checks use.
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_voltage_warning_low))
                    .setHint(R.string.gacia_settings_voltage_warning_low_hint)
                    .setMaxLength(5)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_voltage_warning_high_err, 0f, 190f)
                    .setConfirmListener(value -> setVoltageWarnLowValue(v, value))
                    .show();
        } else if (id == R.id.tv_voltage_protect) {
            showChoiceDialog(getString(R.string.gacia_settings_protect_err), (TextView) v);
        } else if (id == R.id.tv_voltage_protect_high) {
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_voltage_protect_high))
                    .setHint(R.string.gacia_settings_voltage_protect_high_hint)
                    .setMaxLength(5)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_voltage_protect_high_err, 250f, 285f)
                    .setConfirmListener(value -> setVoltageProtectHighValue(v, value))
                    .show();
        } else if (id == R.id.tv_voltage_protect_low) {
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_voltage_protect_low))
                    .setHint(R.string.gacia_settings_voltage_protect_low_hint)
                    .setMaxLength(5)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_voltage_protect_low_err, 0f, 190f)
                    .setConfirmListener(value -> setVoltageProtectLowValue(v, value))
                    .show();
        } else if (id == R.id.tv_voltage_diagnose) {
            // The diagnose time accepts up to four characters with decimals in the range 0 to 60.
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_voltage_diagnose))
                    .setHint(R.string.gacia_settings_voltage_diagnose_hint)
                    .setMaxLength(4)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_voltage_diagnose_err, 0f, 60f)
                    .setConfirmListener(value -> setVoltageDiagnoseValue(v, value))
                    .show();
        } else if (id == R.id.tv_voltage_repair) {
            showChoiceDialog(getString(R.string.gacia_settings_voltage_repair), (TextView) v);
        } else if (id == R.id.tv_voltage_repair_threshold) {
            // The repair time uses the same 0 to 60 range and four-character limit as the diagnose
            // time.
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_repair))
                    .setHint(R.string.gacia_settings_voltage_repair_hint)
                    .setMaxLength(4)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_voltage_repair_err, 0f, 60f)
                    .setConfirmListener(value -> setVoltageRepairValue(v, value))
                    .show();
        }
        // Every branch but OK returns false, including the taps that open nested dialogs.
        return false;
    }

    /**
     * Stores the parsed float as the tag that OK reads, and shows the typed text in the label
     * without reformatting. An entry of 260.5 is tagged 260.5f and displayed exactly as typed.
     */
    private boolean setVoltageWarnHighValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_voltage_format, value));
        return true;
    }

    /**
     * Same pattern as the high-limit setter, for the warning low field.
     */
    private boolean setVoltageWarnLowValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_voltage_format, value));
        return true;
    }

    /**
     * Same pattern for the protection high field.
     */
    private boolean setVoltageProtectHighValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_voltage_format, value));
        return true;
    }

    /**
     * Same pattern for the protection low field.
     */
    private boolean setVoltageProtectLowValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_voltage_format, value));
        return true;
    }

    /**
     * Uses the diagnose format, which the repair setter below also uses.
     */
    private boolean setVoltageDiagnoseValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_diagnose_format, value));
        return true;
    }

    /**
     * The repair time shares the diagnose format and the float tag.
     */
    private boolean setVoltageRepairValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_diagnose_format, value));
        return true;
    }

    /**
     * Temperature dialog with five fields. The fallbacks below use the same 45 to 145 and 0 to 60
     * bounds as the entry dialogs, so every seeded value is one the entry dialog would also
     * accept.
     */
    public final void showTemperatureDialog() {
        ConfigDialog dialog = new ConfigDialog(this, R.layout.dialog_gacia_settings_temperature);
        dialog.setTitle(getString(R.string.gacia_settings_temperature))
                .setClickViews(R.id.tv_temperature_warning, R.id.tv_temperature_warning_threshold,
                        R.id.tv_temperature_protect, R.id.tv_temperature_protect_threshold,
                        R.id.tv_temperature_diagnose)
                .setOnViewClickListener(v -> onTemperatureDialogClick(dialog, v))
                .show();

        // A warning threshold outside 45 to 145 becomes 85, and a protection threshold outside it
        // becomes 95. Both are written into device before being shown.
        if (!TimeFormatter.isInRangeFloat(device.getMetric208(), 45.0f, 145.0f)) {
            device.setMetric208(85f);
        }
        if (!TimeFormatter.isInRangeFloat(device.getMetric209(), 45.0f, 145.0f)) {
            device.setMetric209(95f);
        }
        if (!TimeFormatter.isInRangeFloat(device.getMetric210(), 0.0f, 60.0f)) {
            device.setMetric210(5f);
        }

        dialog.setValue(R.id.tv_temperature_warning, device.getValue205());
        dialog.setText(R.id.tv_temperature_warning, toStatusText(device.getValue205()));

        dialog.setValue(R.id.tv_temperature_warning_threshold, device.getMetric208());
        dialog.setText(R.id.tv_temperature_warning_threshold,
                getString(R.string.gacia_settings_temperature_format, TimeFormatter.formatNumber(device.getMetric208(), 2)));

        dialog.setValue(R.id.tv_temperature_protect, device.getValue206());
        dialog.setText(R.id.tv_temperature_protect, toStatusText(device.getValue206()));

        dialog.setValue(R.id.tv_temperature_protect_threshold, device.getMetric209());
        dialog.setText(R.id.tv_temperature_protect_threshold,
                getString(R.string.gacia_settings_temperature_format, TimeFormatter.formatNumber(device.getMetric209(), 2)));

        dialog.setValue(R.id.tv_temperature_diagnose, device.getMetric210());
        dialog.setText(R.id.tv_temperature_diagnose, getString(R.string.gacia_settings_diagnose_format, TimeFormatter.formatNumber(device.getMetric210(), 2)));
    }

    /**
     * OK copies the two switches as Integer and the three numbers as Float into device, then
     * redraws. Only OK returns true.
     */
    private boolean onTemperatureDialogClick(ConfigDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            device.setValue205((Integer) dialog.getValue(R.id.tv_temperature_warning));
            device.setMetric208((Float) dialog.getValue(R.id.tv_temperature_warning_threshold));
            device.setValue206((Integer) dialog.getValue(R.id.tv_temperature_protect));
            device.setMetric209((Float) dialog.getValue(R.id.tv_temperature_protect_threshold));
            device.setMetric210((Float) dialog.getValue(R.id.tv_temperature_diagnose));
            refreshUi();
            return true;
        } else if (id == R.id.tv_temperature_warning) {
            showChoiceDialog(getString(R.string.gacia_settings_warning), (TextView) v);
        } else if (id == R.id.tv_temperature_warning_threshold) {
            // Thresholds accept up to five characters with decimals in the range 45 to 145.
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_warning_threshold))
                    .setHint(R.string.gacia_settings_temperature_warning_threshold_hint)
                    .setMaxLength(5)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_temperature_warning_threshold_err, 45f, 145f)
                    .setConfirmListener(value -> setTemperatureWarnValue(v, value))
                    .show();
        } else if (id == R.id.tv_temperature_protect) {
            showChoiceDialog(getString(R.string.gacia_settings_protect), (TextView) v);
        } else if (id == R.id.tv_temperature_protect_threshold) {
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_protect_threshold))
                    .setHint(R.string.gacia_settings_temperature_protect_threshold_hint)
                    .setMaxLength(5)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_temperature_protect_threshold_err, 45f, 145f)
                    .setConfirmListener(value -> setTemperatureProtectValue(v, value))
                    .show();
        } else if (id == R.id.tv_temperature_diagnose) {
            // The diagnose time accepts up to four characters with decimals in the range 0 to 60.
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_diagnose))
                    .setHint(R.string.gacia_settings_temperature_diagnose_hint)
                    .setMaxLength(4)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_temperature_diagnose_err, 0f, 60f)
                    .setConfirmListener(value -> setTemperatureDiagnoseValue(v, value))
                    .show();
        }
        return false;
    }

    /**
     * Stores a Float tag for OK and shows the typed text with the diagnose format.
     */
    private boolean setTemperatureDiagnoseValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_diagnose_format, value));
        return true;
    }

    /**
     * Stores a Float tag and shows the typed text in the temperature format.
     */
    private boolean setTemperatureProtectValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_temperature_format, value));
        return true;
    }

    /**
     * Same as the protection setter, for the warning threshold.
     */
    private boolean setTemperatureWarnValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_temperature_format, value));
        return true;
    }

    /**
     * Stored leakage thresholds are checked against 0.018 to 0.06, the same bounds as the 18 to 60
     * entry range once divided by 1000. Labels multiply by 1000 and show 0 decimals.
     */
    public final void showLeakageDialog() {
        ConfigDialog dialog = new ConfigDialog(this, R.layout.dialog_gacia_settings_leakage);
        dialog.setTitle(getString(R.string.gacia_settings_leakage))
                .setClickViews(R.id.tv_leakage_warning, R.id.tv_leakage_warning_threshold,
                        R.id.tv_leakage_protect, R.id.tv_leakage_protect_threshold)
                .setOnViewClickListener(v -> onLeakageDialogClick(dialog, v))
                .show();

        // A warning threshold outside range becomes 0.018 and a protection threshold becomes
        // 0.024, which are passed to the labels as 18 and 24.
        if (!TimeFormatter.isInRangeFloat(device.getMetric187(), 0.018f, 0.06f)) {
            device.setMetric187(0.018f);
        }
        if (!TimeFormatter.isInRangeFloat(device.getMetric188(), 0.018f, 0.06f)) {
            device.setMetric188(0.024f);
        }

        dialog.setValue(R.id.tv_leakage_warning, device.getValue185());
        dialog.setText(R.id.tv_leakage_warning, toStatusText(device.getValue185()));

        dialog.setValue(R.id.tv_leakage_warning_threshold, device.getMetric187());
        dialog.setText(R.id.tv_leakage_warning_threshold,
                getString(R.string.gacia_settings_current_m_format,
                        TimeFormatter.formatNumber(device.getMetric187() * 1000, 0)));

        dialog.setValue(R.id.tv_leakage_protect, device.getValue186());
        dialog.setText(R.id.tv_leakage_protect, toStatusText(device.getValue186()));

        dialog.setValue(R.id.tv_leakage_protect_threshold, device.getMetric188());
        dialog.setText(R.id.tv_leakage_protect_threshold,
                getString(R.string.gacia_settings_current_m_format,
                        TimeFormatter.formatNumber(device.getMetric188() * 1000, 0)));
    }

    /**
     * Threshold entry is limited to two characters and parsed with Integer.parseInt, so only whole
     * numbers from 18 to 60 are accepted.
     */
    private boolean onLeakageDialogClick(ConfigDialog dialog, View v) {
        int id = v.getId();
        // OK copies the switches as Integer and the thresholds as the Float tags produced by the
        // leakage setters.
        if (id == R.id.tv_ok) {
            device.setValue185((Integer) dialog.getValue(R.id.tv_leakage_warning));
            device.setMetric187((Float) dialog.getValue(R.id.tv_leakage_warning_threshold));
            device.setValue186((Integer) dialog.getValue(R.id.tv_leakage_protect));
            device.setMetric188((Float) dialog.getValue(R.id.tv_leakage_protect_threshold));
            refreshUi();
            return true;
        } else if (id == R.id.tv_leakage_warning) {
            showChoiceDialog(getString(R.string.gacia_settings_warning), (TextView) v);
        } else if (id == R.id.tv_leakage_warning_threshold) {
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_warning_threshold))
                    .setHint(R.string.gacia_settings_leakage_warning_threshold_hint)
                    .setMaxLength(2)
                    .allowNegative()
                    .setRange(R.string.gacia_settings_leakage_warning_threshold_err, 18f, 60f)
                    .setConfirmListener(value -> setLeakageWarnValue(v, value))
                    .show();
        } else if (id == R.id.tv_leakage_protect) {
            showChoiceDialog(getString(R.string.gacia_settings_protect), (TextView) v);
        } else if (id == R.id.tv_leakage_protect_threshold) {
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_protect_threshold))
                    .setHint(R.string.gacia_settings_leakage_protect_threshold_hint)
                    .setMaxLength(2)
                    .allowNegative()
                    .setRange(R.string.gacia_settings_leakage_protect_threshold_err, 18f, 60f)
                    .setConfirmListener(value -> setLeakageProtectValue(v, value))
                    .show();
        }
        return false;
    }

    // The entered value is in mA; the stored value is in A
    private boolean setLeakageProtectValue(View targetView, String value) {
        // Dividing by 1000f gives the Float tag that OK's cast needs. Entering 30 tags 0.03f,
        // while the label shows the typed 30.
        targetView.setTag(Integer.parseInt(value) / 1000f);
        ((TextView) targetView).setText(getString(R.string.gacia_settings_current_m_format, value));
        return true;
    }

    /**
     * Same conversion for the warning threshold, e.g. an entry of 18 becomes 0.018f.
     */
    private boolean setLeakageWarnValue(View targetView, String value) {
        targetView.setTag(Integer.parseInt(value) / 1000f);
        ((TextView) targetView).setText(getString(R.string.gacia_settings_current_m_format, value));
        return true;
    }

    /**
     * Two switches and no thresholds, so nothing is range-checked before the fields are seeded.
     */
    public final void showImbalanceDialog() {
        ConfigDialog dialog = new ConfigDialog(this, R.layout.dialog_gacia_settings_imbalance);
        dialog.setTitle(getString(R.string.gacia_settings_imbalance))
                .setClickViews(R.id.tv_imbalance_warning, R.id.tv_imbalance_protect)
                .setOnViewClickListener(v -> onImbalanceDialogClick(dialog, v))
                .show();

        dialog.setValue(R.id.tv_imbalance_warning, device.getValue212());
        dialog.setText(R.id.tv_imbalance_warning, toStatusText(device.getValue212()));

        dialog.setValue(R.id.tv_imbalance_protect, device.getValue213());
        dialog.setText(R.id.tv_imbalance_protect, toStatusText(device.getValue213()));
    }

    /**
     * OK copies both switches as Integer into device and redraws. Field taps open the chooser and
     * return false.
     */
    private boolean onImbalanceDialogClick(ConfigDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            device.setValue212((Integer) dialog.getValue(R.id.tv_imbalance_warning));
            device.setValue213((Integer) dialog.getValue(R.id.tv_imbalance_protect));
            refreshUi();
            return true;
        } else if (id == R.id.tv_imbalance_warning) {
            showChoiceDialog(getString(R.string.gacia_settings_warning), (TextView) v);
        } else if (id == R.id.tv_imbalance_protect) {
            showChoiceDialog(getString(R.string.gacia_settings_protect), (TextView) v);
        }
        return false;
    }

    /**
     * Overcurrent dialog with five fields. Out-of-range thresholds default to multiples of
     * metric129, so the rated value chosen on the main screen drives them.
     */
    public final void showOvercurrentDialog() {
        ConfigDialog dialog = new ConfigDialog(this, R.layout.dialog_gacia_settings_overcurrent);
        dialog.setTitle(getString(R.string.gacia_settings_overcurrent))
                .setClickViews(R.id.tv_overcurrent_warning, R.id.tv_overcurrent_warning_threshold,
                        R.id.tv_overcurrent_protect, R.id.tv_overcurrent_protect_threshold,
                        R.id.tv_overcurrent_diagnose)
                .setOnViewClickListener(v -> onOvercurrentDialogClick(dialog, v))
                .show();

        // With 16 selected as metric129, an out-of-range warning threshold becomes 16 × 1.1 = 17.6
        // and a protection threshold 16 × 1.2 = 19.2. Both are then formatted with 2 decimals.
        if (!TimeFormatter.isInRangeFloat(device.getMetric192(), 3.0f, 100.0f)) {
            device.setMetric192(device.getMetric129() * 1.1f);
        }
        if (!TimeFormatter.isInRangeFloat(device.getMetric193(), 3.0f, 100.0f)) {
            device.setMetric193(device.getMetric129() * 1.2f);
        }
        if (!TimeFormatter.isInRangeFloat(device.getMetric194(), 0.0f, 60.0f)) {
            device.setMetric194(5f);
        }

        dialog.setValue(R.id.tv_overcurrent_warning, device.getValue190());
        dialog.setText(R.id.tv_overcurrent_warning, toStatusText(device.getValue190()));

        dialog.setValue(R.id.tv_overcurrent_warning_threshold, device.getMetric192());
        dialog.setText(R.id.tv_overcurrent_warning_threshold,
                getString(R.string.gacia_settings_current_format,
                        TimeFormatter.formatNumber(device.getMetric192(), 2)));

        dialog.setValue(R.id.tv_overcurrent_protect, device.getValue191());
        dialog.setText(R.id.tv_overcurrent_protect, toStatusText(device.getValue191()));

        dialog.setValue(R.id.tv_overcurrent_protect_threshold, device.getMetric193());
        dialog.setText(R.id.tv_overcurrent_protect_threshold,
                getString(R.string.gacia_settings_current_format,
                        TimeFormatter.formatNumber(device.getMetric193(), 2)));

        dialog.setValue(R.id.tv_overcurrent_diagnose, device.getMetric194());
        dialog.setText(R.id.tv_overcurrent_diagnose,
                getString(R.string.gacia_settings_diagnose_format,
                        TimeFormatter.formatNumber(device.getMetric194(), 2)));
    }

    /**
     * OK copies the two switches as Integer and the three numbers as Float into device, then
     * redraws.
     */
    private boolean onOvercurrentDialogClick(ConfigDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            device.setValue190((Integer) dialog.getValue(R.id.tv_overcurrent_warning));
            device.setMetric192((Float) dialog.getValue(R.id.tv_overcurrent_warning_threshold));
            device.setValue191((Integer) dialog.getValue(R.id.tv_overcurrent_protect));
            device.setMetric193((Float) dialog.getValue(R.id.tv_overcurrent_protect_threshold));
            device.setMetric194((Float) dialog.getValue(R.id.tv_overcurrent_diagnose));
            refreshUi();
            return true;
        } else if (id == R.id.tv_overcurrent_warning) {
            showChoiceDialog(getString(R.string.gacia_settings_warning), (TextView) v);
        } else if (id == R.id.tv_overcurrent_warning_threshold) {
            // Thresholds accept up to four characters with decimals in the range 3 to 100. The
            // diagnose entry below allows 0 to 60.
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_warning_threshold))
                    .setHint(R.string.gacia_settings_overcurrent_warning_threshold_hint)
                    .setMaxLength(4)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_overcurrent_warning_threshold_err, 3f, 100f)
                    .setConfirmListener(value -> setOvercurrentWarnValue(v, value))
                    .show();
        } else if (id == R.id.tv_overcurrent_protect) {
            showChoiceDialog(getString(R.string.gacia_settings_protect), (TextView) v);
        } else if (id == R.id.tv_overcurrent_protect_threshold) {
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_protect_threshold))
                    .setHint(R.string.gacia_settings_overcurrent_protect_threshold_hint)
                    .setMaxLength(4)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_overcurrent_protect_threshold_err, 3f, 100f)
                    .setConfirmListener(value -> setOvercurrentProtectValue(v, value))
                    .show();
        } else if (id == R.id.tv_overcurrent_diagnose) {
            new CommonEditTextDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_diagnose))
                    .setHint(R.string.gacia_settings_overcurrent_diagnose_threshold_hint)
                    .setMaxLength(4)
                    .allowDecimal()
                    .setRange(R.string.gacia_settings_overcurrent_diagnose_threshold_err, 0f, 60f)
                    .setConfirmListener(value -> setOvercurrentDiagnoseValue(v, value))
                    .show();
        }
        return false;
    }

    /**
     * Stores a Float tag for OK and shows the typed text with the diagnose format.
     */
    private boolean setOvercurrentDiagnoseValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_diagnose_format, value));
        return true;
    }

    /**
     * Stores a Float tag and shows the typed text in the current format, the same format used for
     * the rated value.
     */
    private boolean setOvercurrentProtectValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_current_format, value));
        return true;
    }

    /**
     * Same as the protection setter, for the warning threshold.
     */
    private boolean setOvercurrentWarnValue(View targetView, String value) {
        targetView.setTag(Float.parseFloat(value));
        ((TextView) targetView).setText(getString(R.string.gacia_settings_current_format, value));
        return true;
    }

    /**
     * Parses both intent extras. refreshUi and every picker use the results, so this must run
     * before either of them.
     */
    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    /**
     * Binds the three title-bar labels that refreshUi writes.
     */
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        modelText = findViewById(R.id.tv_model);
        currentText = findViewById(R.id.tv_current);
        roomText = findViewById(R.id.tv_room);
    }

    /**
     * Takes a snapshot of device as one JSON object and sends it. The returned sequence number is
     * kept so that the matching reply or timeout can be recognised.
     */
    public final void submitSettings() {
        showLoading();
        // Settings are sent under the device's attribute keys
        JSONObject configJson = new JSONObject();
        try {
            configJson.put("room", device.getRoom());
            configJson.put("a4", device.getModel());
            configJson.put("a129", device.getMetric129());
            configJson.put("a185", device.getValue185());
            configJson.put("a186", device.getValue186());
            // Float settings pass through round3 before being put. Switches, room, model and
            // metric129 are put unchanged.
            configJson.put("a187", TimeFormatter.round3(device.getMetric187()));
            configJson.put("a188", TimeFormatter.round3(device.getMetric188()));
            configJson.put("a190", device.getValue190());
            configJson.put("a191", device.getValue191());
            configJson.put("a192", TimeFormatter.round3(device.getMetric192()));
            configJson.put("a193", TimeFormatter.round3(device.getMetric193()));
            configJson.put("a194", TimeFormatter.round3(device.getMetric194()));
            configJson.put("a196", device.getValue196());
            configJson.put("a197", device.getValue197());
            configJson.put("a198", device.getValue198());
            configJson.put("a199", TimeFormatter.round3(device.getMetric199()));
            configJson.put("a200", TimeFormatter.round3(device.getMetric200()));
            configJson.put("a201", TimeFormatter.round3(device.getMetric201()));
            configJson.put("a202", TimeFormatter.round3(device.getMetric202()));
            configJson.put("a203", TimeFormatter.round3(device.getMetric203()));
            configJson.put("a204", TimeFormatter.round3(device.getMetric204()));
            configJson.put("a205", device.getValue205());
            configJson.put("a206", device.getValue206());
            configJson.put("a208", TimeFormatter.round3(device.getMetric208()));
            configJson.put("a209", TimeFormatter.round3(device.getMetric209()));
            configJson.put("a210", TimeFormatter.round3(device.getMetric210()));
            configJson.put("a212", device.getValue212());
            configJson.put("a213", device.getValue213());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoading();
        // A return of -1 means nothing was queued, so the failure path runs at once instead of
        // waiting for an event that will not come.
        saveRequestId = DeviceUpdateApi.setDeviceConfig(device.getSn(), configJson);
        if (saveRequestId == -1) {
            onSaveResult(false);
        }
    }

    /**
     * Each call overwrites loadRequestId, so a reply to an earlier query no longer matches and is
     * ignored.
     */
    public final void loadConfig() {
        showLoading();
        loadRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        // A query that was not sent shows the retry/back dialog at once.
        if (loadRequestId == -1) {
            showLoadError();
        }
    }

    /**
     * The activity registers with EventBus before the query is sent, so this subscriber is already
     * in place when the reply comes. Loading is skipped once a device has been loaded, which keeps
     * unsaved edits when the user returns from another screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (!configLoaded) {
            loadConfig();
        }
    }

    /**
     * Unregistering on stop means a reply or timeout that arrives while stopped is not delivered
     * here. Because configLoaded then stays false, the next onStart queries again.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Sets this activity as the click listener for exactly the nine views that onClick routes.
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        int[] viewIds = new int[] {R.id.tv_room, R.id.tv_model, R.id.tv_current,
                R.id.btn_submit, R.id.layout_voltage, R.id.layout_imbalance,
                R.id.layout_leakage, R.id.layout_overcurrent, R.id.layout_temperature};
        for (int id : viewIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * Data and title-bar views must exist before refreshUi draws the intent copy of the device,
     * which stays on screen until the load started in onStart replaces it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gacia_settings);
        initData();
        initTitleBarViews();
        bindClickListeners();
        refreshUi();
    }
}
