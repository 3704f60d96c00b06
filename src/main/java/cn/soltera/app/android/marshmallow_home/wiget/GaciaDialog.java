/*
 * Bottom dialog that shows one device's live readings, a power switch and a channel choice, and
 * keeps them current over MQTT through EventBus. onCreate builds the views, shows the cached
 * device, subscribes and sends a status query whose sequence number is kept in statusCode. A reply
 * carrying that number replaces the device and redraws, while a device event on another topic
 * triggers a fresh query. Power changes go through a confirmation dialog, and the returned command
 * id is matched against publish timeouts. dismiss unsubscribes and then notifies the listener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.blankj.utilcode.util.VibrateUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GaciaDialog extends BottomDialog {
    public DeviceBean device;
    /**
     * Sequence number of the latest status query; only a reply with this number updates the
     * device.
     */
    public int statusCode;
    /**
     * Id of the last power command; -1 means none was sent or sending failed.
     */
    public int pendingCommandId = -1;
    public TextView powerText;
    public TextView leakageText;
    public TextView currentText;
    public TextView voltageText;
    public TextView exchangeText;
    public DismissListener dismissListener = null;
    public RadioGroup channelGroup;

    public GaciaDialog(Context context) {
        super(context);
        statusCode = -1;
    }

    /**
     * Must be called before the dialog is shown, because building and refreshing the views read
     * the device.
     */
    public GaciaDialog withDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    @Override
    public void dismiss() {
        // Unsubscribing first stops replies from touching the views of a closing dialog.
        EventBus.getDefault().unregister(this);
        if(dismissListener!=null){
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();
        ((TextView) findViewById(R.id.tv_name)).setText(device.getName());
        ((TextView) findViewById(R.id.tv_room)).setText(device.getRoomName());
        exchangeText = findViewById(R.id.tv_exchange);
        powerText = findViewById(R.id.tv_power);
        currentText = findViewById(R.id.tv_current);
        leakageText = findViewById(R.id.tv_leakage);
        voltageText = findViewById(R.id.tv_voltage);
        channelGroup = findViewById(R.id.radioGroup);
        // Only models with several channels can switch among A, B and C; other models show the
        // buttons dimmed and disabled.
        if (!device.isAicb2Model3Or4()) {
            int[] btnIds = new int[] {R.id.rb_channel_a, R.id.rb_channel_b, R.id.rb_channel_c};
            for (int id: btnIds) {
                findViewById(id).setEnabled(false);
                findViewById(id).setAlpha(0.5f);
            }
        }
        if(device.isOffline()){
            showToastRes(R.string.err_offline);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sw_enable) {
            // The switch has already toggled, so its checked state is the state the user asked
            // for.
            boolean checked = ((Switch)v).isChecked();
            showPowerConfirm(checked);
        } else if (id == R.id.btn_energy_savings) {
            showEnergySavingsDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_gacia);
        // Must follow setContentView so findViewById finds the views, and come before
        // bindListeners, which uses channelGroup.
        initViews();
        bindListeners();
        refreshValues();
        // Registration comes before the query so its reply, delivered as an event, has a
        // subscriber.
        EventBus.getDefault().register(this);

        refreshStatusCode();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == statusCode) {
            DeviceBean parsed = MqttResponseParser.parseFirstDevice(event);
            // A reply that yields no device leaves the cached data unchanged.
            if (parsed != null) {
                device = parsed;
                refreshValues();
            }
        } else {
            String topic = event.getTopic();
            if (DeviceUpdateApi.isDeviceEventTopic(topic)) {
                // The new query replaces statusCode, so only the newest reply is applied.
                refreshStatusCode();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent mqttPublishTimeoutEvent) {
        // Timeouts for other commands are ignored.
        if (mqttPublishTimeoutEvent.getSeq() == pendingCommandId) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    private void sendPowerCommand(boolean value) {
        sendPowerState(value);
    }

    public final void showEnergySavingsDialog() {
        EnerySavingsGaciaDialog dialog = new EnerySavingsGaciaDialog(this.activity);
        dialog.setDevice(device).show();
    }

    public final void showPowerConfirm(boolean value) {
        new CommonDialog(this.activity)
                .setTitle(this.activity.getString(R.string.tips))
                .setMessage(value ? R.string.gacia_confirm_on : R.string.gacia_confirm_off)
                .setOnPositiveListener(() -> {
                    if (value) {
                        sendPowerCommand(true);
                    } else {
                        sendPowerCommand(false);
                    }
                })
                .setOnNegativeListener(() -> {
                    // Restore the switch to the device's actual state.
                    refreshValues();
                })
                .show();
    }

    public final void sendPowerState(boolean value) {
        VibrateUtils.vibrate(120L);
        // The device attribute is set to 1 for on and 0 for off.
        pendingCommandId = DeviceUpdateApi.setDeviceAttribute(device.getSn(), value ? 1 : 0);
        // -1 means the command could not be sent, so the error shows at once without waiting for a
        // timeout.
        if (pendingCommandId == -1) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    public final void refreshStatusCode() {
        statusCode = DeviceUpdateApi.queryDeviceWithTypes(device.getSn());
    }

    public final void bindListeners() {
        int[] ids = new int[] {R.id.sw_enable, R.id.btn_energy_savings};
        for (int id: ids) {
            findViewById(id).setOnClickListener(this);
        }
        // Switching channels only redraws from the cached device; no new query is sent.
        channelGroup.setOnCheckedChangeListener((group, checkedId) -> onChannelChanged(group, checkedId));
    }

    private void onChannelChanged(RadioGroup group, int checkedId) {
        refreshValues();
    }

    public final void refreshValues() {
        ((Switch)findViewById(R.id.sw_enable)).setChecked(device.isAlternate41());
        String power, current, leakage, voltage, exchange;
        // Defaults to metrics 155, 158, 161 and 173; these stay for single-channel models and for
        // channel A.
        voltage = TimeFormatter.formatNumber(device.getMetric155(), 0);
        current = TimeFormatter.formatNumber(device.getMetric158(), 3);
        power = TimeFormatter.formatNumber(device.getMetric161(), 3);
        exchange = TimeFormatter.formatNumber(device.getMetric173(), 3);
        if (device.isAicb2Model3Or4()) {
            int checkedChannelId = channelGroup.getCheckedRadioButtonId();
            if (checkedChannelId == R.id.rb_channel_b) {
                voltage = TimeFormatter.formatNumber(device.getMetric156(), 0);
                current = TimeFormatter.formatNumber(device.getMetric159(), 3);
                power = TimeFormatter.formatNumber(device.getMetric162(), 3);
                exchange = TimeFormatter.formatNumber(device.getMetric174(), 3);
            } else if (checkedChannelId == R.id.rb_channel_c) {
                voltage = TimeFormatter.formatNumber(device.getMetric157(), 0);
                current = TimeFormatter.formatNumber(device.getMetric160(), 3);
                power = TimeFormatter.formatNumber(device.getMetric163(), 3);
                exchange = TimeFormatter.formatNumber(device.getMetric175(), 3);
            } else if (checkedChannelId == R.id.rb_channel_all) {
                // The combined view has no single voltage. Its current is the sum of the three
                // channel currents: 1.2, 0.8 and 0.5 give 2.500.
                voltage = "--";
                current = TimeFormatter.formatNumber(device.getMetric158() + device.getMetric159() + device.getMetric160(), 3);
                power = TimeFormatter.formatNumber(device.getMetric164(), 3);
                exchange = TimeFormatter.formatNumber(device.getMetric176(), 3);
            }
        }
        if (device.isAicb2SlpModel()) {
            // Scaled by 1000 with no decimals: a reading of 0.012 shows as 12. Other models show
            // "--".
            leakage = TimeFormatter.formatNumber(device.getMetric154() * 1000, 0);
        } else {
            leakage = "--";
        }
        leakageText.setText(leakage);
        voltageText.setText(voltage);
        currentText.setText(current);
        powerText.setText(power);
        exchangeText.setText(exchange);
    }

    public GaciaDialog setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
