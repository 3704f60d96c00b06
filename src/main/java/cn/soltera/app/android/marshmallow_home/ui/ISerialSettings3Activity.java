/*
 * Lets the user edit one serial device's room, serial line parameters and forwarding flag, then
 * sends them to the device. The place settings and device arrive as JSON strings in the intent and
 * are parsed once in initData. Every choice or edit dialog writes straight into the shared device
 * object and calls refreshView to redraw the labels and the title. Submitting packs the device
 * fields into a JSON object, publishes it through DeviceUpdateApi and keeps the returned sequence
 * number in seq. The MQTT reply or timeout event carrying that same sequence ends the loading
 * state with a success or failure toast.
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
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ISerialSettings3Activity extends BaseActivity {

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    /**
     * Starts at -1. submitSettings sets it to the sequence returned by DeviceUpdateApi, where -1
     * means the request could not be sent, and the MQTT event handlers match incoming events
     * against it.
     */
    public int seq = -1;

    /**
     * Per refreshView, tvSerial shows parity, tvTime1 stop bits, tvTime2 flow control and tvAddr
     * the serial timeout value.
     */
    public TextView tvRoom, tvRate, tvData, tvSerial, tvTime1, tvTime2, tvAddr, tvForward;

    @Override
    public void initData() {
        super.initData();
        // Parsed before any view work because refreshView and every dialog read these two objects.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        tvRoom = findViewById(R.id.tv_room);
        tvRate = findViewById(R.id.tv_rate);
        tvData = findViewById(R.id.tv_data);
        tvSerial = findViewById(R.id.tv_parity);
        tvTime1 = findViewById(R.id.tv_stop);
        tvTime2 = findViewById(R.id.tv_flow);
        tvAddr = findViewById(R.id.tv_addr);
        tvForward = findViewById(R.id.tv_forward);
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        findViewById(R.id.tv_room).setOnClickListener(this);
        findViewById(R.id.tv_rate).setOnClickListener(this);
        findViewById(R.id.tv_data).setOnClickListener(this);
        findViewById(R.id.tv_parity).setOnClickListener(this);
        findViewById(R.id.tv_stop).setOnClickListener(this);
        findViewById(R.id.tv_flow).setOnClickListener(this);
        findViewById(R.id.tv_addr).setOnClickListener(this);
        findViewById(R.id.tv_forward).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    /**
     * Routes each clickable label to its dialog and the submit button to submitSettings, after the
     * base class has handled the click.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_room) {
            showRoomDialog();
        } else if (v.getId() == R.id.tv_rate) {
            showBaudRateDialog();
        } else if (v.getId() == R.id.tv_data) {
            showDataBitsDialog();
        } else if (v.getId() == R.id.tv_parity) {
            showParityDialog();
        } else if (v.getId() == R.id.tv_stop) {
            showStopBitsDialog();
        } else if (v.getId() == R.id.tv_flow) {
            showFlowDialog();
        } else if (v.getId() == R.id.tv_addr) {
            showAddressDialog();
        } else if (v.getId() == R.id.tv_forward) {
            showForwardDialog();
        } else if (v.getId() == R.id.btn_submit) {
            submitSettings();
        }
    }

    public final void showRoomDialog() {
        // Preselects the room matching the device's current room id, and a pick goes to setRoom.
        new RoomDialog(this)
                .setRooms(placeSettings.getRooms())
                .setSelectedRoom(placeSettings.findRoom(device.getRoom()))
                .setListener(this::setRoom)
                .show();
    }

    private void setRoom(RoomBean r) {
        // Only the room id is stored on the device; refreshView looks the name and title up again
        // from placeSettings.
        device.setRoom(r.getId());
        refreshView();
    }

    public final void showBaudRateDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        // -1 marks the entry that opens the custom rate input
        int[] values = new int[]{9600, 19200, 38400, 115200, -1};
        // One item is added per entry: a rate is labelled with its own digits, so 19200 shows as
        // "19200", while -1 gets the localized custom label.
        for (int value : values) {
            if (value == -1) {
                items.add(new ChoiceItem(value, getString(R.string.custom)));
            } else {
                // items.size() equals the current loop index because exactly one item is added per
                // pass, so values[items.size()] is the current value.
                items.add(new ChoiceItem(value, Integer.toString(values[items.size()])));
            }
        }
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ISerial_Settings3_rate))
                .setItems(items)
                .setSelectListener(this::setBaudRate)
                .show();
    }

    private void setBaudRate(ChoiceItem item) {
        int r = (int) item.getData();
        // The custom entry does not change the rate itself; it opens the text input, whose confirm
        // listener applies the typed value.
        if (r == -1) {
            showCustomBaudDialog();
        } else {
            device.getSerial().setBaudRate(r);
            refreshView();
        }
    }

    private boolean setCustomBaudRate(String text) {
        // Digits only and at most nine of them, so the largest entry, 999999999, still fits an
        // int. The method always returns true, reporting the value as accepted.
        device.getSerial().setBaudRate(Integer.parseInt(text));
        refreshView();
        return true;
    }

    public final void showCustomBaudDialog() {
        // The input starts from the current rate, and setEmptyError supplies the message for an
        // empty entry.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings3_rate))
                .setMaxLength(9)
                .setText(Integer.toString(device.getSerial().getBaudRate()))
                .setNumberInput()
                .setEmptyError(R.string.ISerial_Settings3_rate_null)
                .setConfirmListener(this::setCustomBaudRate)
                .show();
    }

    public final void showDataBitsDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        int[] values = new int[]{8, 7};
        for (int value : values) {
            // Each label formats the bit count into a localized string, offering 8 first and then
            // 7.
            items.add(new ChoiceItem(value, getString(R.string.ISerial_Settings3_data_format,
                    value)));
        }
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ISerial_Settings3_data))
                .setItems(items)
                .setSelectListener(this::setDataBits)
                .show();
    }

    private void setDataBits(ChoiceItem item) {
        device.getSerial().setDataBits((int) item.getData());
        refreshView();
    }

    public final void showParityDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        // Parity codes 0 through 4 are listed as none, even, odd, mark and space via parityLabel.
        for (int i = 0; i <= 4; i++) {
            items.add(new ChoiceItem(i, parityLabel(i)));
        }
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ISerial_Settings3_parity))
                .setItems(items)
                .setSelectListener(this::setParity)
                .show();
    }

    private void setParity(ChoiceItem item) {
        device.getSerial().setParity((int) item.getData());
        refreshView();
    }

    public final void showStopBitsDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        int[] values = new int[]{1, 2};
        for (int value : values) {
            items.add(new ChoiceItem(value, Integer.toString(value)));
        }
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ISerial_Settings3_stop))
                .setItems(items)
                .setSelectListener(this::setStopBits)
                .show();
    }

    private void setStopBits(ChoiceItem item) {
        device.getSerial().setStopBits((int) item.getData());
        refreshView();
    }

    public final void showFlowDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        // Flow codes are 0 for none, 1 for soft and 2 for hard, labelled by flowLabel.
        int[] values = new int[]{0, 1, 2};
        for (int value : values) {
            items.add(new ChoiceItem(value, flowLabel(value)));
        }
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ISerial_Settings3_flow))
                .setItems(items)
                .setSelectListener(this::setFlowControl)
                .show();
    }

    private void setFlowControl(ChoiceItem item) {
        device.getSerial().setFlowControl((int) item.getData());
        refreshView();
    }

    public final String flowLabel(int flow) {
        int res;
        switch (flow) {
            // default shares the none label, so an unknown code such as 5 shows as no flow control
            // instead of leaving res unset.
            default:
            case 0:
                res = R.string.ISerial_Settings3_flow_none;
                break;
            case 1:
                res = R.string.ISerial_Settings3_flow_soft;
                break;
            case 2:
                res = R.string.ISerial_Settings3_flow_hard;
                break;
        }
        return getString(res);
    }

    public final String parityLabel(int parity) {
        int res;
        switch (parity) {
            case 1:
                res = R.string.ISerial_Settings3_parity_even;
                break;
            case 2:
                res = R.string.ISerial_Settings3_parity_odd;
                break;
            case 3:
                res = R.string.ISerial_Settings3_parity_mark;
                break;
            case 4:
                res = R.string.ISerial_Settings3_parity_space;
                break;
            // Any code outside 1 to 4, for example -1 or 7, falls through to the none label.
            default:
            case 0:
                res = R.string.ISerial_Settings3_parity_none;
                break;
        }
        return getString(res);
    }

    private boolean setAddress(String text) {
        // Parses the confirmed number and stores it with setTimeout, and refreshView then shows it
        // in tvAddr.
        device.getSerial().setTimeout(Integer.parseInt(text));
        refreshView();
        return true;
    }

    public final void showAddressDialog() {
        // At most five digits keeps parseInt in setAddress within int range, and setRange supplies
        // the 1 to 65534 (0xfffe) bounds and their message.
        new CommonEditTextDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings3_addr))
                .setMaxLength(5)
                .setText(Integer.toString(device.getSerial().getTimeout()))
                .setNumberInput()
                .setRange(R.string.ISerial_Settings3_addr_range,
                        1, 0xfffe)
                .setConfirmListener(this::setAddress)
                .show();
    }

    public final void showForwardDialog() {
        // Forwarding is a flag where 0 means disabled and 1 means enabled.
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0,
                getString(R.string.ISerial_Settings3_forward_disable)));
        items.add(new ChoiceItem(1,
                getString(R.string.ISerial_Settings3_forward_enable)));
        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.ISerial_Settings3_forward))
                .setItems(items)
                .setSelectListener(this::setForwarding)
                .show();
    }

    private void setForwarding(ChoiceItem item) {
        device.setForward((int) item.getData());
        refreshView();
    }

    public final void refreshView() {
        // The title combines the device's current room with its name, so it changes right after a
        // room is picked.
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        tvRoom.setText(placeSettings.getRoomName(device.getRoom()));
        DeviceBean.Serial s = device.getSerial();
        // The serial labels are filled only when the device carries serial settings; otherwise
        // they keep their previous text.
        if (s != null) {
            tvRate.setText(Integer.toString(s.getBaudRate()));
            tvData.setText(Integer.toString(s.getDataBits()));
            tvSerial.setText(parityLabel(s.getParity()));
            tvTime1.setText(Integer.toString(s.getStopBits()));
            tvTime2.setText(flowLabel(s.getFlowControl()));
            tvAddr.setText(Integer.toString(s.getTimeout()));
        }
        // Any nonzero forward value, not only 1, is shown as enabled.
        if (device.getForward() == 0) {
            tvForward.setText(R.string.ISerial_Settings3_forward_disable);
        } else {
            tvForward.setText(R.string.ISerial_Settings3_forward_enable);
        }
    }

    /**
     * Runs for each submit outcome, either at once when publishing fails or later from a matching
     * MQTT event, and always hides the loading indicator first.
     */
    public final void onSaveResult(boolean success) {
        dismissLoading();
        if (success) {
            showLongToast(R.string.save_success);
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.save_fail));
        }
    }

    public final void submitSettings() {
        // The loading indicator stays up until onSaveResult runs for this request.
        showLoading();
        JSONObject json = new JSONObject();
        JSONObject serialJson = new JSONObject();
        try {
            json.put("room", device.getRoom());
            json.put("forward", device.getForward());
            // Serial fields go under short keys nested as "serial": B is baud rate, D data bits, P
            // parity, S stop bits, F flow control and DA the timeout value.
            serialJson.put("B", device.getSerial().getBaudRate());
            serialJson.put("D", device.getSerial().getDataBits());
            serialJson.put("P", device.getSerial().getParity());
            serialJson.put("S", device.getSerial().getStopBits());
            serialJson.put("F", device.getSerial().getFlowControl());
            serialJson.put("DA", device.getSerial().getTimeout());
            json.put("serial", serialJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A return of -1 means the request was not sent, so failure is reported immediately;
        // otherwise the result comes later through the event handlers matching seq.
        seq = DeviceUpdateApi.setDeviceConfig(device.getSn(), json);
        if (seq == -1) {
            onSaveResult(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTitleBarViews looks up views, and the data must be
        // parsed before refreshView reads it.
        setContentView(R.layout.activity_iserial_settings3);
        initData();
        initTitleBarViews();
        bindClickListeners();
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so replies are delivered only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent e) {
        int s = e.getSeq();
        int r = e.getRet();
        // Replies to other requests are ignored; a ret of 0 counts as success and any other value
        // as failure.
        if (s == seq) {
            onSaveResult(r == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent e) {
        int s = e.getSeq();
        // A publish timeout for the pending request is reported as a failed save.
        if (s == seq) {
            onSaveResult(false);
        }
    }

}
