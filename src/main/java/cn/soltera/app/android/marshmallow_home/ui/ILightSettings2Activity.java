/*
 * Lets the user edit one lighting device's settings and push the same configuration to every
 * device in a list passed in through the intent. On start it queries the first device's stored
 * config over MQTT, puts the parsed result in place of that list entry, then queries the scene
 * list. Responses arrive as EventBus events and are matched to the pending request by sequence
 * number. Most edits go straight into the shared device object and call refreshViews, but the PWM
 * and power-up dialogs hold pending values in their views' tags and copy them into device only on
 * OK. Submitting sends the config to each device in turn, advancing on each reply or timeout.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.LightDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ProgressDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SceneDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ILightSettings2Activity extends BaseActivity {

    /**
     * Sequence number of the config publish now awaiting a reply; -1 before any send. It is
     * overwritten for each device during a sync, so only the latest send is matched.
     */
    public int saveRequestId = -1;
    /**
     * Sequence number of the pending scene-list query, matched in both event handlers.
     */
    public int sceneRequestId = -1;
    public PlaceSettingsBean placeSettings;

    public Button btnSubmit;
    public TextView tvCurrentMax;
    public TextView tvLightModel;
    public ConstraintLayout clPwm;
    public TextView tvPwmChannels;
    public TextView tvPwmFreq;
    public ConstraintLayout clPwrUp;
    public TextView tvPwrUpValue;
    public TextView tvPwrUpValue1;
    public TextView tvPwrUpValue2;
    public TextView tvOnTransTime;
    public TextView tvOffTransTime;
    public TextView tvLevelMin;
    public TextView tvLevelMax;
    public TextView tvDimmingCurve;
    public ConfigDialog pwmDialog;
    public ConfigDialog pwrUpDialog;
    public ProgressDialog progressDialog;
    /**
     * Sequence number of the pending device-info query for the first device.
     */
    public int configRequestId = -1;
    /**
     * Set only once scenes load after a successful config query, so onStart reloads on every
     * return until both steps have succeeded.
     */
    private boolean configLoaded = false;
    /**
     * The device whose values every dialog edits and whose values sendNextConfig sends to all
     * targets; always devices.get(0).
     */
    public DeviceBean device;
    /**
     * Targets of the sync, in send order; entry 0 is replaced by the freshly queried device once
     * its config arrives.
     */
    public List<DeviceBean> devices;
    /**
     * Index of the next device to send to; it is bumped before the send, so it also counts devices
     * already attempted.
     */
    public int currentIndex = 0;
    public int successCount = 0;
    public int failCount = 0;
    /**
     * Filled by MqttResponseParser.loadSceneList and used to name the power-up scene and to feed
     * the scene picker.
     */
    public final List<SceneBean> scenes = new ArrayList<>();
    // Channel codes, indexed like R.array.ILight_settings2_pwmChannels
    public final int[] pwmChannelValues = {0, 87, 67, 82, 71, 66};

    /**
     * Positive action of the config error dialog; the true result is passed back to CommonDialog's
     * listener.
     */
    private boolean retryLoadConfig() {
        loadConfig();
        return true;
    }

    /**
     * Routes clicks inside the PWM dialog: OK copies the dialog's pending values into device and
     * returns true, and every other view opens its own editor and returns false.
     */
    private boolean onPwmDialogClick(View view) {
        boolean saved = false;
        int id = view.getId();
        if (id == R.id.tv_ok) {
            savePwmSettings();
            refreshViews();
            saved = true;
        } else if (id == R.id.tv_pwmFreqMin) {
            showPwmFreqMinDialog((TextView) view);
        } else if (id == R.id.tv_pwmFreqMax) {
            showPwmFreqMaxDialog((TextView) view);
        } else if (id == R.id.tv_pwmCh1) {
            showPwmChannelDialog((TextView) view, getString(R.string.ILight_settings2_pwmCh1));
        } else if (id == R.id.tv_pwmCh2) {
            showPwmChannelDialog((TextView) view, getString(R.string.ILight_settings2_pwmCh2));
        } else if (id == R.id.tv_pwmCh3) {
            showPwmChannelDialog((TextView) view, getString(R.string.ILight_settings2_pwmCh3));
        } else if (id == R.id.tv_pwmCh4) {
            showPwmChannelDialog((TextView) view, getString(R.string.ILight_settings2_pwmCh4));
        } else if (id == R.id.tv_pwmCh5) {
            showPwmChannelDialog((TextView) view, getString(R.string.ILight_settings2_pwmCh5));
        }
        return saved;
    }

    /**
     * Same routing for the power-up dialog; only OK returns true, after savePwrUpSettings has read
     * the tags set by the editors.
     */
    private boolean onPwrUpDialogClick(View view) {
        boolean saved = false;
        int id = view.getId();
        if (id == R.id.tv_ok) {
            savePwrUpSettings();
            refreshViews();
            saved = true;
        } else if (id == R.id.tv_pwrUpMode) {
            showPwrUpModeDialog((TextView) view);
        } else if (id == R.id.tv_pwrUpLevel) {
            showLevelDialog((TextView) view);
        } else if (id == R.id.tv_pwrUpKelvin) {
            showKelvinDialog((TextView) view);
        } else if (id == R.id.tv_pwrUpRgb) {
            showRgbDialog((TextView) view);
        } else if (id == R.id.tv_pwrUpScene) {
            showSceneDialog((TextView) view);
        }
        return saved;
    }

    /**
     * The edit dialog's number input and range of 1 to the physical maximum come before this call,
     * so the parse here expects plain digits.
     */
    private boolean applyCurrentMax(String s) {
        device.setCurrentMax(Integer.parseInt(s));
        refreshViews();
        return true;
    }

    /**
     * The ChoiceItem data is the array position built in showDimmingCurveDialog, stored as the
     * delay count and sent under the key a131.
     */
    private void applyDimmingCurve(ChoiceItem choiceItem) {
        device.setDelayCount((int) choiceItem.getData());
        refreshViews();
    }

    /**
     * Input is a percentage and is kept as a fraction: "75" becomes 0.75, and the dialog range
     * 0.01 to 100 maps to 0.0001 to 1.0.
     */
    private boolean applyLevelMax(String s) {
        double v = Double.parseDouble(s) / 100D;
        device.setLevelMax(v);
        refreshViews();
        return true;
    }

    /**
     * Same percent-to-fraction step as applyLevelMax, for the lower bound; "0.5" becomes 0.005.
     */
    private boolean applyLevelMin(String s) {
        double v = Double.parseDouble(s) / 100D;
        device.setLevelMin(v);
        refreshViews();
        return true;
    }

    /**
     * Stores the position of the chosen entry in R.array.ILight_settings2_lightModel; refreshViews
     * maps it back to that array's label.
     */
    private void applyLightModel(ChoiceItem choiceItem) {
        device.setLightModel((int) choiceItem.getData());
        refreshViews();
    }

    /**
     * Value is stored as typed; the dialog limits it to 0 to 65535, so 0 is accepted here.
     */
    private boolean applyOffTransTime(String s) {
        int v = Integer.parseInt(s);
        device.setOffTransTime(v);
        refreshViews();
        return true;
    }

    /**
     * Same as applyOffTransTime, but the dialog range starts at 1.
     */
    private boolean applyOnTransTime(String s) {
        int v = Integer.parseInt(s);
        device.setOnTransTime(v);
        refreshViews();
        return true;
    }

    /**
     * The item's data is its position in the option array, which is used as an index into
     * pwmChannelValues; picking the third option (data 2) tags the view with 82 while showing that
     * option's text. Only the dialog view changes; device is updated in savePwmSettings.
     */
    private boolean applyPwmChannel(TextView tvValue, List<ChoiceItem> choiceItems) {
        tvValue.setText(choiceItems.get(0).getText());
        tvValue.setTag(pwmChannelValues[(int) choiceItems.get(0).getData()]);
        return true;
    }

    /**
     * Only the dialog text changes; savePwmSettings later parses this text into device, so
     * refreshViews here still shows the old frequency.
     */
    private boolean applyPwmFreqMax(TextView tvValue, String s) {
        tvValue.setText(s);
        refreshViews();
        return true;
    }

    /**
     * Counterpart of applyPwmFreqMax for the lower frequency, with the same deferred save through
     * the dialog text.
     */
    private boolean applyPwmFreqMin(TextView tvValue, String s) {
        tvValue.setText(s);
        refreshViews();
        return true;
    }

    /**
     * The tag holds the integer that savePwrUpSettings casts back, while the text is formatted for
     * display; entering "3000" tags 3000.
     */
    private boolean applyKelvin(TextView tvValue, String s) {
        int kelvin = Integer.parseInt(s);
        tvValue.setTag(kelvin);
        tvValue.setText(getString(R.string.format_kelvin, kelvin));
        return true;
    }

    /**
     * The tag is a boxed Double fraction that savePwrUpSettings casts to double; "40" becomes 0.4
     * shown through formatPercent.
     */
    public static boolean applyLevel(TextView tvValue, String s) {
        double level = Double.parseDouble(s) / 100D;
        tvValue.setTag(level);
        tvValue.setText(LightLevelUtils.formatPercent(level));
        return true;
    }

    /**
     * Updates the mode view and at once redraws the dialog, so the level, kelvin, color and scene
     * rows appear or hide for the new mode before OK.
     */
    private boolean applyPwrUpMode(TextView tvValue, List<ChoiceItem> choiceItems) {
        int pwrUpMode = (int) choiceItems.get(0).getData();
        tvValue.setText(choiceItems.get(0).getText());
        tvValue.setTag(pwrUpMode);
        refreshPwrUpDialog(pwrUpMode);
        return true;
    }

    /**
     * Text is read as hexadecimal, so "FF8000" gives 16744448; non-hex input returns false and
     * leaves the tag and text unchanged.
     */
    public static boolean applyRgb(TextView tvValue, String s) {
        int rgb;
        try {
            rgb = Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return false;
        }
        tvValue.setTag(rgb);
        tvValue.setText("#" + LightDialog.toHexColor(rgb));
        return true;
    }

    /**
     * The scene id goes into the tag, which savePwrUpSettings reads; the shown name is only for
     * display.
     */
    public static void applyScene(TextView tvValue, SceneBean sceneBean) {
        tvValue.setTag(sceneBean.getId());
        tvValue.setText(sceneBean.getName());
    }

    /**
     * Builds a new ConfigDialog on every call and keeps it in pwmDialog, which refreshPwmDialog,
     * savePwmSettings and the click handler all read.
     */
    public final void showPwmDialog() {
        (pwmDialog = new ConfigDialog(this, R.layout.dialog_pwm_config))
                .setTitle(getString(R.string.ILight_settings2_pwm))
                .setClickViews(
                        R.id.tv_pwmFreqMin,
                        R.id.tv_pwmFreqMax,
                        R.id.tv_pwmCh1,
                        R.id.tv_pwmCh2,
                        R.id.tv_pwmCh3,
                        R.id.tv_pwmCh4,
                        R.id.tv_pwmCh5)
                .setOnViewClickListener(this::onPwmDialogClick)
                .show();
        // Filled from device after show, so each opening starts from the saved values, not from
        // edits left in an earlier dialog.
        refreshPwmDialog();
    }

    /**
     * Shows one channel row per entry of the device's channel array, up to five, and hides rows
     * past its length; each visible row's tag gets the raw channel code that savePwmSettings reads
     * back.
     */
    public final void refreshPwmDialog() {
        pwmDialog.setText(R.id.tv_pwmFreqMin, Integer.toString(device.getPwmFreqMin()));
        pwmDialog.setText(R.id.tv_pwmFreqMax, Integer.toString(device.getPwmFreqMax()));
        final TextView tvPwmCh1 = pwmDialog.findViewById(R.id.tv_pwmCh1);
        final TextView tvPwmCh2 = pwmDialog.findViewById(R.id.tv_pwmCh2);
        final TextView tvPwmCh3 = pwmDialog.findViewById(R.id.tv_pwmCh3);
        final TextView tvPwmCh4 = pwmDialog.findViewById(R.id.tv_pwmCh4);
        final TextView tvPwmCh5 = pwmDialog.findViewById(R.id.tv_pwmCh5);
        // Each branch tests its own length, so a three-channel device shows rows 1 to 3 and hides
        // rows 4 and 5.
        int[] pwmChannels = device.getPwmChannels();
        if (pwmChannels.length >= 5) {
            tvPwmCh5.setVisibility(View.VISIBLE);
            tvPwmCh5.setText(channelLabel(pwmChannels[4]));
            tvPwmCh5.setTag(pwmChannels[4]);
        } else {
            tvPwmCh5.setVisibility(View.GONE);
        }
        if (pwmChannels.length >= 4) {
            tvPwmCh4.setVisibility(View.VISIBLE);
            tvPwmCh4.setText(channelLabel(pwmChannels[3]));
            tvPwmCh4.setTag(pwmChannels[3]);
        } else {
            tvPwmCh4.setVisibility(View.GONE);
        }
        if (pwmChannels.length >= 3) {
            tvPwmCh3.setVisibility(View.VISIBLE);
            tvPwmCh3.setText(channelLabel(pwmChannels[2]));
            tvPwmCh3.setTag(pwmChannels[2]);
        } else {
            tvPwmCh3.setVisibility(View.GONE);
        }
        if (pwmChannels.length >= 2) {
            tvPwmCh2.setVisibility(View.VISIBLE);
            tvPwmCh2.setText(channelLabel(pwmChannels[1]));
            tvPwmCh2.setTag(pwmChannels[1]);
        } else {
            tvPwmCh2.setVisibility(View.GONE);
        }
        if (pwmChannels.length >= 1) {
            tvPwmCh1.setVisibility(View.VISIBLE);
            tvPwmCh1.setText(channelLabel(pwmChannels[0]));
            tvPwmCh1.setTag(pwmChannels[0]);
        } else {
            tvPwmCh1.setVisibility(View.GONE);
        }
    }

    /**
     * Reverse lookup from a channel code to its label by position in pwmChannelValues: 71 gives
     * the fifth label, and a code not in the table, such as 99, is shown as "99".
     */
    public final String channelLabel(int value) {
        String[] options = getResources().getStringArray(R.array.ILight_settings2_pwmChannels);
        for (int index = 0; index < pwmChannelValues.length; index++) {
            if (pwmChannelValues[index] == value) {
                return options[index];
            }
        }
        return Integer.toString(value);
    }

    /**
     * Like showPwmDialog, a new dialog per call kept in pwrUpDialog, then filled from the device's
     * current power-up mode.
     */
    public final void showPwrUpDialog() {
        (pwrUpDialog = new ConfigDialog(this, R.layout.dialog_pwrup_config))
                .setTitle(getString(R.string.ILight_settings2_pwrUpMode))
                .setClickViews(
                        R.id.tv_pwrUpMode,
                        R.id.tv_pwrUpLevel,
                        R.id.tv_pwrUpKelvin,
                        R.id.tv_pwrUpRgb,
                        R.id.tv_pwrUpScene)
                .setOnViewClickListener(this::onPwrUpDialogClick)
                .show();
        // Passing the saved mode sets the mode tag, which savePwrUpSettings needs before its first
        // cast.
        refreshPwrUpDialog(device.getPwrUpMode());
    }

    /**
     * Sets the mode row and shows only the rows that mode uses: level for 3 and 4, kelvin for 3,
     * color for 4, scene for 5; other modes show none of them.
     */
    public final void refreshPwrUpDialog(int pwrUpMode) {
        final TextView tvPwrUpMode = pwrUpDialog.findViewById(R.id.tv_pwrUpMode);
        tvPwrUpMode.setText(pwrUpModeLabel(pwrUpMode));
        tvPwrUpMode.setTag(pwrUpMode);

        if (pwrUpMode == 3 || pwrUpMode == 4) {
            pwrUpDialog.setVisibility(R.id.tv_pwrUpLevel, View.VISIBLE);
            final TextView tvPwrUpLevel = pwrUpDialog.findViewById(R.id.tv_pwrUpLevel);
            // Only an empty row is seeded from device, so values already picked in this dialog
            // survive switching the mode back and forth.
            if (TextUtils.isEmpty(tvPwrUpLevel.getText())) {
                tvPwrUpLevel.setText(LightLevelUtils.formatPercent(device.getPwrUpLevel()));
                tvPwrUpLevel.setTag(device.getPwrUpLevel());
            }
        } else {
            pwrUpDialog.setVisibility(R.id.tv_pwrUpLevel, View.GONE);
        }

        if (pwrUpMode == 3) {
            pwrUpDialog.setVisibility(R.id.tv_pwrUpKelvin, View.VISIBLE);
            final TextView tvPwrUpKelvin = pwrUpDialog.findViewById(R.id.tv_pwrUpKelvin);
            if (TextUtils.isEmpty(tvPwrUpKelvin.getText())) {
                tvPwrUpKelvin.setText(device.getPwrUpKelvin() + "K");
                tvPwrUpKelvin.setTag(device.getPwrUpKelvin());
            }
        } else {
            pwrUpDialog.setVisibility(R.id.tv_pwrUpKelvin, View.GONE);
        }

        if (pwrUpMode == 4) {
            pwrUpDialog.setVisibility(R.id.tv_pwrUpRgb, View.VISIBLE);
            final TextView tvPwrUpRgb = pwrUpDialog.findViewById(R.id.tv_pwrUpRgb);
            if (TextUtils.isEmpty(tvPwrUpRgb.getText())) {
                tvPwrUpRgb.setText("#" + LightDialog.toHexColor(device.getPwrUpRgb()));
                tvPwrUpRgb.setTag(device.getPwrUpRgb());
            }
        } else {
            pwrUpDialog.setVisibility(R.id.tv_pwrUpRgb, View.GONE);
        }

        if (pwrUpMode == 5) {
            pwrUpDialog.setVisibility(R.id.tv_pwrUpScene, View.VISIBLE);
            final TextView tvPwrUpScene = pwrUpDialog.findViewById(R.id.tv_pwrUpScene);
            // Checks the tag, not the text, because the scene row is seeded only when the saved
            // scene id is found in scenes; if it is not found the row stays untagged.
            if (tvPwrUpScene.getTag() == null) {
                SceneBean scene = SceneBean.findById(scenes, device.getPwrUpScene());
                if (scene != null) {
                    tvPwrUpScene.setText(scene.getName());
                    tvPwrUpScene.setTag(device.getPwrUpScene());
                }
            }
        } else {
            pwrUpDialog.setVisibility(R.id.tv_pwrUpScene, View.GONE);
        }
    }

    /**
     * Mode numbers are positions in R.array.ILight_settings2_pwrUpMode; a mode outside the array,
     * including a negative one, is shown as its number.
     */
    public final String pwrUpModeLabel(int mode) {
        String[] options = getResources().getStringArray(R.array.ILight_settings2_pwrUpMode);
        return mode < options.length && mode >= 0 ? options[mode] : Integer.toString(mode);
    }

    /**
     * One step of the sync: sends device's settings to devices[currentIndex] and returns; the next
     * step is started by onConfigSent once a reply or timeout arrives, and the chain ends quietly
     * when the index reaches the list size.
     */
    public final void sendNextConfig() {
        if (currentIndex >= devices.size()) {
            return;
        }

        // The target only supplies the serial number; every value below is taken from device, so
        // all targets receive the same settings.
        DeviceBean item = devices.get(currentIndex);
        String deviceUid = item.getSn();
        // Advanced before sending so that a failed send's recursive call moves on to the next
        // device.
        currentIndex++;

        JSONObject config = new JSONObject();
        try {
            config.put("currentMax", device.getCurrentMax());
            config.put("lightModel", device.getLightModel());
            config.put("a131", device.getDelayCount());
            // PWM keys are written only when the device has channels; frequencies travel with
            // them.
            if (device.getPwmChannels() != null && device.getPwmChannels().length > 0) {
                config.put("pwmChannels", new JSONArray(device.getPwmChannels()));

                config.put("pwmFreqMin", device.getPwmFreqMin());
                config.put("pwmFreqMax", device.getPwmFreqMax());
            }
            config.put("pwrUpMode", device.getPwrUpMode());
            // Optional keys follow the same mode rules as the dialog: level for 3 and 4, kelvin
            // for 3, rgb for 4, scene for 5.
            if (device.getPwrUpMode() == 3 || device.getPwrUpMode() == 4) {
                config.put("pwrUpLevel", device.getPwrUpLevel());
            }
            if (device.getPwrUpMode() == 3) {
                config.put("pwrUpKelvin", device.getPwrUpKelvin());
            }
            if (device.getPwrUpMode() == 4) {
                config.put("pwrUpRgb", device.getPwrUpRgb());
            }
            if (device.getPwrUpMode() == 5) {
                config.put("pwrUpScene", device.getPwrUpScene());
            }
            config.put("onTransTime", device.getOnTransTime());
            config.put("offTransTime", device.getOffTransTime());
            config.put("levelMin", device.getLevelMin());
            config.put("levelMax", device.getLevelMax());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A -1 id is handled as a send that did not go out: it is counted as a failure at once and
        // the loop continues without waiting for an event.
        saveRequestId = DeviceUpdateApi.setDeviceConfig(deviceUid, config);
        if (saveRequestId == -1) {
            onConfigSent(true);
        }
    }

    /**
     * Counters are reset before the progress dialog is shown, so a repeated submit starts a fresh
     * count; with three devices the dialog first shows 3 total, 0 processed.
     */
    public final void startSync() {
        failCount = 0;
        currentIndex = 0;
        successCount = 0;
        showSyncProgress(devices.size(), failCount, successCount, currentIndex);

        sendNextConfig();
    }

    /**
     * Called from a reply, a timeout or a failed publish; e.g. replies of 0 then an error for two
     * devices give success 1, fail 1, processed 2.
     */
    public final void onConfigSent(boolean fail) {
        if (!fail) {
            successCount++;
        } else {
            failCount++;
        }
        showSyncProgress(devices.size(), failCount, successCount, currentIndex);

        sendNextConfig();
    }

    /**
     * The ProgressDialog is created once and reused, so later syncs update the same dialog.
     */
    public final void showSyncProgress(int total, int fail, int success, int processed) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setData(
                        total,
                        fail,
                        success,
                        processed)
                .show();
    }

    /**
     * Hint and range both use the device's physical maximum, so the accepted value is 1 to
     * getCurrentPhyMax.
     */
    public final void showCurrentMaxDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_settings2_currentMax))
                .setHint(getString(R.string.ILight_settings2_currentMax_range, device.getCurrentPhyMax()))
                .setMaxLength(5)
                .setNumberInput()
                .setText(Integer.toString(device.getCurrentMax()))
                .setRange(getString(R.string.ILight_settings2_currentMax_range, device.getCurrentPhyMax()), 1, device.getCurrentPhyMax())
                .setConfirmListener(this::applyCurrentMax)
                .show();
    }

    /**
     * Items are numbered by array position, which applyDimmingCurve stores as the delay count.
     */
    public final void showDimmingCurveDialog() {
        String[] lightModels = getResources().getStringArray(R.array.ILight_settings2_dimming_curve);
        List<ChoiceItem> choiceItems = new ArrayList<>();
        for (int index = 0; index < lightModels.length; index++) {
            choiceItems.add(new ChoiceItem(index, lightModels[index]));
        }
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ILight_settings2_dimming_curve))
                .setItems(choiceItems)
                .setSelectListener(this::applyDimmingCurve)
                .show();
    }

    /**
     * Starts from the stored fraction shown as a percent value and limits input to 0.01 to 100
     * percent.
     */
    public final void showLevelMaxDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_settings2_levelMax))
                .setHint(R.string.ILight_settings2_level_range)
                .setMaxLength(6)
                .allowDecimal()
                .setText(LightLevelUtils.formatPercentValue(device.getLevelMax()))
                .setRange(R.string.ILight_settings2_level_range, 0.01D, 100D)
                .setConfirmListener(this::applyLevelMax)
                .show();
    }

    public final void showLevelMinDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_settings2_levelMin))
                .setHint(R.string.ILight_settings2_level_range)
                .setMaxLength(6)
                .allowDecimal()
                .setText(LightLevelUtils.formatPercentValue(device.getLevelMin()))
                .setRange(R.string.ILight_settings2_level_range, 0.01D, 100D)
                .setConfirmListener(this::applyLevelMin)
                .show();
    }

    /**
     * Same position numbering as the dimming curve picker, stored by applyLightModel.
     */
    public final void showLightModelDialog() {
        String[] lightModels = getResources().getStringArray(R.array.ILight_settings2_lightModel);
        List<ChoiceItem> choiceItems = new ArrayList<>();
        for (int index = 0; index < lightModels.length; index++) {
            choiceItems.add(new ChoiceItem(index, lightModels[index]));
        }
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ILight_settings2_lightModel))
                .setItems(choiceItems)
                .setSelectListener(this::applyLightModel)
                .show();
    }

    /**
     * Off time may be 0, while the on-time dialog below requires at least 1; both share the same
     * range text.
     */
    public final void showOffTransTimeDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_settings2_offTransTime))
                .setHint(R.string.ILight_settings2_onTransTime_range)
                .setMaxLength(5)
                .setNumberInput()
                .setText(Integer.toString(device.getOffTransTime()))
                .setRange(R.string.ILight_settings2_onTransTime_range, 0, 65535)
                .setConfirmListener(this::applyOffTransTime)
                .show();
    }

    /**
     * Range 1 to 65535 with at most five digits.
     */
    public final void showOnTransTimeDialog() {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_settings2_onTransTime))
                .setHint(R.string.ILight_settings2_onTransTime_range)
                .setMaxLength(5)
                .setNumberInput()
                .setText(Integer.toString(device.getOnTransTime()))
                .setRange(R.string.ILight_settings2_onTransTime_range, 1, 65535)
                .setConfirmListener(this::applyOnTransTime)
                .show();
    }

    /**
     * Frequencies are parsed from the dialog text set by the frequency editors; each channel row's
     * tag goes to the matching index of the device's channel array.
     */
    public final void savePwmSettings() {
        device.setPwmFreqMin(Integer.parseInt(pwmDialog.getViewText(R.id.tv_pwmFreqMin)));
        device.setPwmFreqMax(Integer.parseInt(pwmDialog.getViewText(R.id.tv_pwmFreqMax)));
        final TextView tvPwmCh1 = pwmDialog.findViewById(R.id.tv_pwmCh1);
        final TextView tvPwmCh2 = pwmDialog.findViewById(R.id.tv_pwmCh2);
        final TextView tvPwmCh3 = pwmDialog.findViewById(R.id.tv_pwmCh3);
        final TextView tvPwmCh4 = pwmDialog.findViewById(R.id.tv_pwmCh4);
        final TextView tvPwmCh5 = pwmDialog.findViewById(R.id.tv_pwmCh5);
        // Each index is written only if the array is that long, which matches the rows
        // refreshPwmDialog left visible and tagged.
        if (device.getPwmChannels().length > 0) {
            device.getPwmChannels()[0] = (int) tvPwmCh1.getTag();
        }
        if (device.getPwmChannels().length > 1) {
            device.getPwmChannels()[1] = (int) tvPwmCh2.getTag();
        }
        if (device.getPwmChannels().length > 2) {
            device.getPwmChannels()[2] = (int) tvPwmCh3.getTag();
        }
        if (device.getPwmChannels().length > 3) {
            device.getPwmChannels()[3] = (int) tvPwmCh4.getTag();
        }
        if (device.getPwmChannels().length > 4) {
            device.getPwmChannels()[4] = (int) tvPwmCh5.getTag();
        }
    }

    /**
     * Items carry their array position; the filter listener maps that to a channel code through
     * applyPwmChannel.
     */
    public final void showPwmChannelDialog(final TextView tvValue, String label) {
        String[] options = getResources().getStringArray(R.array.ILight_settings2_pwmChannels);
        List<ChoiceItem> choiceItems = new ArrayList<>();
        for (int index = 0; index < options.length; index++) {
            choiceItems.add(new ChoiceItem(index, options[index]));
        }
        new ChoiceDialog(this)
                .setTitleText2(label)
                .setItems(choiceItems)
                .setFilterListener(it -> applyPwmChannel(tvValue, it))
                .show();
    }

    /**
     * Starts from the row's current text and allows 100 to 65535.
     */
    public final void showPwmFreqMaxDialog(final TextView tvValue) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_settings2_pwmFreqMax))
                .setHint(R.string.ILight_settings2_pwmFreqRange)
                .setMaxLength(6)
                .setNumberInput()
                .setText(tvValue.getText().toString())
                .setRange(R.string.ILight_settings2_pwmFreqRange, 100, 65535)
                .setConfirmListener(it -> applyPwmFreqMax(tvValue, it))
                .show();
    }

    public final void showPwmFreqMinDialog(final TextView tvValue) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_settings2_pwmFreqMin))
                .setHint(getString(R.string.ILight_settings2_pwmFreqRange))
                .setMaxLength(6)
                .setNumberInput()
                .setText(tvValue.getText().toString())
                .setRange(R.string.ILight_settings2_pwmFreqRange, 100, 65535)
                .setConfirmListener(it -> applyPwmFreqMin(tvValue, it))
                .show();
    }

    /**
     * Reads the mode tag and only the tags that mode uses; those rows were seeded in
     * refreshPwrUpDialog, so their tags are set when read.
     */
    public final void savePwrUpSettings() {
        int pwrUpMode = (int) pwrUpDialog.findViewById(R.id.tv_pwrUpMode).getTag();
        device.setPwrUpMode(pwrUpMode);

        if (pwrUpMode == 3 || pwrUpMode == 4) {
            double pwrUpLevel = (double) pwrUpDialog.findViewById(R.id.tv_pwrUpLevel).getTag();
            device.setPwrUpLevel(pwrUpLevel);
        }

        if (pwrUpMode == 3) {
            int pwrUpKelvin = (int) pwrUpDialog.findViewById(R.id.tv_pwrUpKelvin).getTag();
            device.setPwrUpKelvin(pwrUpKelvin);
        }

        if (pwrUpMode == 4) {
            int pwrUpRgb = (int) pwrUpDialog.findViewById(R.id.tv_pwrUpRgb).getTag();
            device.setPwrUpRgb(pwrUpRgb);
        }

        // An untagged scene row keeps the device's previous scene id.
        if (pwrUpMode == 5) {
            Object sceneTag = pwrUpDialog.findViewById(R.id.tv_pwrUpScene).getTag();
            if (sceneTag != null) {
                device.setPwrUpScene((int) sceneTag);
            }
        }
    }

    /**
     * Opens empty, unlike the top-level editors, and accepts 2700 to 6500.
     */
    public final void showKelvinDialog(final TextView tvValue) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_kelvin))
                .setHint(R.string.ILight_settings2_kelvin_range)
                .setMaxLength(6)
                .setNumberInput()
                .setRange(R.string.ILight_settings2_kelvin_range, 2700, 6500)
                .setConfirmListener(it -> applyKelvin(tvValue, it))
                .show();
    }

    /**
     * Opens empty; input is a percent from 0.01 to 100 and applyLevel stores it as a fraction.
     */
    public final void showLevelDialog(final TextView tvValue) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_level))
                .setHint(R.string.ILight_settings2_level_range)
                .setMaxLength(6)
                .allowDecimal()
                .setRange(R.string.ILight_settings2_level_range, 0.01D, 100D)
                .setConfirmListener(it -> applyLevel(tvValue, it))
                .show();
    }

    /**
     * Mode numbers are list positions, matching pwrUpModeLabel's lookup.
     */
    public final void showPwrUpModeDialog(final TextView tvValue) {
        String[] lightModels = getResources().getStringArray(R.array.ILight_settings2_pwrUpMode);
        List<ChoiceItem> choiceItems = new ArrayList<>();
        for (int index = 0; index < lightModels.length; index++) {
            choiceItems.add(new ChoiceItem(index, lightModels[index]));
        }
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ILight_settings2_pwrUpMode))
                .setItems(choiceItems)
                .setFilterListener(it -> applyPwrUpMode(tvValue, it))
                .show();
    }

    /**
     * A blank entry is rejected through setEmptyError; parse errors are handled in applyRgb.
     */
    public final void showRgbDialog(final TextView tvValue) {
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ILight_color))
                .setHint(R.string.ILight_settings2_rgb_hint)
                .setMaxLength(6)
                .digits("")
                .setEmptyError(R.string.ILight_settings2_rgb_null)
                .setConfirmListener(it -> applyRgb(tvValue, it))
                .show();
    }

    /**
     * With no loaded scenes only a toast is shown, so no scene can be picked until the scene query
     * has succeeded.
     */
    public final void showSceneDialog(TextView tvValue) {
        if (scenes == null || scenes.isEmpty()) {
            showLongToast(R.string.ILight_settings2_scene_null);
        } else {
            new SceneDialog(this)
                    .setScenes(scenes)
                    .setPlaceSettings(placeSettings)
                    .setSceneListener(sceneBean -> applyScene(tvValue, sceneBean))
                    .show();
        }
    }

    /**
     * Redraws every summary row from device; it is called after each edit, after scene loading and
     * after a scene error.
     */
    public final void refreshViews() {
        tvCurrentMax.setText(String.valueOf(device.getCurrentMax()));

        int lightModel = device.getLightModel();
        String[] lightModels = getResources().getStringArray(R.array.ILight_settings2_lightModel);
        // Out-of-range indexes fall back to the first label, so a device value of 7 with a
        // five-entry array shows entry 0.
        if (lightModel < 0 || lightModel >= lightModels.length) {
            lightModel = 0;
        }
        tvLightModel.setText(lightModels[lightModel]);

        int dimmingCurve = device.getDelayCount();
        String[] dimmingCurves = getResources().getStringArray(R.array.ILight_settings2_dimming_curve);
        if (dimmingCurve < 0 || dimmingCurve >= dimmingCurves.length) {
            dimmingCurve = 0;
        }
        tvDimmingCurve.setText(dimmingCurves[dimmingCurve]);

        // With no channels the whole PWM row is hidden; otherwise labels are joined, e.g. codes 87
        // and 67 give "label | label".
        int[] pwmChannels = device.getPwmChannels();
        if (pwmChannels != null && pwmChannels.length > 0) {
            clPwm.setVisibility(View.VISIBLE);
            String pwmChannelsStr = channelLabel(pwmChannels[0]);
            for (int index = 1; index < pwmChannels.length; index++) {
                pwmChannelsStr += " | " + channelLabel(pwmChannels[index]);
            }
            tvPwmChannels.setText(pwmChannelsStr);
            String pwmFreqStr = Integer.toString(device.getPwmFreqMin());
            // Equal frequencies show once, e.g. "500Hz"; different ones give a range, e.g. "200 -
            // 1000Hz".
            if (device.getPwmFreqMin() != device.getPwmFreqMax()) {
                pwmFreqStr += " - " + device.getPwmFreqMax();
            }
            pwmFreqStr += "Hz";
            tvPwmFreq.setText(pwmFreqStr);
        } else {
            clPwm.setVisibility(View.GONE);
        }

        // Modes 0, 1, 2 and 5 use the single value row; any other mode uses the two-row layout
        // with the level on the first row.
        int pwrUpMode = device.getPwrUpMode();
        if (pwrUpMode == 0 || pwrUpMode == 1 || pwrUpMode == 2 || pwrUpMode == 5) {
            tvPwrUpValue.setVisibility(View.VISIBLE);
            tvPwrUpValue1.setVisibility(View.GONE);
            tvPwrUpValue2.setVisibility(View.GONE);
            if (pwrUpMode == 5) {
                String scene = SceneBean.getNameById(scenes, device.getPwrUpScene());
                tvPwrUpValue.setText(getString(R.string.ILight_settings2_pwrUpMode_scene, scene));
            } else {
                tvPwrUpValue.setText(pwrUpModeLabel(pwrUpMode));
            }
        } else {
            tvPwrUpValue.setVisibility(View.GONE);
            tvPwrUpValue1.setVisibility(View.VISIBLE);
            tvPwrUpValue2.setVisibility(View.VISIBLE);
            tvPwrUpValue1.setText(getString(R.string.ILight_settings2_pwrUpMode_level, LightLevelUtils.formatPercent(device.getPwrUpLevel())));
            if (pwrUpMode == 3) {
                tvPwrUpValue2.setText(getString(R.string.format_kelvin, device.getPwrUpKelvin()));
                tvPwrUpValue2.setText(getString(R.string.ILight_settings2_pwrUpMode_kelvin, device.getPwrUpKelvin()));
            } else if (pwrUpMode == 4) {
                tvPwrUpValue2.setText(getString(R.string.ILight_settings2_pwrUpMode_color, LightDialog.toHexColor(device.getPwrUpRgb())));
            }
        }

        tvOnTransTime.setText(String.valueOf(device.getOnTransTime()));
        tvOffTransTime.setText(String.valueOf(device.getOffTransTime()));
        tvLevelMin.setText(LightLevelUtils.formatPercent(device.getLevelMin()));
        tvLevelMax.setText(LightLevelUtils.formatPercent(device.getLevelMax()));
    }

    /**
     * Always queries the first device in the list; the reply handled in onMqttMessageEvent starts
     * the scene query.
     */
    public final void loadConfig() {
        showLoading();
        configRequestId = DeviceUpdateApi.queryDeviceInfo(devices.get(0).getSn());
        // A -1 id means no query went out, so the error dialog with retry is shown at once.
        if (configRequestId == -1) {
            showConfigError();
        }
    }

    public final void showConfigError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::retryLoadConfig)
                .show();
    }

    public final void loadScenes() {
        requestScenes();
    }

    /**
     * A -1 id is handled like a failed reply.
     */
    public final void requestScenes() {
        sceneRequestId = DeviceUpdateApi.queryAllScenes();
        if (sceneRequestId == -1) {
            showSceneError();
        }
    }

    /**
     * The summary is still drawn from the current device, but configLoaded stays false, so the
     * next onStart reloads both config and scenes.
     */
    public final void showSceneError() {
        dismissLoading();
        showShortToast(StringResUtil.getMessage(this, R.string.err_get_scene));
        refreshViews();
    }

    /**
     * Final step of loading: marks it done so onStart will not query again, then draws the
     * summary.
     */
    public final void onScenesLoaded() {
        configLoaded = true;
        dismissLoading();
        refreshViews();
    }

    /**
     * Dispatches the summary rows' clicks to their editors; the submit button starts the sync.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.btn_submit) {
            startSync();
        } else if (id == R.id.tv_currentMax) {
            showCurrentMaxDialog();
        } else if (id == R.id.tv_lightModel) {
            showLightModelDialog();
        } else if (id == R.id.cl_pwm) {
            showPwmDialog();
        } else if (id == R.id.cl_pwrUp) {
            showPwrUpDialog();
        } else if (id == R.id.tv_onTransTime) {
            showOnTransTimeDialog();
        } else if (id == R.id.tv_offTransTime) {
            showOffTransTimeDialog();
        } else if (id == R.id.tv_levelMin) {
            showLevelMinDialog();
        } else if (id == R.id.tv_levelMax) {
            showLevelMaxDialog();
        } else if (id == R.id.tv_DimmingCurve) {
            showDimmingCurveDialog();
        }
    }

    /**
     * Data must be read before views, since the title needs placeSettings and device, and views
     * must be found before listeners and refreshViews use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ilight_settings2);
        initData();
        initTitleBarViews();
        bindClickListeners();

        refreshViews();
    }

    /**
     * Runs on the main thread, so the handlers may touch views directly; an event whose seq
     * matches no pending request is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getSeq();
        int code = event.getRet();
        // A return code of 0 counts as success; any other code counts as a failure.
        if (requestId == saveRequestId) {
            boolean saveFailed = code != 0;
            onConfigSent(saveFailed);
        } else if (requestId == sceneRequestId) {
            boolean loaded = MqttResponseParser.loadSceneList(event, scenes);
            if (loaded) {
                onScenesLoaded();
            } else {
                showSceneError();
            }
        } else if (requestId == configRequestId) {
            // The parsed device takes entry 0's place and becomes device, so later edits and the
            // sync start from the values the hardware reported.
            DeviceBean bean = MqttResponseParser.parseDevice(event);
            if (bean != null) {
                devices.remove(0);
                devices.add(0, bean);
                device = devices.get(0);
                loadScenes();
            } else {
                showConfigError();
            }

        }
    }

    /**
     * A timeout is handled like a failed reply for whichever request it belongs to.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getSeq();
        if (requestId == saveRequestId) {
            onConfigSent(true);
        } else if (requestId == sceneRequestId) {
            showSceneError();
        } else if (requestId == configRequestId) {
            showConfigError();
        }
    }

    /**
     * Registered here and unregistered in onStop, so replies arriving while stopped are not
     * delivered.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        // Loads only until a full load has succeeded.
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
     * Expects a non-empty devices extra; placeSettings is used for the title and the scene dialog.
     */
    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
        // The first device is the one shown and edited.
        device = devices.get(0);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        btnSubmit.setOnClickListener(this);
        tvCurrentMax.setOnClickListener(this);
        tvLightModel.setOnClickListener(this);
        clPwm.setOnClickListener(this);
        clPwrUp.setOnClickListener(this);
        tvOnTransTime.setOnClickListener(this);
        tvOffTransTime.setOnClickListener(this);
        tvLevelMin.setOnClickListener(this);
        tvLevelMax.setOnClickListener(this);
        tvDimmingCurve.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        // The title names the first device together with its room from placeSettings.
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        btnSubmit = findViewById(R.id.btn_submit);
        tvCurrentMax = findViewById(R.id.tv_currentMax);
        tvLightModel = findViewById(R.id.tv_lightModel);
        clPwm = findViewById(R.id.cl_pwm);
        tvPwmChannels = findViewById(R.id.tv_pwmChannels);
        tvPwmFreq = findViewById(R.id.tv_pwmFreq);
        clPwrUp = findViewById(R.id.cl_pwrUp);
        tvPwrUpValue = findViewById(R.id.tv_pwrUpValue);
        tvPwrUpValue1 = findViewById(R.id.tv_pwrUpValue1);
        tvPwrUpValue2 = findViewById(R.id.tv_pwrUpValue2);
        tvOnTransTime = findViewById(R.id.tv_onTransTime);
        tvOffTransTime = findViewById(R.id.tv_offTransTime);
        tvLevelMin = findViewById(R.id.tv_levelMin);
        tvLevelMax = findViewById(R.id.tv_levelMax);
        tvDimmingCurve = findViewById(R.id.tv_DimmingCurve);
    }

}
