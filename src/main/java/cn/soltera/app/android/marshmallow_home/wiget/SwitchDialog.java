/*
 * Controls a wall switch panel with up to eight buttons and four relays. onCreate fills missing
 * button and relay names from the stored copy, chooses a layout by model, binds views and
 * listeners, and draws. show registers on EventBus and queries the device. A matching reply
 * replaces device, saves it to storage and redraws, while any device event topic causes a new
 * query. Pressing a button sends a press on touch down and a release on touch up, and flipping a
 * relay switch sends its new state. Query failures open a dialog with a retry button.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.VibrateUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.ButtonLabelUtils;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SwitchDialog extends BottomDialog {

    /**
     * While this is null, refreshUi leaves every button label and state untouched.
     */
    public PlaceSettingsBean placeSettings = null;
    public List<SceneBean> scenes = null;

    public DeviceBean device;
    public int controlRequestId = -1;
    public int queryRequestId = -1;

    /**
     * These arrays are filled in initViews. An entry is null when the chosen layout has no view
     * with that id.
     */
    public TextView[] btnNameViews;
    public CheckedTextView[] btnStateViews;
    public TextView[] btnPositionViews;

    public Switch[] relaySwitches;
    public CheckedTextView[] relayStateViews;
    public View[] relayLayouts;
    public TextView[] relayNameViews;

    public DismissListener dismissListener = null;

    public interface DismissListener {
        void onDismiss();
    }

    public SwitchDialog(@NonNull Context context) {
        super(context);
    }

    public SwitchDialog setPlaceSettings(PlaceSettingsBean settings) {
        placeSettings = settings;
        return this;
    }

    public SwitchDialog setScenes(List<SceneBean> scenes) {
        this.scenes = scenes;
        return this;
    }

    public SwitchDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    public SwitchDialog setDismissListener(DismissListener dismiss) {
        dismissListener = dismiss;
        return this;
    }

    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        // This runs after setContentView in onCreate, so every lookup below depends on the chosen
        // layout.
        super.initViews();

        btnNameViews = new TextView[8];
        btnStateViews = new CheckedTextView[8];
        btnPositionViews = new TextView[8];

        relaySwitches = new Switch[4];
        relayStateViews = new CheckedTextView[4];
        relayLayouts = new View[4];
        relayNameViews = new TextView[4];

        btnNameViews[0] = findViewById(R.id.tv_btn1);
        btnNameViews[1] = findViewById(R.id.tv_btn2);
        btnNameViews[2] = findViewById(R.id.tv_btn3);
        btnNameViews[3] = findViewById(R.id.tv_btn4);
        btnNameViews[4] = findViewById(R.id.tv_btn5);
        btnNameViews[5] = findViewById(R.id.tv_btn6);
        btnNameViews[6] = findViewById(R.id.tv_btn7);
        btnNameViews[7] = findViewById(R.id.tv_btn8);

        btnStateViews[0] = findViewById(R.id.tv_btn1_state);
        btnStateViews[1] = findViewById(R.id.tv_btn2_state);
        btnStateViews[2] = findViewById(R.id.tv_btn3_state);
        btnStateViews[3] = findViewById(R.id.tv_btn4_state);
        btnStateViews[4] = findViewById(R.id.tv_btn5_state);
        btnStateViews[5] = findViewById(R.id.tv_btn6_state);
        btnStateViews[6] = findViewById(R.id.tv_btn7_state);
        btnStateViews[7] = findViewById(R.id.tv_btn8_state);

        btnPositionViews[0] = findViewById(R.id.tv_btn1_position);
        btnPositionViews[1] = findViewById(R.id.tv_btn2_position);
        btnPositionViews[2] = findViewById(R.id.tv_btn3_position);
        btnPositionViews[3] = findViewById(R.id.tv_btn4_position);
        btnPositionViews[4] = findViewById(R.id.tv_btn5_position);
        btnPositionViews[5] = findViewById(R.id.tv_btn6_position);
        btnPositionViews[6] = findViewById(R.id.tv_btn7_position);
        btnPositionViews[7] = findViewById(R.id.tv_btn8_position);

        relaySwitches[0] = findViewById(R.id.sw_relay1_enable);
        relaySwitches[1] = findViewById(R.id.sw_relay2_enable);
        relaySwitches[2] = findViewById(R.id.sw_relay3_enable);
        relaySwitches[3] = findViewById(R.id.sw_relay4_enable);

        relayStateViews[0] = findViewById(R.id.tv_relay1_state);
        relayStateViews[1] = findViewById(R.id.tv_relay2_state);
        relayStateViews[2] = findViewById(R.id.tv_relay3_state);
        relayStateViews[3] = findViewById(R.id.tv_relay4_state);

        relayLayouts[0] = findViewById(R.id.ll_relay1);
        relayLayouts[1] = findViewById(R.id.ll_relay2);
        relayLayouts[2] = findViewById(R.id.ll_relay3);
        relayLayouts[3] = findViewById(R.id.ll_relay4);

        relayNameViews[0] = findViewById(R.id.tv_relay1_name);
        relayNameViews[1] = findViewById(R.id.tv_relay2_name);
        relayNameViews[2] = findViewById(R.id.tv_relay3_name);
        relayNameViews[3] = findViewById(R.id.tv_relay4_name);

        ((TextView) findViewById(R.id.tv_name)).setText(DeviceBean.getShownName(this.device));

        TextView textView = findViewById(R.id.tv_room);
        // Room 0 shows the "unknown room" text instead of the device's room name.
        if (device.getRoom() == 0) {
            textView.setText(R.string.room_unknown);
        } else {
            textView.setText(device.getRoomName());
        }

        if (this.device.isOffline()) {
            showToastRes(R.string.err_offline);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is chosen and drawn, so cached button and relay names are in
        // place for the first refreshUi.
        loadCachedDevice();

        String model = device.getModel();

        // The model picks a layout with 1, 2, 3, 4, 6 or 8 buttons. Any unlisted model falls back
        // to the eight-button layout.
        if (model.equals("SF-KZA01") || model.equals("IK3-1B1R") || model.equals("IK3-0B1R")) {
            setContentView(R.layout.dialog_switch_control_1);
        } else if (model.equals("SF-KZA02") || model.equals("IK3-2B2R")) {
            setContentView(R.layout.dialog_switch_control_2);
        } else if (model.equals("SF-KZA03") || model.equals("IK3-3B3R")) {
            setContentView(R.layout.dialog_switch_control_3);
        } else if (model.equals("SF-KZA04") || model.equals("IK3-4B4R")) {
            setContentView(R.layout.dialog_switch_control_4);
        } else if (model.equals("SF-KZA06")) {
            setContentView(R.layout.dialog_switch_control_6);
        } else if (model.equals("SF-KZA08") || model.equals("IK3-4N") || model.equals("IK3-8B4R")) {
            setContentView(R.layout.dialog_switch_control_8);
        } else {
            setContentView(R.layout.dialog_switch_control_8);
        }

        initViews();

        bindTouchListeners();
        refreshUi();
    }

    public void loadCachedDevice() {
        // Cached values fill only fields that are still null, so data set through setDevice takes
        // priority.
        String id = AppStorage.deviceKey(device.getSn());

        DeviceBean thatDevice = AppStorage.getJson(id, DeviceBean.class);
        if (thatDevice != null && device.getButtons() == null) {
            device.setButtons(thatDevice.getButtons());
        }
        if (thatDevice != null && device.getRelaysNames() == null) {
            device.setRelaysNames(thatDevice.getRelaysNames());
        }
    }

    public final void bindTouchListeners() {
        View.OnTouchListener onBtnListener = this::onButtonTouch;
        int[] btnIds = {
                R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
                R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8,
        };
        // Buttons absent from the layout are skipped. Each present button is tagged with its
        // index, 0 to 7.
        for (int i = 0; i < btnIds.length; ++i) {
            View v = findViewById(btnIds[i]);
            if (v != null) {
                v.setOnTouchListener(onBtnListener);
                v.setTag(i);
            }
        }

        View.OnClickListener onRelayListener = this::onRelayClick;
        // These are the four relay switches (tags 0 to 3) and the panel title (tag 4). The loop
        // does not check for null, so every layout used must contain all five views.
        int[] relayIds = {
                R.id.sw_relay1_enable, R.id.sw_relay2_enable,
                R.id.sw_relay3_enable, R.id.sw_relay4_enable, R.id.cl_relay_title,
        };
        for (int i = 0; i < relayIds.length; ++i) {
            View v = findViewById(relayIds[i]);
            v.setOnClickListener(onRelayListener);
            v.setTag(i);
        }
    }

    private boolean onButtonTouch(View v, MotionEvent e) {
        int action = e.getAction();
        // Only down and up are acted on. Other actions, such as moves, are consumed and produce no
        // command.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return true;
        }

        int index = (int) v.getTag();
        // A tap on button 2 sends (2, 1) on down, which also vibrates, and (2, 0) on up. Each step
        // updates the local state and redraws first.
        device.getButtons().updateState(index, action == MotionEvent.ACTION_DOWN);

        if (action == MotionEvent.ACTION_DOWN) {
            VibrateUtils.vibrate(120L);
        }

        // Pressing any button collapses the relay panel.
        findViewById(R.id.ll_relay).setVisibility(View.GONE);
        refreshUi();

        int on = (action == MotionEvent.ACTION_DOWN) ? 1 : 0;
        sendButtonControl(index, on);

        return false;
    }

    private void onRelayClick(View v) {
        int id = v.getId();

        if (id == R.id.cl_relay_title) {
            LinearLayout relay = findViewById(R.id.ll_relay);
            CheckedTextView title = findViewById(R.id.tv_relay_title);
            // The title is checked when the panel is about to become visible, so it is set from
            // the state before the flip.
            title.setChecked(relay.getVisibility() != View.VISIBLE);

            if (relay.getVisibility() == View.VISIBLE) {
                relay.setVisibility(View.GONE);
            } else {
                relay.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.sw_relay1_enable || id == R.id.sw_relay2_enable ||
                id == R.id.sw_relay3_enable || id == R.id.sw_relay4_enable) {
            int index = (int) v.getTag();
            // The relay is toggled on the device before refreshUi, which sets the switch from
            // device.isRelayOn. The value sent is therefore the device's new relay state.
            device.toggleRelay(index);
            refreshUi();

            VibrateUtils.vibrate(120L);

            Switch sw = (Switch) v;
            int on = (sw.isChecked()) ? 1 : 0;
            sendRelayControl(index, on);
        }
    }

    @Override
    public void show() {
        // super.show() runs onCreate the first time, so the views exist before events arrive or a
        // query starts.
        super.show();
        EventBus.getDefault().register(this);
        queryDeviceState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // A reply that cannot be parsed opens the retry dialog. Replies to control commands are
        // not handled here, so state changes show up only through device events or the next query.
        if (event.getSeq() == queryRequestId) {
            DeviceBean device = MqttResponseParser.parseDevice(event);
            if (device != null) {
                this.device = device;
                onDeviceUpdated();
            } else {
                showQueryError();
            }
        } else if (DeviceUpdateApi.isDeviceEventTopic(event.getTopic())) {
            queryDeviceState();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();

        if (seq == controlRequestId) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        } else if (seq == queryRequestId) {
            showQueryError();
        }
    }

    private void retryQuery() {
        queryDeviceState();
    }

    /**
     * Asks for this device's full info by serial number. A -1 sequence means the publish was not
     * sent, and the error dialog opens at once.
     */
    public final void queryDeviceState() {
        activity.showLoading();
        queryRequestId = DeviceUpdateApi.queryDeviceInfo(this.device.getSn());
        if (queryRequestId == -1) {
            showQueryError();
        }
    }

    public final void sendButtonControl(int btn, int on) {
        String sn = device.getSn();
        controlRequestId = DeviceUpdateApi.setButtonAction(sn, btn, on);

        if (controlRequestId == -1) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    public final void sendRelayControl(int index, int on) {
        String sn = device.getSn();
        controlRequestId = DeviceUpdateApi.setRelayState(sn, index, on);

        if (controlRequestId == -1) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    public final void showQueryError() {
        activity.dismissLoading();
        // Retry calls queryDeviceState again, so each failure can open a new error dialog until a
        // query succeeds.
        new CommonDialog(activity)
                .setTitle(getContext().getString(R.string.error))
                .setMessage(StringResUtil.getMessage(getContext(), R.string.err_get_device))
                .setPositiveText(getContext().getString(R.string.retry))
                .setOnPositiveListener(this::retryQuery)
                .show();
    }

    public final void onDeviceUpdated() {
        activity.dismissLoading();

        String id = AppStorage.deviceKey(device.getSn());
        // Saving the whole device lets loadCachedDevice restore its button and relay names the
        // next time the dialog opens.
        AppStorage.saveObject(id, device);

        refreshUi();
    }

    public final void refreshUi() {
        View relay = findViewById(R.id.cl_relay_root);
        // The whole relay section is hidden when the device reports no relays.
        relay.setVisibility((device.getRelayCount() <= 0) ? View.GONE : View.VISIBLE);

        for (int i = 0; i < device.getButtonCount(); ++i) {
            // With no place settings, the loop ends on its first pass and no button views are
            // updated.
            if (placeSettings == null) {
                break;
            }

            // state slot 5 of the button, 1 means on
            boolean state = (device.getButtons().getValue(5, i) == 1);

            // Element 0 is the button's label and element 1 its position text. The position view
            // is hidden when that text is empty.
            String[] s = ButtonLabelUtils.buildKeyDisplay(i, device, scenes, placeSettings);

            if (btnNameViews[i] != null) {
                btnNameViews[i].setText(s[0]);
            }
            if (btnPositionViews[i] != null) {
                btnPositionViews[i].setText(s[1]);
                btnPositionViews[i].setVisibility(TextUtils.isEmpty(s[1]) ? View.GONE : View.VISIBLE);
            }
            if (btnStateViews[i] != null) {
                btnStateViews[i].setChecked(state);
            }
        }

        for (int i = 0; i < relayStateViews.length; i++) {
            // Relays up to getRelayCount are shown at full opacity with their switch synced. The
            // rest are hidden and their state views dimmed to 0.25.
            if (i < device.getRelayCount()) {
                relayStateViews[i].setChecked(device.isRelayOn(i));
                relayStateViews[i].setAlpha(1f);
                relayLayouts[i].setVisibility(View.VISIBLE);
                relaySwitches[i].setChecked(device.isRelayOn(i));
            } else {
                relayLayouts[i].setVisibility(View.GONE);
                relayStateViews[i].setAlpha(0.25f);
            }
        }

        for (int i = 0; i < relayNameViews.length; ++i) {
            // Names are written for all four slots, and a null name becomes an empty string.
            String s = device.getRelayName(i);
            if (s == null) {
                s = "";
            }
            relayNameViews[i].setText(s);
        }
    }
}
