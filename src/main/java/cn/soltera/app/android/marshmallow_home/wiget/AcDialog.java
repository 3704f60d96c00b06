/*
 * A bottom dialog that controls one or more air conditioners as a group: power, mode, fan speed
 * and target temperature. onCreate inflates the layout, looks up the views, wires the click and
 * seek-bar listeners, draws the current state and registers on the EventBus; dismiss unregisters
 * it. Each user action first writes the new value into every bean in devices, redraws, then sends
 * one command to all their serial numbers through sendControl. The returned message id is kept so
 * that a later publish-timeout event carrying that id shows an error. Shared values are read from
 * devices.get(0), so the list must be non-empty before the dialog is created.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.blankj.utilcode.util.VibrateUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class AcDialog extends BottomDialog {
    public Switch powerSwitch;
    public AcTemperatureSeekBar temperatureBar;
    public RadioGroup modeGroup;
    public RadioGroup speedGroup;

    /**
     * Id of the most recent control publish, or -1 before any send or when the last send got no
     * id; timeout events are matched against it.
     */
    public int pendingMsgId = -1;

    /**
     * Final and refilled in place by setDevice and setDevices; index 0 is the source for mode,
     * speed and target temperature.
     */
    public final List<DeviceBean> devices = new ArrayList<>();

    public OnDismissListener dismissListener = null;

    public interface OnDismissListener {
        void onDismiss();
    }

    public AcDialog setDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public AcDialog(Context context) {
        super(context);
    }

    /**
     * Replaces the group with a single device; call before showing, because onCreate reads the
     * list.
     */
    public AcDialog setDevice(DeviceBean device) {
        this.devices.clear();
        this.devices.add(device);
        return this;
    }

    public AcDialog setDevices(List<DeviceBean> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        return this;
    }

    @Override
    public void dismiss() {
        // Balances the register call in onCreate, so the dialog stops receiving timeout events
        // once it is closing.
        EventBus.getDefault().unregister(this);

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }

        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();

        this.powerSwitch = findViewById(R.id.sw_enable);
        this.temperatureBar = findViewById(R.id.sb_temperature);
        this.modeGroup = findViewById(R.id.rg_mode);
        this.speedGroup = findViewById(R.id.rg_speed);

        ((TextView) findViewById(R.id.tv_name)).setText(getDeviceName());
        ((TextView) findViewById(R.id.tv_room)).setText(getRoomText());

        // Only warns, once, at setup; the controls stay usable for offline devices.
        if (hasOfflineDevice()) {
            showToastRes(R.string.err_offline);
        }
    }

    /**
     * Sends the command to the serial numbers of all devices at once. A -1 result is treated as an
     * immediate failure and toasted; any other id replaces pendingMsgId, so only the newest
     * command can later report a timeout.
     */
    public final <T> void sendControl(int cId, T cValue) {
        pendingMsgId = DeviceUpdateApi.setDevicesProperty(DeviceBean.toSnList(devices), cId, cValue);

        if (pendingMsgId == -1) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sw_enable) {
            // After setPower every device has the same switch state, so allPoweredOn equals the
            // switch: with one device on and one off the switch shows off, a tap checks it, both
            // are set on, and 1 is sent.
            setPower(((Switch) v).isChecked());
            refreshViews();

            VibrateUtils.vibrate(120L);

            // 发送
            sendControl(DeviceBean.CMD_AC_ON_OFF, allPoweredOn() ? 1 : 0);
        } else if (id == R.id.rb_mode_cold || id == R.id.rb_mode_hot || id == R.id.rb_mode_wind || id == R.id.rb_mode_dehumidification || id == R.id.rb_mode_auto) {
            // The mode value is the radio button's tag parsed as an int, not its view id; a tag
            // that is not an integer string throws NumberFormatException. Speed at the next branch
            // works the same way.
            setMode(Integer.parseInt(v.getTag().toString()));
            refreshViews();

            sendControl(DeviceBean.CMD_AC_MODE, getMode());
        } else if (id == R.id.rb_speed_l || id == R.id.rb_speed_m || id == R.id.rb_speed_h || id == R.id.rb_speed_auto) {
            setSpeed(Integer.parseInt(v.getTag().toString()));
            refreshViews();

            sendControl(DeviceBean.CMD_AC_SPEED, getSpeed());
        } else if (id == R.id.btn_inc) {
            changeTemperature(+1);
        } else if (id == R.id.btn_reduce) {
            changeTemperature(-1);
        }
    }

    /**
     * When any device is off it only shows a toast. Otherwise it sends only if
     * applyTemperatureDelta reports a change, and the float target is cast to int, so 24.5 is sent
     * as 24.
     */
    public final void changeTemperature(int count) {
        if (!allPoweredOn()) {
            showToastRes(R.string.dialog_ac_is_off);
        } else {
            if (applyTemperatureDelta(count)) {
                // 同步温度调节
                setTemperature((int) getTargetTemperature(), true);
            }
        }
    }

    /**
     * Writes the value to every device and moves the bar only when it differs. update is false
     * while dragging and true on the +/- buttons and on drag stop, so a drag sends one command.
     */
    public final void setTemperature(int temperature, boolean update) {
        for (DeviceBean d : devices) {
            d.setTargetTemperature(temperature);
        }

        if (temperatureBar.getProgress() != temperature) {
            temperatureBar.setProgress(temperature).refreshProgress();
        }

        if (update) {
            sendControl(DeviceBean.CMD_AC_TEMPERATURE, temperature);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_ac);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // initViews must run first, because bindClickListeners and refreshViews dereference the
        // view fields it assigns.
        initViews();
        bindClickListeners();
        refreshViews();

        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) { /* run into the UI thread */
        // Timeouts of earlier commands are ignored, since pendingMsgId holds only the latest id.
        if (event.getSeq() == pendingMsgId) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * The first device computes the new target with addTargetTemperature, and that value is copied
     * to the rest. Example: targets 26 and 24 with delta +1 become 27 and 27, returning true; if
     * the first stays at 26, the second still moves from 24 to 26 and the result is still true.
     */
    public final boolean applyTemperatureDelta(float delta) {
        float oldWant = getTargetTemperature();

        float want = devices.get(0).addTargetTemperature(delta);
        boolean modified = oldWant != want;

        for (int i = 1; i < devices.size(); i++) {
            float old = devices.get(i).getTargetTemperature();
            devices.get(i).setTargetTemperature(want);
            if (old != devices.get(i).getTargetTemperature()) {
                modified = true;
            }
        }

        return modified;
    }

    public final String getDeviceName() {
        if (devices.size() == 1) {
            return DeviceBean.getShownName(devices.get(0));
        }

        // A group shows a catalog type name instead of a device name.
        return DeviceCatalog.getAppTypeName(11);
    }

    public final String getRoomText() {
        if (devices.size() == 1) {
            return devices.get(0).getRoomName();
        }

        // For three devices, format_counter is filled with 3.
        return getContext().getString(R.string.format_counter, devices.size());
    }

    /**
     * Uses the first device reporting a room temperature; if none does, it falls back to the first
     * device's getOffset19.
     */
    public final float getRoomTemperature() {
        for (DeviceBean d : devices) {
            if (d.hasRoomTemperature()) {
                return d.getOffset19();
            }
        }

        return devices.get(0).getOffset19();
    }

    public final int getMode() {
        return devices.get(0).getStepCount();
    }

    public final void setMode(int mode) {
        for (DeviceBean d : devices) {
            d.setStepCount(mode);
        }
    }

    public final int getSpeed() {
        return devices.get(0).getPollCount();
    }

    public final void setSpeed(int speed) {
        for (DeviceBean d : devices) {
            d.setPollCount(speed);
        }
    }

    public final float getTargetTemperature() {
        return devices.get(0).getTargetTemperature();
    }

    public void refreshViews() {
        // 0 marks that no button's tag matched. If any device is off, or the current mode matches
        // no tag (say mode 7), the group is cleared; otherwise the matching button is checked.
        int modeId = 0;
        for (int i = 0; i < modeGroup.getChildCount(); ++i) {
            RadioButton child = (RadioButton) modeGroup.getChildAt(i);
            // Buttons are disabled unless every device is on.
            child.setEnabled(allPoweredOn());

            int mode = Integer.parseInt(child.getTag().toString());
            if (getMode() == mode) {
                modeId = child.getId();
            }
        }
        if (!allPoweredOn() || modeId == 0) {
            modeGroup.clearCheck();
        } else {
            modeGroup.check(modeId);
        }

        int speedId = 0;
        for (int i = 0; i < speedGroup.getChildCount(); ++i) {
            RadioButton child = (RadioButton) speedGroup.getChildAt(i);
            child.setEnabled(allPoweredOn());

            int speed = Integer.parseInt(child.getTag().toString());
            if (getSpeed() == speed) {
                speedId = child.getId();
            }
        }
        if (!allPoweredOn() || speedId == 0) {
            speedGroup.clearCheck();
        } else {
            speedGroup.check(speedId);
        }

        // setChecked does not fire the click listener, so redrawing sends nothing.
        powerSwitch.setChecked(allPoweredOn());
        ((TextView) findViewById(R.id.tv_temperature)).setText(getContext().getString(
                R.string.dialog_ac_room_temperature,
                TimeFormatter.formatNumber(getRoomTemperature(), 1)
        ));

        // The bar accepts touches only while every device is on; the target is truncated to int.
        temperatureBar.setInteractive(allPoweredOn()).setProgress((int) getTargetTemperature()).refreshProgress();
    }

    public final boolean hasOfflineDevice() {
        for (DeviceBean d : devices) {
            if (d.isOffline()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when every device is on; an empty list yields true.
     */
    public final boolean allPoweredOn() {
        for (DeviceBean d : devices) {
            if (!d.isSwitchOn()) {
                return false;
            }
        }

        return true;
    }

    public final void setPower(boolean enable) {
        for (DeviceBean d : devices) {
            d.setSwitchOn(enable);
        }
    }

    public final void bindClickListeners() {
        // Every control routes to onClick, which dispatches on the view id.
        int[] ids = {
                R.id.sw_enable,
                R.id.btn_inc, R.id.btn_reduce,

                R.id.rb_mode_cold, R.id.rb_mode_hot, R.id.rb_mode_wind, R.id.rb_mode_dehumidification, R.id.rb_mode_auto,
                R.id.rb_speed_l, R.id.rb_speed_m, R.id.rb_speed_h, R.id.rb_speed_auto
        };

        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        temperatureBar.setListener(new AcTemperatureSeekBar.TemperatureChangeListener() {
            @Override
            public void onProgressChanged(AcTemperatureSeekBar bar, int progress, boolean fromUser) {
                // Programmatic setProgress calls arrive with fromUser false, so redraws are not
                // written back into the devices.
                if (fromUser) {
                    setTemperature(progress, false);
                }
            }

            @Override
            public void onStartTracking(AcTemperatureSeekBar bar) {

            }

            @Override
            public void onStopTracking(AcTemperatureSeekBar bar) {
                // Sends the final value once the drag ends.
                setTemperature(bar.getProgress(), true);
            }
        });
    }
}
