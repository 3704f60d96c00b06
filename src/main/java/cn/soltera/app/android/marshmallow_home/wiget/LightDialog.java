/*
 * Shows a bottom sheet that switches one or more lights on or off and sets their brightness,
 * colour temperature and RGB colour. The controls are built from the device list given through
 * setDevice or setDevices, and a control appears only when some device supports that channel.
 * Input from the seek bars, the colour picker or the typed-value dialogs goes through applyLevel,
 * applyKelvin, applyColor or applyPower. Each of these updates the local DeviceBean models and
 * labels, passes a per-channel throttle where one applies, and then publishes through sendControl.
 * The id of the last request is kept so a later publish-timeout event from EventBus can be matched
 * to it and reported.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.blankj.utilcode.util.VibrateUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import top.defaults.colorpicker.ColorPickerView;

/**
 * 灯光弹窗
 */
public class LightDialog extends BottomDialog {

    /**
     * Id returned by the last sendControl call. -1 means the send failed or nothing has been sent
     * yet, and it is compared with the sequence of timeout events.
     */
    public int lastRequestId = -1;
    public final List<DeviceBean> devices = new ArrayList<>();

    // Last sent value and time per channel: 0 = level, 1 = kelvin, 2 = color
    public final Number[] lastValues = new Number[3];
    /**
     * Both arrays are written only when isCallbackThrottled lets a value through, so they hold the
     * last value actually sent and not the last one dragged.
     */
    public final long[] lastValueTimes = new long[3];

    /**
     * Updated on every throttle check, including rejected ones.
     */
    public long lastCallbackTime = 0;

    /**
     * Read by initViews, so it must be set before the dialog is first shown.
     */
    public boolean showSubgroup = true;

    public SeekBar levelSeekBar;
    public TextView levelText;
    public SeekBar kelvinSeekBar;
    public TextView kelvinText;
    public ColorPickerView colorPickerView;
    public TextView colorText;
    public DismissListener dismissListener = null;

    public interface DismissListener {
        void onDismissed();
    }

    public LightDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews must run before bindListeners and refreshControls, because both use the view
        // fields it fills in.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_light);
        initViews();
        bindListeners();
        refreshControls();
        // Registration is paired with the unregister in dismiss.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Only a timeout for the most recent request is reported. Timeouts of earlier, superseded
        // requests are ignored.
        if (event.getSeq() == lastRequestId) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        levelSeekBar = findViewById(R.id.sb_level);
        levelText = findViewById(R.id.tv_level);
        kelvinSeekBar = findViewById(R.id.sb_kelvin);
        kelvinText = findViewById(R.id.tv_kelvin);
        colorPickerView = findViewById(R.id.colorPickerView);
        colorText = findViewById(R.id.tv_color);
        // The subgroup button is shown only when subgroups are allowed, there is a single device
        // with an empty SN, and that device has a non-zero subgroup.
        findViewById(R.id.btn_subgroup).setVisibility(showSubgroup && hasSubgroup() && getSubgroupId() != 0 ? View.VISIBLE : View.GONE);
        final Switch mSwPower = findViewById(R.id.sw_enable);
        mSwPower.setVisibility(!hasPowerControl() ? View.GONE : View.VISIBLE);
        mSwPower.setChecked(allPowerOn());
        if (hasPowerControl()) {
            ((TextView) findViewById(R.id.tv_name)).setText(getDeviceName());
            ((TextView) findViewById(R.id.tv_room)).setText(getTitleText());
            // The offline warning is skipped for a subgroup entry, which is a single device with
            // an empty SN.
            if (hasOfflineDevice() && !hasSubgroup()) {
                showToastRes(R.string.err_offline);
            }
        }

    }

    private boolean onKelvinInput(String input) {
        // Typed values arrive already limited to 2700..6500 by the edit dialog. Subtracting 2700
        // converts them to seek-bar progress, so 4000 becomes 1300, and applyKelvin adds the 2700
        // back.
        applyKelvin(Integer.parseInt(input) - 2700, true);
        return true;
    }

    private boolean onColorInput(String input) {
        int color;
        try {
            // Hex is parsed without alpha, so "FF8000" gives 0xFF8000. A parse failure returns
            // false to the edit dialog and nothing is sent.
            color = Integer.parseInt(input, 16);
        } catch (NumberFormatException e) {
            return false;
        }
        // Passed as fromUser, so a typed colour skips the throttle.
        applyColor(color,true);
        return true;
    }

    private boolean onLevelInput(String input) {
        // The parsed value is the 1-based raw level that applyLevel expects, not a seek-bar
        // progress.
        applyLevel(LightLevelUtils.parsePercentLevel(input), true);
        return true;
    }

    private void closeDialog() {
        dismiss();
    }

    public final void bindListeners() {
        findViewById(R.id.tv_color).setOnClickListener(this);
        findViewById(R.id.sw_enable).setOnClickListener(this);
        findViewById(R.id.btn_subgroup).setOnClickListener(this);
        findViewById(R.id.tv_level).setOnClickListener(this);
        findViewById(R.id.tv_kelvin).setOnClickListener(this);
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The first user move of a drag only records the progress in the tag. Later
                    // moves are sent with fromUser false, so they go through the throttle.
                    if (seekBar.getTag() == null) {
                        seekBar.setTag(progress);
                    } else {
                        // Progress is 0-based but the raw level is 1-based, so progress 0 is sent
                        // as raw level 1.
                        setLevelFromUser(LightDialog.this, progress + 1, false);
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing the tag starts the next drag afresh. The final position is sent with
                // fromUser true, so it always passes the throttle.
                seekBar.setTag(null);
                setLevelFromUser(LightDialog.this, seekBar.getProgress() + 1, true);
            }
        });
        kelvinSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (seekBar.getTag() == null) {
                        seekBar.setTag(progress);
                    } else {
                        // Kelvin progress is the offset above 2700. applyKelvin converts it back.
                        setKelvinFromUser(LightDialog.this, progress, false);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setTag(null);
                setKelvinFromUser(LightDialog.this, seekBar.getProgress(), true);
            }
        });

        colorPickerView.subscribe((color, fromUser, shouldPropagate) -> onColorPicked(color, fromUser, shouldPropagate));
    }

    private void onColorPicked(int color, boolean fromUser,boolean shouldPropagate) {
        // Programmatic colour changes, such as setInitialColor from refreshControls, return here
        // so they do not echo back to the devices.
        if (!fromUser) {
            return;
        }

        if (!hasColorControl()) {
            showToastRes(R.string.err_rgb_not_supported);
            return;
        }

        // The tag holds the first colour of a gesture, in the same way as the seek bars. The first
        // callback is only recorded and is not sent.
        Object tag = colorPickerView.getTag();
        if (tag == null) {
            colorPickerView.setTag(color);
        } else {
            Integer preColor = (Integer) tag;
            // An unchanged colour is resent only on the propagating event. That event is passed as
            // fromUser, so it bypasses the throttle.
            if (preColor != color || shouldPropagate) {
                applyColor(color,shouldPropagate);
            }
        }

        // The propagating event ends the gesture, so the next touch records a fresh first colour.
        if (shouldPropagate){
            colorPickerView.setTag(null);
        }
    }


    public static void setLevelFromUser(LightDialog lightDialog, int level, boolean fromUser) {
        lightDialog.applyLevel(level, fromUser);
    }

    public static void setKelvinFromUser(LightDialog lightDialog, int k,boolean fromUser) {
        lightDialog.applyKelvin(k,fromUser);
    }

    public final void refreshControls() {
        // With no device that reports a power state, the controls stay enabled even though nothing
        // is on.
        boolean enabled = allPowerOn() || !hasPowerControl();
        levelSeekBar.setEnabled(enabled);
        levelSeekBar.setAlpha(enabled ? 1.0f : 0.25f);
        if (hasLevelControl()) {
            findViewById(R.id.layout_level).setVisibility(View.VISIBLE);
            // getMinLevel returns -1 only when no device has a level, which this branch excludes.
            // Several lights therefore show the dimmest one.
            levelSeekBar.setProgress(LightLevelUtils.fractionToRaw(getMinLevel()) - 1);
            levelText.setText(LightLevelUtils.formatPercent(getMinLevel()));
        } else {
            findViewById(R.id.layout_level).setVisibility(View.GONE);
        }

        kelvinSeekBar.setEnabled(enabled && hasKelvinControl());
        kelvinSeekBar.setAlpha(enabled && hasKelvinControl() ? 1.0f : 0.25f);
        if (hasKelvinControl()) {
            findViewById(R.id.layout_kelvin).setVisibility(View.VISIBLE);
            // The lowest colour temperature among the devices is shown, as an offset above 2700.
            // For example, 3000K gives progress 300.
            kelvinSeekBar.setProgress(getMinKelvin() - 2700);
            kelvinText.setText(getMinKelvin() + "K");
        } else {
            findViewById(R.id.layout_kelvin).setVisibility(View.GONE);
        }

        findViewById(R.id.layout_color).setVisibility(hasColorControl() ? View.VISIBLE : View.GONE);
        colorPickerView.setEnabled(enabled && hasColorControl());
        colorPickerView.setAlpha(enabled && hasColorControl() ? 1.0f : 0.25f);
        // The picker and label show the first RGB device's colour, or opaque white when there is
        // none.
        colorPickerView.setInitialColor(getDisplayColor());
        colorText.setText("#" + toHexColor(getDisplayColor()));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.sw_enable) {
            applyPower(((Switch) view).isChecked());
        } else if (id == R.id.tv_color) {
            showColorEditDialog();
        } else if (id == R.id.tv_level) {
            showLevelEditDialog();
        } else if (id == R.id.tv_kelvin) {
            showKelvinEditDialog();
        } else if (id == R.id.btn_subgroup) {
            showSubgroupDialog();
        }
    }

    /**
     * Returns 0 for an empty list, and the subgroup button stays hidden in that case.
     */
    public final int getSubgroupId() {
        if (devices.size() >= 1) {
            return devices.get(0).getSubgroup();
        } else {
            return 0;
        }
    }

    /**
     * The local models, label and picker are updated before the throttle check, so the UI follows
     * every move even when no command is sent.
     */
    public final void applyColor(int color, boolean fromUser) {
        setColorOnDevices(color);
        colorText.setText("#" + toHexColor(color));

        // This moves the picker only for a final or typed value, or when it is out of sync. It
        // does not reset the picker on every intermediate drag callback.
        if (fromUser || colorPickerView.getColor() != color){
            colorPickerView.setInitialColor(color);
        }

        if (isCallbackThrottled(2,color,fromUser)){
            return;
        }

        // The alpha byte is masked off, so 0xFFFF8000 is sent as 0xFF8000. The other channels are
        // passed as -1.
        sendControl(-1, -1, -1, (color & 0xFFFFFF), fromUser);
    }

    /**
     * A single device is addressed by SN together with its subgroup and room. Any other count,
     * including zero, uses the SN-list call. The fromType argument is forwarded unchanged to
     * either call.
     */
    public final void sendControl(int power, double level, int kelvin, int rgb, boolean fromType) {
        if (devices.size() == 1) {
            String sn = devices.get(0).getSn();
            int app = devices.get(0).getRoom();
            lastRequestId = DeviceUpdateApi.sendLightControl(sn, devices.get(0).getSubgroup(), app, power, level, kelvin, rgb,fromType);
        } else {
            lastRequestId = DeviceUpdateApi.sendLightCommands(DeviceBean.toSnList(devices), power, level, kelvin, rgb,fromType);
        }
        // A -1 id reports the failure immediately. Otherwise the id stays in lastRequestId so that
        // a later timeout event can be matched to it.
        if (lastRequestId == -1) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    public final void applyKelvin(int k,boolean fromUser) {
        // k is the offset used by the seek bar, so k = 800 gives 3500K.
        int kelvin = k + 2700;
        setKelvinOnDevices(kelvin);
        kelvinText.setText(kelvin + "K");
        // The seek bar is moved only for final or typed values, because during a drag it already
        // shows k.
        if (fromUser && kelvinSeekBar.getProgress() != k){
            kelvinSeekBar.setProgress(k);
        }
        if (isCallbackThrottled(1,kelvin,fromUser)){
            return;
        }
        sendControl(-1, -1, kelvin, -1, fromUser);
    }

    /**
     * Starting at 6500 caps the result at 6500 when every device reports more than that. The
     * result is -1 when no device has colour temperature.
     */
    public final int getMinKelvin() {
        int minK = 6500;
        boolean hasControl = false;
        for (DeviceBean device : devices) {
            if (device.hasColorTemperature()) {
                hasControl = true;
                if (device.getKelvin() < minK) {
                    minK = device.getKelvin();
                }
            }
        }
        if (!hasControl) {
            return -1;
        }

        return minK;
    }

    public final void applyLevel(int l,boolean fromUser) {
        // l is the 1-based raw level. It is converted to a fraction for the models and the label,
        // and the seek bar uses l - 1.
        double level = LightLevelUtils.rawToFraction(l);
        setLevelOnDevices(level);
        levelText.setText(LightLevelUtils.formatPercent(level));
        if (fromUser){
            if (levelSeekBar.getProgress() != l - 1){
                levelSeekBar.setProgress(l - 1);
            }
        }

        if (isCallbackThrottled(0,level,fromUser)){
            return;
        }

        sendControl(-1, level, -1, -1, fromUser);
    }

    public final void applyPower(boolean isOn) {
        setPowerOnDevices(isOn ? DeviceBean.ON : DeviceBean.OFF);
        // Refreshing re-enables or dims the sliders according to the new power state. Power
        // commands bypass the throttle.
        refreshControls();
        VibrateUtils.vibrate(120L);
        sendControl(isOn ? DeviceBean.ON : DeviceBean.OFF, -1, -1, -1, false);
    }

    /**
     * Returns true when the caller should skip sending this value for channel index. Only values
     * with fromUser true always pass.
     */
    public final boolean isCallbackThrottled(int index, Number currentValue, boolean fromUser) {
        long now = System.currentTimeMillis();
        lastCallbackTime = now;
        // An intermediate value is dropped if a value was sent on this channel less than 500 ms
        // earlier, or if it equals the last sent value. For example, with a value sent at t=1000,
        // a new value at t=1300 is dropped, while one at t=1600 is sent and recorded.
        if (!fromUser && lastValues[index] != null && (now - lastValueTimes[index] < 500 || currentValue.doubleValue() == lastValues[index].doubleValue())) {
            return true;
        }

        lastValueTimes[index] = lastCallbackTime;
        lastValues[index] = currentValue;

        return false;
    }

    /**
     * Only devices that support the channel are changed. Other devices in a mixed group keep their
     * state.
     */
    public final void setColorOnDevices(int color) {
        for (DeviceBean device : devices) {
            if (device.hasRgbLight()) {
                device.setRgb(color);
            }
        }
    }

    public final void setKelvinOnDevices(int kelvin) {
        for (DeviceBean device : devices) {
            if (device.hasColorTemperature()) {
                device.setKelvin(kelvin);
            }
        }
    }

    public final boolean hasColorControl() {
        for (DeviceBean device : devices) {
            if (device.hasRgbLight()) {
                return true;
            }
        }
        return false;
    }

    public final void setPowerOnDevices(int power) {
        for (DeviceBean device : devices) {
            if (device.isOnKnown()) {
                device.setOn(power);
            }
        }
    }

    /**
     * True when at least one device reports a power state. Only such devices are switched by
     * applyPower.
     */
    public final boolean hasPowerControl() {
        for (DeviceBean device : devices) {
            if (device.isOnKnown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an empty list, and true unless some device reports off.
     */
    public final boolean allPowerOn() {
        for (DeviceBean device : devices) {
            if (!device.isOn()) {
                return false;
            }
        }
        return true;
    }

    public final void setLevelOnDevices(double level) {
        for (DeviceBean device : devices) {
            if (device.hasLevel()) {
                device.setLevel(level);
            }
        }
    }

    public final void showColorEditDialog() {
        if (!hasColorControl()) {
            showToastRes(R.string.err_rgb_not_supported);
            return;
        }
        if (hasPowerControl() && !allPowerOn()) {
            showToastRes(R.string.dialog_light_is_off);
            return;
        }

        // The field is limited to six characters for an RRGGBB value, pre-filled with the
        // displayed colour, and handled by onColorInput.
        new CommonEditTextDialog<>(activity).setTitleText(getContext().getString(R.string.attr_rgb)).setHint(R.string.dialog_ilight_control_color_hint).setMaxLength(6).setPrefix("").setText(toHexColor(getDisplayColor())).setEmptyError(R.string.err_rgb_null).setConfirmListener(input -> onColorInput(input)).show();
    }

    public final void showLevelEditDialog() {
        if (hasPowerControl() && !allPowerOn()) {
            showToastRes(R.string.dialog_light_is_off);
            return;
        }

        // The percentage is limited to 0.01..100. Decimals are allowed and the result is converted
        // by onLevelInput.
        new CommonEditTextDialog<>(activity).setTitleText(getContext().getString(R.string.attr_level)).setHint(R.string.level_hint).setMaxLength(6).allowDecimal().setEmptyError(R.string.level_percent_range).setRange(R.string.level_percent_range, 0.01f, 100.0f).setConfirmListener(input -> onLevelInput(input)).show();
    }

    public final void showKelvinEditDialog() {
        if (hasPowerControl() && !allPowerOn()) {
            showToastRes(R.string.dialog_light_is_off);
            return;
        }
        // Whole Kelvin values from 2700 to 6500 are accepted, matching the seek-bar offset base.
        new CommonEditTextDialog<>(activity).setTitleText(getContext().getString(R.string.attr_kelvin)).setHint(R.string.kelvin_range).setMaxLength(4).setNumberInput().setEmptyError(R.string.kelvin_range).setRange(R.string.kelvin_range, 2700, 6500).setConfirmListener(input -> onKelvinInput(input)).show();
    }

    public final boolean hasLevelControl() {
        boolean hasLevelControl = false;
        for (DeviceBean device : devices) {
            if (device.hasLevel()) {
                hasLevelControl = true;
                break;
            }
        }
        return hasLevelControl;
    }

    /**
     * Starting at 1 caps the result at 1.0. The result is -1 when no device supports level.
     */
    public final double getMinLevel() {
        double minLevel = 1f;
        boolean hasControl = false;
        for (DeviceBean device : devices) {
            if (device.hasLevel()) {
                hasControl = true;
                if (device.getLevel() < minLevel) {
                    minLevel = device.getLevel();
                }
            }
        }
        if (!hasControl) {
            return -1;
        }

        return minLevel;
    }

    public final boolean hasOfflineDevice() {
        for (DeviceBean device : devices) {
            if (device.isOffline()) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasKelvinControl() {
        for (DeviceBean device : devices) {
            if (device.hasColorTemperature()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for exactly one device whose SN is empty.
     */
    public final boolean hasSubgroup() {
        if (devices.size() == 1) {
            return devices.get(0).isSnEmpty();
        }
        return false;
    }

    public final String getTitleText() {
        if (devices.size() == 1) {
            return devices.get(0).getRoomName();
        } else {
            return getContext().getString(R.string.format_counter, devices.size());
        }
    }

    public final int getDisplayColor() {
        for (DeviceBean device : devices) {
            if (device.hasRgbLight()) {
                return device.getRgb();
            }
        }
        return 0xFFFFFFFF;
    }

    /**
     * The alpha byte is dropped, so 0xFFFF8000 formats as "FF8000".
     */
    public static String toHexColor(int color) {
        Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return String.format(Locale.getDefault(), "%02X%02X%02X", red, green, blue);
    }

    /**
     * For several devices, a generic catalog name is shown.
     */
    public final String getDeviceName() {
        if (devices.size() == 1) {
            return DeviceBean.getShownName(devices.get(0));
        }
        return DeviceCatalog.getAppTypeName(1);
    }

    /**
     * Both setters replace the list. The views read it when the dialog is first created, so they
     * must be called before show.
     */
    public LightDialog setDevice(DeviceBean device) {
        devices.clear();
        devices.add(device);
        return this;
    }

    public LightDialog setDevices(List<DeviceBean> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        return this;
    }

    public LightDialog setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public LightDialog setShowSubgroup(boolean showSubgroups) {
        this.showSubgroup = showSubgroups;
        return this;
    }

    /**
     * The first device is used. When the subgroup dialog is dismissed, this dialog is closed as
     * well.
     */
    public final void showSubgroupDialog() {
        new SubgroupDeviceDialog(activity).setDevice(devices.get(0)).setDismissListener(this::closeDialog).show();
    }

    @Override
    public void dismiss() {
        // Unregisters before super.dismiss, so no timeout toast arrives after the dialog is
        // closed.
        EventBus.getDefault().unregister(this);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        super.dismiss();
    }
}
