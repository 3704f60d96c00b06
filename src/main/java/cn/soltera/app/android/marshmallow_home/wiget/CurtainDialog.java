/*
 * Bottom sheet that controls one or more curtain devices. The open, close and stop buttons and the
 * travel and angle seek bars update the DeviceBean list locally, redraw through refreshUi, and
 * send commands through DeviceUpdateApi. Shown values are minimums across the devices, so a group
 * displays its least-open member. MQTT messages arrive through EventBus and are matched by
 * sequence id: a reply to a status query updates or replaces the devices, an event topic triggers
 * a new query unless a seek bar is being dragged, and a publish timeout for the last command shows
 * an error toast. Devices must be set before showing, since setup reads devices.get(0).
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.VibrateUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurtainDialog extends BottomDialog {
    /**
     * Sequence ids of the last status queries, -1 until one is sent; incoming replies are matched
     * against them.
     */
    public int queryRequestId = -1;
    public int batchRequestId = -1;
    public DismissListener dismissListener = null;

    public interface DismissListener {
        public void onDismiss();
    }

    public CurtainDialog setOnDismissListener(DismissListener listener) {
        dismissListener = listener;
        return this;
    }


    /**
     * Decides whether the angle row is shown: true if any device reports isCurtainOpenAngle.
     */
    public final boolean hasControllableDevice() {
        for (DeviceBean device : devices) {
            if (device.isCurtainOpenAngle()) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasOfflineDevice() {
        for (DeviceBean device : devices) {
            if (device.isOffline()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Travel is written to every device, while setDevicesAngle touches only devices that report an
     * angle.
     */
    public final void setTravelOnDevices(double travel) {
        for (DeviceBean device : devices) {
            device.setTravel(travel);
        }
    }

    public final void setDevicesAngle(double angle) {
        for (DeviceBean device : devices) {
            if (device.isCurtainOpenAngle()) {
                device.setRatio(angle);
            }
        }
    }

    public CurtainDialog(Context context) {
        super(context);
    }

    public final List<DeviceBean> devices = new ArrayList<>();

    /**
     * Both setters copy into the same final list, so later changes to the caller's list do not
     * affect this dialog.
     */
    public CurtainDialog setDevice(DeviceBean device) {
        devices.clear();
        devices.add(device);
        return this;
    }

    /**
     * Closing the subgroup dialog also closes this one.
     */
    public final void showSubgroupDialog() {
        new SubgroupDeviceDialog(this.activity).setDevice(devices.get(0))
                .setDismissListener(() -> {
                    dismissSelf();
                })
                .show();

    }

    private void dismissSelf() {
        dismiss();
    }

    public CurtainDialog setDevices(List<DeviceBean> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        return this;
    }

    /**
     * 是否在拖动sheer,拖动时停止刷新
     */
    public boolean trackingEnabled = true;

    /**
     * True only for exactly one device whose isSnEmpty is true. This choice decides which status
     * query requestStatus sends and which event topics are ignored.
     */
    public final boolean isSingleDeviceControllable() {
        if (devices.size() == 1) {
            return devices.get(0).isSnEmpty();
        }
        return false;
    }

    @Override
    public void initViews() {
        super.initViews();

        travelSeekBar = findViewById(R.id.sb_curtain);
        travelText = findViewById(R.id.tv_travel);

        angleSeekBar = findViewById(R.id.sb_angle);
        angleText = findViewById(R.id.tv_angle);

        curtainView = findViewById(R.id.view_sheer);

        // The subgroup button appears only for a single such device with a nonzero subgroup. The
        // offline toast is skipped in that same case.
        findViewById(R.id.btn_subgroup).setVisibility(isSingleDeviceControllable() && getDeviceModel() != 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_angle).setVisibility(hasControllableDevice() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_name)).setText(getDeviceName());
        ((TextView) findViewById(R.id.tv_room)).setText(getRoomName());
        if (hasOfflineDevice() && !isSingleDeviceControllable()) {
            showToastRes(R.string.err_offline);
        }

    }

    public TextView travelText;
    public SeekBar travelSeekBar;

    public TextView angleText;
    public SeekBar angleSeekBar;

    public CurtainView curtainView;


    public final int getDeviceModel() {
        return devices.size() >= 1 ? devices.get(0).getSubgroup() : 0;
    }


    public final String getRoomName() {
        if (devices.size() == 1) {
            return devices.get(0).getRoomName();
        }
        // With several devices, the room label shows their count instead of one room name.
        return getContext().getString(R.string.format_counter, devices.size());
    }

    public final String getDeviceName() {
        if (devices.size() == 1) {
            return DeviceBean.getShownName(devices.get(0));
        }
        return DeviceCatalog.getAppTypeName(3);
    }

    /**
     * 取有行程的设备中最小的行程，默认为1
     */
    public final double getMinTravel() {
        double travel = 1;
        for (DeviceBean device : devices) {
            // For example, devices with travel 0.4 and 0.7 give 0.4, and the result never exceeds
            // 1.
            if (device.hasLevel() && device.getTravel() < travel) {
                travel = device.getTravel();
            }
        }
        return travel;
    }

    /**
     * Id of the last command sent, matched against publish timeouts; it is -1 when sending failed.
     */
    public int lastCommandId = -1;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_curtain_open) {
            VibrateUtils.vibrate(120);
            // Local state is updated and redrawn before the command is sent, so the sheet moves
            // without waiting for a reply.
            setTravelOnDevices(1.0);
            refreshUi();
            sendCommand(DeviceBean.CMD_CURTAIN_OPEN, 1);
        } else if (id == R.id.btn_curtain_close) {
            VibrateUtils.vibrate(120);
            setTravelOnDevices(0.0);
            refreshUi();
            sendCommand(DeviceBean.CMD_CURTAIN_CLOSE, 0);
        } else if (id == R.id.btn_curtain_stop) {
            VibrateUtils.vibrate(120);
            // Stop reports the current minimum travel and re-enables status refresh in case a drag
            // left it off.
            sendCommand(DeviceBean.CMD_CURTAIN_STOP, getMinTravel());
            trackingEnabled = true;
        } else if (id == R.id.btn_subgroup) {
            showSubgroupDialog();
        }
    }

    public final void sendCommand(int action, double travel) {
        // Rounds travel to two decimals half-up, for example 0.356 becomes 0.36. One device is
        // addressed by serial, subgroup and room; several are addressed by their serial list.
        BigDecimal b = new BigDecimal(travel);
        double f1 = b.setScale(2, RoundingMode.HALF_UP).doubleValue();
        if (devices.size() == 1) {
            String sn = devices.get(0).getSn();
            int ep = devices.get(0).getRoom();
            lastCommandId = DeviceUpdateApi.setCurtainActionSn(sn, devices.get(0).getSubgroup(), ep, action, f1);
        } else {
            lastCommandId = DeviceUpdateApi.setCurtainActionList(
                    DeviceBean.toSnList(devices),
                    action, f1);
        }
        if (lastCommandId == -1) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and listeners must exist before refreshUi writes to them, and registration comes
        // last so no event reaches a half-built dialog.
        setContentView(R.layout.dialog_curtain);
        initViews();
        bindSeekBarListeners();
        refreshUi();
        EventBus.getDefault().register(this);
    }

    public final void refreshUi() {
        // The angle label is 180 times the minimum ratio, so a ratio of 0.5 reads as 90. With no
        // angle device, getMinAngle returns -1, but the angle row is hidden in that case.
        travelText.setText(TimeFormatter.formatPercent(getMinTravel()) + "%");
        angleText.setText(getContext().getString(R.string.curtain_angle, (int) (180 * getMinAngle())));
        curtainView
                .setMode(devices.get(0).getOpenWay())
                .setShrinkRatio(getMinTravel())
                .setProgress(getMinAngle())
                .refresh();
        int progress = TimeFormatter.toCents(getMinTravel());
        // Progress is written only when it differs. A programmatic setProgress reports fromUser
        // false, which the seek bar listeners ignore, so it does not loop back into a command.
        if (progress != travelSeekBar.getProgress()) {
            travelSeekBar.setProgress(progress);
        }
        int angleProgress = TimeFormatter.toCents(getMinAngle());
        if (angleProgress != angleSeekBar.getProgress()) {
            angleSeekBar.setProgress(angleProgress);
        }
    }

    /**
     * Returns the smallest ratio among angle devices, for example 0.3 from 0.3 and 0.8, or -1 when
     * no device reports an angle.
     */
    public final double getMinAngle() {
        boolean any = false;
        double val = 1;
        for (DeviceBean device : devices) {
            if (device.isCurtainOpenAngle()) {
                any = true;
                if (device.getRatio() < val) {
                    val = device.getRatio();
                }
            }
        }
        if (!any) {
            return -1;
        }
        return val;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        event.getPayload();
        // A reply to the list query updates the existing DeviceBeans in place.
        if (event.getSeq() == queryRequestId) {
            MqttResponseParser.parseDevicePage(event, devices);
            refreshUi();
        } else if (event.getSeq() == batchRequestId) {
            List<GroupBean> groups = new ArrayList<>();
            if (MqttResponseParser.loadGroupList(event, groups)) {
                if (groups.size() > 0) {
                    List<DeviceBean> devices = new ArrayList<>();
                    GroupBean.copyToDevices(groups, devices);
                    if (devices.size() > 0) {

                        // The list is replaced only when the returned first device is the same as
                        // the current one, and the local name and room name are kept; a reply for
                        // another device is dropped.
                        if (this.devices.get(0).isSameDevice(devices.get(0))) {
                            devices.get(0).setName(this.devices.get(0).getName());
                            devices.get(0).setRoomName(this.devices.get(0).getRoomName());
                        } else {
                            return;
                        }

                        this.devices.clear();
                        this.devices.addAll(devices);
                        refreshUi();
                    }
                }
            }
        } else if (DeviceUpdateApi.isTopicOfEvent(event.getTopic())) {
            // Light event topics are ignored unless this is a group, or a device that is not
            // single-controllable.
            if (DeviceUpdateApi.isLightEventTopic(event.getTopic()) && !isSingleDeviceControllable()) {
                return;
            }
            if (DeviceUpdateApi.isDeviceEventTopic(event.getTopic()) && isSingleDeviceControllable()) {
                //单个可控时忽略device更新
                return;
            }
            // Events only trigger a new status query when no seek bar is being dragged, so replies
            // do not move the thumb under the finger.
            if (trackingEnabled) {
                requestStatus();
            }
        }
    }

    /**
     * A single such device is queried with a one-element JSON array of the value 3, its room index
     * and its subgroup, and the reply is matched through batchRequestId. Otherwise the serial list
     * is queried through queryRequestId. A JSONException is only printed, and the array is still
     * sent.
     */
    public final void requestStatus() {
        if (isSingleDeviceControllable()) {
            JSONArray list = new JSONArray();
            JSONObject obj = new JSONObject();
            try {
                obj.put("a7", 3);
                obj.put("a8", getDeviceIndex());
                obj.put("a9", getDeviceModel());
                list.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            batchRequestId = DeviceUpdateApi.queryDeviceArray(list);
        } else {
            queryRequestId = DeviceUpdateApi.queryDeviceTypesList(DeviceBean.toSnList(devices));
        }
    }

    public final int getDeviceIndex() {
        return devices.size() >= 1 ? devices.get(0).getRoom() : 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        if (event.getSeq() == lastCommandId) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    @Override
    public void dismiss() {
        // Unregistering first stops further events reaching a closing dialog; the listener is then
        // called before the sheet closes.
        EventBus.getDefault().unregister(this);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    public final void bindSeekBarListeners() {
        for (int id : new int[]{R.id.btn_curtain_open, R.id.btn_curtain_close, R.id.btn_curtain_stop, R.id.btn_subgroup}) {
            findViewById(id).setOnClickListener(this);
        }
        // While dragging, fromUser changes update only local state and the view, and tracking is
        // paused. On release, one command is sent with the final value. Progress is scaled by
        // 0.01, so 37 becomes 0.37.
        travelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    applyTravel(progress * 0.01, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                trackingEnabled = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackingEnabled = true;
                applyTravel(seekBar.getProgress() * 0.01, true);
            }
        });

        angleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    applyAngle(progress * 0.01, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                trackingEnabled = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackingEnabled = true;
                applyAngle(seekBar.getProgress() * 0.01, true);
            }
        });
    }


    /**
     * Writes the angle locally and redraws; the command goes out only when sendCommand is true,
     * which is on release of the seek bar.
     */
    public final void applyAngle(double angle, boolean sendCommand) {
        setDevicesAngle(angle);
        refreshUi();
        if (sendCommand) {
            sendCommand(DeviceBean.CMD_CURTAIN_ANGLE, angle);
        }
    }

    public final void applyTravel(double travel, boolean sendCommand) {
        setTravelOnDevices(travel);
        refreshUi();

        if (sendCommand) {
            sendCommand(DeviceBean.CMD_CURTAIN_TRAVEL, travel);
        }
    }
}
