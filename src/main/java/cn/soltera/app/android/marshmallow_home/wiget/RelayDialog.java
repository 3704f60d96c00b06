/*
 * Bottom sheet that shows and switches up to four relays for one or several devices at once,
 * treating the group as a single device. The caller passes the list with setDevices before show.
 * onCreate restores missing relay names from the cache, builds the rows and draws them from the
 * data in hand, and show registers for EventBus and queries the current state. A row tap flips
 * that relay on every device that has it, redraws at once and publishes one control request for
 * all serials. Query replies refresh and cache the devices, and any device event topic triggers a
 * new query.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.blankj.utilcode.util.VibrateUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class RelayDialog extends BottomDialog {

    /**
     * Sequence numbers of the last control and status requests; -1 means none was sent or the
     * publish failed. Timeouts are routed by whichever of the two matches.
     */
    public int controlRequestId = -1;
    public int queryRequestId = -1;

    /**
     * The list is copied in setDevices but the beans are shared, so applyRelayState and the reply
     * parser change the caller's objects as well.
     */
    public final List<DeviceBean> devices = new ArrayList<>();

    public TextView[] nameViews;
    public CheckedTextView[] stateViews;
    public View[] rowLayouts;

    /**
     * Called from dismiss whenever the sheet closes, after EventBus is unregistered.
     */
    public DismissListener dismissListener = null;

    public interface DismissListener {
        void onDismiss();
    }

    public RelayDialog(Context context) {
        super(context);
    }

    private void retryQuery() {
        requestStatus();
    }

    private void handleRowClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_relay1 || id == R.id.ll_relay2 || id == R.id.ll_relay3 || id == R.id.ll_relay4) {
            int index = (int) v.getTag();
            // The new state is the opposite of the shown one: a checked row sends 0 (off) and an
            // unchecked row sends 1 (on).
            int stateInt = stateViews[index].isChecked() ? 0 : 1;
            // Beans and views are updated before the request is sent, so the row changes
            // immediately rather than when a reply arrives.
            applyRelayState(index, stateInt == 1);
            refreshStates();
            // A 120 ms vibration confirms the tap.
            VibrateUtils.vibrate(120L);
            sendControl(index, stateInt);
        }
    }
    public final void refreshStates() {
        for (int i = 0; i < stateViews.length; i++) {
            // The row count is the largest relay count in the group; with a 2-relay and a 4-relay
            // device, all four rows show.
            if (i < getMaxRelayCount()) {
                // A relay shows as on only when every device that has it reports it on, so a mixed
                // group shows off and a tap then turns them all on.
                boolean isOn = isRelayOn(i);
                stateViews[i].setChecked(isOn);
                if (isOn) {
                    stateViews[i].setText(R.string.attr_relay_on);
                } else {
                    stateViews[i].setText(R.string.attr_relay_off);
                }
                rowLayouts[i].setVisibility(View.VISIBLE);
            } else {
                rowLayouts[i].setVisibility(View.GONE);
            }
        }
        // Names stay empty for groups, since getRelayName returns text only when there is a single
        // device.
        for (int i = 0; i < nameViews.length; i++) {
            String name = getRelayName(i);
            if (name == null) {
                name = "";
            }
            nameViews[i].setText(name);
        }
    }


    public RelayDialog setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * 设置设备列表
     */
    public RelayDialog setDevices(List<DeviceBean> devices) {
        // Must be called before show, since onCreate reads the devices to fill names, title and
        // rows.
        this.devices.clear();
        this.devices.addAll(devices);
        return this;
    }


    public final void sendControl(int index, int stateInt) {
        // One request carries every serial in the group with the same relay index and state; -1
        // means it could not be published, and only a toast follows.
        controlRequestId = DeviceUpdateApi.setRelayStates(DeviceBean.toSnList(devices), index, stateInt);
        if (controlRequestId == -1) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    public final void applyRelayState(int index, boolean isOn) {
        for (DeviceBean bean : devices) {
            // Devices with fewer relays are skipped, so index 3 leaves a 2-relay device untouched.
            if (index < bean.getRelayCount()) {
                bean.setRelayOn(index, isOn);
            }
        }
    }

    @Override
    public void dismiss() {
        // Undoes the register in show before notifying the listener and closing.
        EventBus.getDefault().unregister(this);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();
        
        stateViews = new CheckedTextView[4];
        rowLayouts = new View[4];
        nameViews = new TextView[4];

        stateViews[0] = findViewById(R.id.tv_relay1_state);
        stateViews[1] = findViewById(R.id.tv_relay2_state);
        stateViews[2] = findViewById(R.id.tv_relay3_state);
        stateViews[3] = findViewById(R.id.tv_relay4_state);

        rowLayouts[0] = findViewById(R.id.ll_relay1);
        rowLayouts[1] = findViewById(R.id.ll_relay2);
        rowLayouts[2] = findViewById(R.id.ll_relay3);
        rowLayouts[3] = findViewById(R.id.ll_relay4);

        nameViews[0] = findViewById(R.id.tv_relay1_name);
        nameViews[1] = findViewById(R.id.tv_relay2_name);
        nameViews[2] = findViewById(R.id.tv_relay3_name);
        nameViews[3] = findViewById(R.id.tv_relay4_name);

        ((TextView) findViewById(R.id.tv_name)).setText(getTitleText());
        ((TextView) findViewById(R.id.tv_room)).setText(getRoomText());

        // Warns once at view creation if any device in the group is offline; the rows stay usable.
        if (anyOffline()) {
            showToastRes(R.string.err_offline);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_relay);

        // Only relay names are restored here, because relay buttons are not read by this dialog.
        fillMissingInfo();

        initViews();
        bindRowClicks();
        // Draws from the passed or cached data before the status query started in show returns.
        refreshStates();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent e) {
        if (e.getSeq() == queryRequestId) {
            // The parser writes the reply into devices; a page whose range is not valid is treated
            // as a load failure.
            if (!MqttResponseParser.parseDevicePage(e, devices).isRangeValid()) {
                showLoadError();
            } else {
                onDevicesLoaded();
            }
        } else if (DeviceUpdateApi.isDeviceEventTopic(e.getTopic())) {
            requestStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent e) {
        int seq = e.getSeq();
        // A control timeout only shows a toast, while a query timeout opens the retry dialog.
        if (seq == controlRequestId) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        } else if (seq == queryRequestId) {
            showLoadError();
        }
    }

    /**
     * 请求当前状态
     */
    public final void requestStatus() {
        activity.showLoading();
        // One query covers all serials; -1 means it could not be published, and the error dialog
        // opens at once.
        queryRequestId = DeviceUpdateApi.queryDeviceTypesList(DeviceBean.toSnList(devices));
        if (queryRequestId == -1) {
            showLoadError();
        }
    }

    public final void showLoadError() {
        activity.dismissLoading();
        // Only a retry button is set, and it reissues requestStatus through retryQuery.
        new CommonDialog(activity)
                .setTitle(getContext().getString(R.string.error))
                .setMessage(StringResUtil.getMessage(getContext(), R.string.err_get_device))
                .setPositiveText(getContext().getString(R.string.retry))
                .setOnPositiveListener(this::retryQuery)
                .show();
    }

    public final void onDevicesLoaded() {
        activity.dismissLoading();

        // Each bean is cached under its own serial so fillMissingInfo can restore its names next
        // time.
        for (DeviceBean bean : devices) {
            AppStorage.saveObject(AppStorage.deviceKey(bean.getSn()), bean);
        }
        refreshStates();
    }


    public final String getTitleText() {
        // A single device shows its own name and room. A group shows a type name from
        // DeviceCatalog and a count formatted through format_counter, for example with 3 devices.
        if (devices.size() == 1) {
            return DeviceBean.getShownName(devices.get(0));
        }
        return DeviceCatalog.getAppTypeName(2);
    }

    public final String getRoomText() {
        if (devices.size() == 1) {
            return devices.get(0).getRoomName();
        }
        return getContext().getString(R.string.format_counter, devices.size());
    }

    @Override
    public void show() {
        super.show();
        // Registered after super.show, which creates the views on first show, so query replies
        // have rows to draw into.
        EventBus.getDefault().register(this);

        requestStatus();
    }

    public final int getMaxRelayCount() {
        int maxCount = 0;
        for (DeviceBean bean : devices) {
            if (bean.getRelayCount() > maxCount) {
                maxCount = bean.getRelayCount();
            }
        }
        // An empty list gives 0, which hides every row.
        return maxCount;
    }

    public final String getRelayName(int index) {
        if (devices.size() == 1) {
            return devices.get(0).getRelayName(index);
        }
        return "";
    }

    public final boolean anyOffline() {
        for (DeviceBean bean : devices) {
            if (bean.isOffline()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device without this index is skipped; if none has it the result is true, but refreshStates
     * hides that row anyway.
     */
    public final boolean isRelayOn(int index) {
        for (DeviceBean bean : devices) {
            if (index < bean.getRelayCount()) {
                if (!bean.isRelayOn(index)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void fillMissingInfo() {
        for (DeviceBean bean : devices) {
            DeviceBean cachedDevice = AppStorage.getJson(AppStorage.deviceKey(bean.getSn()), DeviceBean.class);
            if (cachedDevice != null && bean.getRelaysNames() == null) {
                bean.setRelaysNames(cachedDevice.getRelaysNames());
            }
        }
    }

    public final void bindRowClicks() {
        View.OnClickListener listener = v -> handleRowClick(v);
        int[] ids = new int[]{R.id.ll_relay1, R.id.ll_relay2, R.id.ll_relay3, R.id.ll_relay4};
        // The row tags 0 to 3 match the array indices used in handleRowClick.
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            view.setOnClickListener(listener);
            view.setTag(i);
        }
    }
}
