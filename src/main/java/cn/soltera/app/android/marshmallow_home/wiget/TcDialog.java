/*
 * A bottom dialog that shows one device and lets the user control it under three control types
 * (AC, FH and FA): power, control type, mode, speed and a slider value. setDevice must be called
 * before the dialog is shown, because onCreate and initViews read the device at once. Every user
 * action follows the same path: change the shared DeviceBean, rebuild the whole UI from it with
 * refreshControls, then sendControl caches the device and records the request id. Query replies
 * and timeouts arrive through EventBus and are matched by sequence number against ctrlRequestId or
 * queryRequestId. dismiss unregisters from EventBus and stops the fan animation.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.blankj.utilcode.util.VibrateUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.FieldCopier;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * TC 设备控制弹窗。
 */
public class TcDialog extends BottomDialog {

    /**
     * The one object the whole UI is built from; user actions and query replies both write into
     * it, and it is cached by serial number.
     */
    public DeviceBean device;
    public Switch powerSwitch;
    public AcTemperatureSeekBar temperatureBar;
    public RadioGroup tcModeGroup;
    public RadioGroup speedGroup;
    public RadioGroup modeGroup;
    public RadioGroup faModeGroup;
    public RadioGroup faSpeedGroup;
    public ImageView faSpeedIcon;
    /**
     * Sequence id of the latest control send, compared with timeout events; -1 means no send has
     * started yet or the last one could not be started.
     */
    public int ctrlRequestId = -1;
    /**
     * Sequence id of the latest state query, compared with reply and timeout events; -1 means the
     * query could not be started.
     */
    public int queryRequestId = -1;
    public DismissListener dismissListener = null;
    /**
     * Kept so that each refresh can cancel the previous rotation before starting a new one, and so
     * dismiss can stop it.
     */
    private ObjectAnimator faSpeedAnimator = null;

    public TcDialog(Context context) {
        super(context);
    }

    /**
     * Stores the reference itself, so the caller's object sees every change the dialog makes.
     */
    public TcDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    public TcDialog setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadCachedDevice runs before initViews so the name, room and offline check use the
        // device after the cached values are merged in; bindClickListeners must run after
        // initViews because it uses temperatureBar.
        setContentView(R.layout.dialog_tc);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        loadCachedDevice();
        initViews();
        bindClickListeners();
    }

    @Override
    public void initViews() {
        super.initViews();

        powerSwitch = findViewById(R.id.sw_enable);
        temperatureBar = findViewById(R.id.sb_temperature);
        tcModeGroup = findViewById(R.id.rg_tc_mode);
        speedGroup = findViewById(R.id.rg_speed);
        modeGroup = findViewById(R.id.rg_mode);
        faSpeedGroup = findViewById(R.id.rg_fa_speed);
        faModeGroup = findViewById(R.id.rg_fa_mode);
        faSpeedIcon = findViewById(R.id.iv_fa_speed);

        ((TextView) findViewById(R.id.tv_name)).setText(DeviceBean.getShownName(device));
        ((TextView) findViewById(R.id.tv_room)).setText(device.getRoomName());

        // Being offline only shows a toast; the controls are still built and can still send.
        if (device.isOffline()) {
            showToastRes(R.string.err_offline);
        }
    }

    @Override
    public void show() {
        // super.show runs first so that onCreate has created the views before refreshControls
        // reads them.
        super.show();
        refreshControls();
        // Registration happens before the query is sent, so a fast reply still reaches
        // onMqttMessageEvent.
        EventBus.getDefault().register(this);
        queryDeviceState();
    }

    @Override
    public void dismiss() {
        // Unregistering first stops late events from changing a dialog that is closing; the
        // listener is called before the dialog is actually dismissed.
        EventBus.getDefault().unregister(this);
        if (faSpeedAnimator != null) {
            faSpeedAnimator.cancel();
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    public final void bindClickListeners() {
        int[] ids = {R.id.sw_enable, R.id.rb_mode_ac, R.id.rb_mode_fh, R.id.rb_mode_fa, R.id.rb_mode_cold,
                R.id.rb_mode_hot, R.id.rb_mode_wind, R.id.rb_mode_dehumidification, R.id.rb_mode_auto,
                R.id.rb_speed_l, R.id.rb_speed_m, R.id.rb_speed_h, R.id.rb_speed_auto, R.id.rb_fa_mode_in,
                R.id.rb_fa_mode_out, R.id.rb_fa_speed_l, R.id.rb_fa_speed_m, R.id.rb_fa_speed_h,
                R.id.rb_fa_speed_auto};
        // Every listed button and the switch go to the single onClick dispatcher.
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        temperatureBar.setListener(new AcTemperatureSeekBar.TemperatureChangeListener() {
            @Override
            public void onProgressChanged(AcTemperatureSeekBar obj, int progress, boolean b) {
                // While the flag is true the value is applied locally with send=false; the one
                // command is sent from onStopTracking with the final progress, so a drag produces
                // a single send.
                if (b) {
                    setTemperature(progress, false);
                }
            }

            @Override
            public void onStartTracking(AcTemperatureSeekBar obj) {
            }

            @Override
            public void onStopTracking(AcTemperatureSeekBar obj) {
                setTemperature(obj.getProgress(), true);
            }
        });
    }

    /**
     * Writes the slider value into the field that matches the current control type, keeps the bar
     * in step, and optionally sends it.
     */
    public final void setTemperature(int value, boolean send) {
        if (device.getControlType() == DeviceBean.TC_MODE_AC) {
            device.setTargetTemperature(value);
        } else if (device.getControlType() == DeviceBean.TC_MODE_FH) {
            device.setTemperatureSetpoint(value);
        } else if (device.getControlType() == DeviceBean.TC_MODE_FA) {
            // In FA type the slider positions 1..3 map to cooling modes 1, 3 and 5; for example,
            // value 2 gives 3, and any value other than 2 or 3 gives 1.
            int stepCount = 1;
            if (value == 2) {
                stepCount = 3;
            } else if (value == 3) {
                stepCount = 5;
            }
            device.setCoolingMode(stepCount);
            // Only FA needs a refresh here, because the fan speed group, the icon spin and the
            // slider range all depend on the cooling mode.
            refreshControls();
        }

        // Setting the progress again is skipped when it already matches, which is the case during
        // a drag.
        if (temperatureBar.getProgress() != value) {
            temperatureBar.setProgress(value).refreshProgress();
        }

        if (send) {
            // The command defaults to the AC temperature. For a control type that is none of the
            // three, no field changes but that command is still sent.
            int type = DeviceBean.CMD_AC_TEMPERATURE;
            if (device.getControlType() == DeviceBean.TC_MODE_FH) {
                type = DeviceBean.CMD_TC_FH_TEMPERATURE;
            } else if (device.getControlType() == DeviceBean.TC_MODE_FA) {
                type = DeviceBean.CMD_TC_FA_SPEED;
                // FA sends the mapped cooling mode, not the slider position; for example, position
                // 3 sends 5.
                value = device.getCoolingMode();
            }
            sendControl(type, value);
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch changes the device, refreshes, sends, and then returns. Radio button tags
        // must hold integer text, because Integer.parseInt throws on anything else.
        int id = v.getId();

        if (id == R.id.sw_enable) {
            device.setTcControlState(((Switch) v).isChecked());
            refreshControls();
            VibrateUtils.vibrate(120L);
            // The on/off command is chosen by control type, and the value sent comes from
            // getControlValue rather than straight from the switch.
            int type = DeviceBean.CMD_AC_ON_OFF;
            if (device.getControlType() == DeviceBean.TC_MODE_FH) {
                type = DeviceBean.CMD_TC_FH_ON;
            } else if (device.getControlType() == DeviceBean.TC_MODE_FA) {
                type = DeviceBean.CMD_TC_FA_ON;
            }
            sendControl(type, device.getControlValue());
            return;
        }

        if (id == R.id.rb_mode_ac || id == R.id.rb_mode_fh || id == R.id.rb_mode_fa) {
            // These buttons carry the control type in their tag; that same number is stored and
            // sent.
            int mode = Integer.parseInt(v.getTag().toString());
            device.setControlType(mode);
            refreshControls();
            sendControl(DeviceBean.CMD_TC_MODE, mode);
            return;
        }

        if (id == R.id.rb_mode_cold || id == R.id.rb_mode_hot || id == R.id.rb_mode_wind
                || id == R.id.rb_mode_dehumidification || id == R.id.rb_mode_auto) {
            int stepCount = Integer.parseInt(v.getTag().toString());
            device.setStepCount(stepCount);
            refreshControls();
            sendControl(DeviceBean.CMD_AC_MODE, device.getStepCount());
            return;
        }

        if (id == R.id.rb_speed_l || id == R.id.rb_speed_m || id == R.id.rb_speed_h || id == R.id.rb_speed_auto) {
            // The tag is stored through setPollCount, but the value sent comes from
            // getTcSpecValue.
            int pollCount = Integer.parseInt(v.getTag().toString());
            device.setPollCount(pollCount);
            refreshControls();
            sendControl(DeviceBean.CMD_AC_SPEED, device.getTcSpecValue());
            return;
        }

        if (id == R.id.rb_fa_mode_in || id == R.id.rb_fa_mode_out) {
            // The tag is stored through setHeatingMode, but the value sent is getHeatingValue.
            int faMode = Integer.parseInt(v.getTag().toString());
            device.setHeatingMode(faMode);
            refreshControls();
            sendControl(DeviceBean.CMD_TC_FA_MODE, device.getHeatingValue());
            return;
        }

        if (id == R.id.rb_fa_speed_l || id == R.id.rb_fa_speed_m || id == R.id.rb_fa_speed_h || id == R.id.rb_fa_speed_auto) {
            int coolingMode = Integer.parseInt(v.getTag().toString());
            device.setCoolingMode(coolingMode);
            refreshControls();
            sendControl(DeviceBean.CMD_TC_FA_SPEED, device.getCoolingMode());
        }
    }

    /**
     * Rebuilds every control from the device alone, so it can be called after any change or reply
     * and gives the same result for the same state.
     */
    public void refreshControls() {
        // Whether each type button can be chosen depends on isLinked, isHidden and isSelected
        // respectively; disabled buttons are dimmed to 0.3 alpha in the loop below.
        findViewById(R.id.rb_mode_ac).setEnabled(device.isLinked());
        findViewById(R.id.rb_mode_fh).setEnabled(device.isHidden());
        findViewById(R.id.rb_mode_fa).setEnabled(device.isSelected());

        // Stays 0 when no button's tag matches the current value.
        int checkedId = 0;
        for (int i = 0; i < tcModeGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) tcModeGroup.getChildAt(i);
            button.setAlpha(button.isEnabled() ? 1F : 0.3F);
            int controlType = Integer.parseInt(button.getTag().toString());
            if (device.getControlType() == controlType) {
                checkedId = button.getId();
            }
        }
        tcModeGroup.check(checkedId);

        // The AC mode and speed groups work only in AC type with isSwitchOn. They are hidden in FA
        // type, but stay visible and dimmed in FH type.
        boolean groupControl = device.getControlType() == DeviceBean.TC_MODE_AC && device.isSwitchOn();
        checkedId = 0;
        for (int i = 0; i < modeGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) modeGroup.getChildAt(i);
            button.setEnabled(groupControl);
            int stepCount = Integer.parseInt(button.getTag().toString());
            if (device.getStepCount() == stepCount) {
                checkedId = button.getId();
            }
        }
        // The check is cleared when the group is disabled or nothing matches, so an old selection
        // is not left showing.
        if (groupControl && checkedId != 0) {
            modeGroup.check(checkedId);
        } else {
            modeGroup.clearCheck();
        }
        modeGroup.setAlpha(groupControl ? 1F : 0.3F);
        modeGroup.setVisibility(device.getControlType() == DeviceBean.TC_MODE_FA ? View.GONE : View.VISIBLE);

        groupControl = device.getControlType() == DeviceBean.TC_MODE_AC && device.isSwitchOn();
        checkedId = 0;
        for (int i = 0; i < speedGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) speedGroup.getChildAt(i);
            button.setEnabled(groupControl);
            int speed = Integer.parseInt(button.getTag().toString());
            if (device.getPollCount() == speed) {
                checkedId = button.getId();
            }
        }
        if (groupControl && checkedId != 0) {
            speedGroup.check(checkedId);
        } else {
            speedGroup.clearCheck();
        }
        speedGroup.setAlpha(groupControl ? 1F : 0.3F);
        speedGroup.setVisibility(device.getControlType() == DeviceBean.TC_MODE_FA ? View.GONE : View.VISIBLE);

        // The FA mode and speed groups work only in FA type with isPowerOn, and they are visible
        // only in FA type.
        groupControl = device.getControlType() == DeviceBean.TC_MODE_FA && device.isPowerOn();
        checkedId = 0;
        for (int i = 0; i < faModeGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) faModeGroup.getChildAt(i);
            button.setEnabled(groupControl);
            int faMode = Integer.parseInt(button.getTag().toString());
            if (device.getHeatingValue() == faMode) {
                checkedId = button.getId();
            }
        }
        if (groupControl && checkedId != 0) {
            faModeGroup.check(checkedId);
        } else {
            faModeGroup.clearCheck();
        }
        faModeGroup.setAlpha(groupControl ? 1F : 0.3F);
        faModeGroup.setVisibility(device.getControlType() == DeviceBean.TC_MODE_FA ? View.VISIBLE : View.GONE);

        groupControl = device.getControlType() == DeviceBean.TC_MODE_FA && device.isPowerOn();
        checkedId = 0;
        for (int i = 0; i < faSpeedGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) faSpeedGroup.getChildAt(i);
            button.setEnabled(groupControl);
            int coolingMode = Integer.parseInt(button.getTag().toString());
            if (device.getCoolingMode() == coolingMode) {
                checkedId = button.getId();
            }
        }
        if (groupControl && checkedId != 0) {
            faSpeedGroup.check(checkedId);
        } else {
            faSpeedGroup.clearCheck();
        }
        faSpeedGroup.setAlpha(groupControl ? 1F : 0.3F);
        faSpeedGroup.setVisibility(device.getControlType() == DeviceBean.TC_MODE_FA ? View.VISIBLE : View.GONE);

        faSpeedIcon.setVisibility(groupControl ? View.VISIBLE : View.GONE);
        faSpeedIcon.setEnabled(groupControl);
        // Each cycle is one full turn, so a shorter duration means a faster spin. For cooling
        // modes 0, 1, 3 and 5 the durations are 1000, 6000, 3000 and 1000 ms, and 8000 ms for any
        // other value. Mode 0 also eases in and out; for example, mode 3 gives one linear turn
        // every 3 s.
        long speed = 8000L;
        BaseInterpolator timeInterpolator = new LinearInterpolator();
        float startValue = 360F;
        float endValue;
        // FA_MODE_OUT turns from 360 to 0; every other FA mode turns from 0 to 360.
        if (device.getHeatingValue() == DeviceBean.FA_MODE_OUT) {
            endValue = 0F;
        } else {
            endValue = 360F;
            startValue = 0F;
        }

        if (device.getCoolingMode() == 0) {
            speed = 1000L;
            timeInterpolator = new AccelerateDecelerateInterpolator();
        } else if (device.getCoolingMode() == 1) {
            speed = 6000L;
        } else if (device.getCoolingMode() == 3) {
            speed = 3000L;
        } else if (device.getCoolingMode() == 5) {
            speed = 1000L;
        }

        // The old animator is cancelled first so that two animators never drive the same rotation
        // property.
        if (faSpeedAnimator != null) {
            faSpeedAnimator.cancel();
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                faSpeedIcon, "rotation", startValue, endValue);
        faSpeedAnimator = objectAnimator;
        objectAnimator.setDuration(speed);
        objectAnimator.setInterpolator(timeInterpolator);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        // The animator is created every time but starts only when the FA groups are active;
        // otherwise the icon is reset to 0 degrees.
        if (groupControl) {
            objectAnimator.start();
        } else {
            faSpeedIcon.clearAnimation();
            faSpeedIcon.setRotation(0F);
        }

        powerSwitch.setChecked(device.isControlOn());
        ((TextView) findViewById(R.id.tv_temperature)).setText(getContext().getString(R.string.dialog_ac_room_temperature,
                TimeFormatter.formatNumber(device.getOffset19(), 1)));
        ((TextView) findViewById(R.id.tv_humidity)).setText(getContext().getString(R.string.dialog_tc_humidity,
                TimeFormatter.format(device.getOffset20())));

        // Slider range per type: AC uses 16 to 30 with the target temperature, and FH uses 18 to
        // 32 with the setpoint. FA uses positions 1 to 3, the inverse of the setTemperature
        // mapping: cooling 1 gives 1, 3 gives 2, and any other value, 0 and 5 included, gives 3.
        int minValue = 16;
        int maxValue = 30;
        int progress = (int) device.getTargetTemperature();
        if (device.getControlType() == DeviceBean.TC_MODE_FH) {
            minValue = 18;
            maxValue = 32;
            progress = (int) device.getTemperatureSetpoint();
        } else if (device.getControlType() == DeviceBean.TC_MODE_FA) {
            if (device.getCoolingMode() == 1) {
                minValue = 1;
                maxValue = 3;
                progress = 1;
            } else if (device.getCoolingMode() == 3) {
                minValue = 1;
                maxValue = 3;
                progress = 2;
            } else {
                minValue = 1;
                maxValue = 3;
                progress = 3;
            }
        }

        // The slider responds to touch only while isControlOn holds, and in FA type its number is
        // hidden.
        temperatureBar.setInteractive(device.isControlOn());
        temperatureBar.setMin(minValue);
        temperatureBar.setMax(maxValue);
        temperatureBar.setProgress(progress);
        temperatureBar.setHideValue(device.getControlType() == DeviceBean.TC_MODE_FA);
        temperatureBar.refreshProgress();
    }

    /**
     * 保存设备缓存并发送控制指令，发送失败时提示错误。
     *
     * @param sendCode 控制码
     * @param value 控制值
     * @param <T> 控制值类型
     */
    public final <T> void sendControl(int sendCode, T value) {
        // The device is cached before sending, so the local change is stored even if the send
        // fails. Each send overwrites ctrlRequestId, so a timeout for an earlier send no longer
        // matches.
        AppStorage.saveObject(AppStorage.deviceKey(device.getSn()), device);
        ctrlRequestId = DeviceUpdateApi.sendDeviceSetting(device.getSn(), device.getControlType(), sendCode, value);
        if (ctrlRequestId == -1) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * 将缓存中的设备值回填到当前设备对象。
     */
    public void loadCachedDevice() {
        // Reads the same per-serial key that sendControl and applyDeviceUpdate write.
        DeviceBean cachedDevice = AppStorage.getJson(AppStorage.deviceKey(device.getSn()), DeviceBean.class);
        FieldCopier.copyMatchingFields(cachedDevice, device);
    }

    /**
     * 发起设备当前状态查询。
     */
    public final void queryDeviceState() {
        // The loading indicator stays until applyDeviceUpdate or showLoadError dismisses it.
        activity.showLoading();
        queryRequestId = DeviceUpdateApi.queryDeviceWithTypes(device.getSn());
        if (queryRequestId == -1) {
            showLoadError();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Only the reply to the current query is handled; control replies are ignored here.
        // Running on the main thread lets the views be updated directly.
        if (event.getSeq() == queryRequestId) {
            DeviceBean responseDevice = MqttResponseParser.parseFirstDevice(event);
            if (responseDevice != null) {
                FieldCopier.copyMatchingFields(responseDevice, device);
                applyDeviceUpdate();
                return;
            }
            showLoadError();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        // A control timeout only shows a toast; the local change stays in the device and the
        // cache.
        if (seq == ctrlRequestId) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        } else if (seq == queryRequestId) {
            showLoadError();
        }
    }

    /**
     * 当前设备查询失败后展示错误弹窗。
     */
    public final void showLoadError() {
        // Dismisses the loading indicator and offers a retry, which repeats the query and replaces
        // queryRequestId.
        activity.dismissLoading();
        new CommonDialog(activity)
                .setTitle(getContext().getString(R.string.error))
                .setMessage(StringResUtil.getMessage(getContext(), R.string.err_get_device))
                .setPositiveText(getContext().getString(R.string.retry))
                .setOnPositiveListener(this::retryQuery)
                .show();
    }

    /**
     * 重新发起当前设备查询。
     */
    private void retryQuery() {
        queryDeviceState();
    }

    /**
     * 将最新设备状态同步到缓存，并刷新界面。
     */
    public final void applyDeviceUpdate() {
        // Stores the merged reply state under the device key before redrawing.
        activity.dismissLoading();
        AppStorage.saveObject(AppStorage.deviceKey(device.getSn()), device);
        refreshControls();
    }

    /**
     * 关闭回调。
     */
    public interface DismissListener {

        /**
         * Called from dismiss before the dialog closes.
         */
        void onDismiss();
    }
}
