/*
 * Shows a two-column grid of the devices that share the given device's type, room and subgroup,
 * and lets the user toggle each one or open its detail dialog. setDevice must be called before
 * show, because the first super.show() runs onCreate, and initView reads the device's name and
 * room there. show registers on EventBus and queries from position 0. Replies that match
 * queryRequestId are parsed page by page into the shared devices list until the last page, and
 * then refreshDeviceList filters, sorts and redraws. A control reply, a device event topic or a
 * closed child dialog each restart the query from 0, and dismiss unregisters.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.VibrateUtils;
import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubgroupDeviceDialog extends BaseDialog {
    public RecyclerView recyclerView;
    public DeviceAdapter adapter;
    public DeviceBean device;
    /**
     * Sequence number of the most recent query publish, or -1 when none has been sent or the
     * publish failed. Each new request overwrites it, so only replies to the newest query are
     * handled.
     */
    public int queryRequestId = -1;
    /**
     * Sequence number of the latest light or curtain command. A reply with this number triggers a
     * fresh query, and a timeout with this number shows a control error.
     */
    public int controlRequestId = -1;
    /**
     * Final so the adapter always holds this same instance. refreshDeviceList replaces its
     * contents in place instead of assigning a new list.
     */
    public final List<DeviceBean> devices = new ArrayList<>();

    public DismissListener dismissListener = null;

    public interface DismissListener {
        void onDismiss();
    }

    public SubgroupDeviceDialog(@NonNull Context context) {
        super(context, R.style.CommonDialog);
    }

    public SubgroupDeviceDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    public SubgroupDeviceDialog setDismissListener(DismissListener dismiss) {
        dismissListener = dismiss;
        return this;
    }

    @Override
    public void dismiss() {
        // Unregistering matches the register call in show, so no MQTT events reach this dialog
        // once it is closed.
        EventBus.getDefault().unregister(this);

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_subgroup_device);

        initView();
        setupList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        // The query sequence is checked first. A reply to the current query is always treated as
        // device data, even if its topic is also a device event topic.
        if (seq == queryRequestId) {
            PosInfo<DeviceBean> posInfo = MqttResponseParser.parseDevicePage(event, devices);
            // An invalid range reports an error, and the last page triggers the redraw. Any other
            // page asks for the next one, starting at posInfo.getEnd(): a page ending at e leads
            // to requestDeviceStatus(e).
            if (!posInfo.isRangeValid()) {
                showQueryError();
            } else if (posInfo.isLastPage()) {
                refreshDeviceList();
            } else {
                requestDeviceStatus(posInfo.getEnd());
            }
        } else if (DeviceUpdateApi.isDeviceEventTopic(event.getTopic())) {
            // Any device event re-queries the whole list from 0, whatever its sequence number.
            requestDeviceStatus(0);
        } else if (seq == controlRequestId) {
            requestDeviceStatus(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();

        if (seq == queryRequestId) {
            showQueryError();
        } else if (seq == controlRequestId) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    @Override
    public void show() {
        // super.show() comes first so onCreate has built the views and adapter before any event
        // can arrive or a query can start.
        super.show();
        EventBus.getDefault().register(this);
        requestDeviceStatus(0);
    }

    public void initView() {
        Window window = getWindow();
        // Colour 0 is a fully transparent ARGB value.
        BarUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);
        findViewById(R.id.tv_title_bar_back).setOnClickListener(this::onBackClick);
        ((TextView) findViewById(R.id.tv_title_bar_title)).setText(device.getName() + " | " + device.getRoomName());

        recyclerView = findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
    }

    private void onBackClick(View view) {
        dismiss();
    }

    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {
        public DeviceAdapter(int layoutResId, @Nullable List<DeviceBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, DeviceBean device) {
            // Marking each holder non-recyclable stops RecyclerView from reusing these row views
            // for other positions.
            holder.setIsRecyclable(false);

            CheckedTextView tv_name = holder.findView(R.id.tv_name);
            TextView tv_value = holder.findView(R.id.tv_value);
            CheckedTextView tv_icon = holder.findView(R.id.tv_icon);
            CheckedTextView tv_enable = holder.findView(R.id.tv_enable);

            String name = DeviceBean.getShownName(device);
            // These defaults are what any type other than 1 or 3 shows: no icon, an empty value
            // and unchecked views.
            int icon = 0;
            String value = "";
            boolean enable = false;

            if (device.getDevType() == 1) {
                enable = device.isOn();
                icon = R.drawable.light_state;
                value = LightLevelUtils.formatPercent(device.getLevel());
            } else if (device.getDevType() == 3) {
                enable = device.isTravelPositive();
                icon = R.drawable.curtain_state;
                value = TimeFormatter.formatPercent(device.getTravel()) + "%";
            }

            tv_name.setText(name);
            // The name view's checked state marks an offline device, not an on state.
            tv_name.setChecked(device.isOffline());
            tv_value.setText(value);
            tv_icon.setChecked(enable);
            // For types with icon 0, this call removes the background.
            tv_icon.setBackgroundResource(icon);
            tv_enable.setChecked(enable);
            tv_enable.setCheckMarkDrawable(R.drawable.ic_switch_vert);
        }
    }

    /**
     * Asks for one page of up to 999 devices, starting at begin and filtered to this device's room
     * and type. Curtains (type 3) pass typeTwoThreeList, and every other type passes typeTwoList.
     * A -1 sequence means the publish was not sent, and the error is shown right away.
     */
    public final void requestDeviceStatus(int begin) {
        // The loading indicator is shown again for each page and is hidden only by
        // refreshDeviceList or showQueryError.
        activity.showLoading();

        List<Integer> sensorTypes = new ArrayList<>();
        sensorTypes.add(device.getDevType());

        List<Integer> rooms = new ArrayList<>();
        rooms.add(device.getRoom());

        if (device.getDevType() == 3) {
            queryRequestId = DeviceUpdateApi.queryDevicePage(begin, 999, rooms, sensorTypes, null,
                    DeviceUpdateApi.typeTwoThreeList);
        } else {
            queryRequestId = DeviceUpdateApi.queryDevicePage(begin, 999, rooms, sensorTypes, null,
                    DeviceUpdateApi.typeTwoList);
        }
        if (queryRequestId == -1) {
            showQueryError();
        }
    }

    public final void showQueryError() {
        activity.dismissLoading();
        showToast(StringResUtil.getMessage(getContext(), R.string.err_get_device));
    }

    public final void refreshDeviceList() {
        activity.dismissLoading();

        // The page query is filtered by room and type only, so this step also narrows the list to
        // the dialog device's subgroup. Clearing and refilling the same list keeps the adapter's
        // reference valid.
        List<DeviceBean> ds = DeviceBean
                .filterByKey(devices, device.getDevType(), device.getRoom(), device.getSubgroup());
        devices.clear();
        devices.addAll(ds);

        DeviceBean.sort(devices);

        setupList();
    }

    /**
     * Re-queries after the light dialog closes so changes made there appear in the grid.
     */
    private void refreshAfterLight() {
        requestDeviceStatus(0);
    }

    /**
     * Re-queries after the curtain dialog closes so a new travel position is shown.
     */
    private void refreshAfterCurtain() {
        requestDeviceStatus(0);
    }

    public final void setupList() {
        // The first call comes from onCreate and builds the adapter. Later calls from
        // refreshDeviceList only notify it of the new contents.
        if (adapter == null) {
            adapter = new DeviceAdapter(R.layout.item_home_subgroup_card, devices);
            // Only the switch view is a child click target, so a tap anywhere else on the card
            // goes to onItemClick.
            adapter.addChildClickViewIds(R.id.tv_enable);
            adapter.setOnItemChildClickListener(this::onItemEnableClick);
            adapter.setOnItemClickListener(this::onItemClick);

            recyclerView.setAdapter(adapter);

            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data2);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The device is toggled locally before the command is sent, so the card flips at once. The
     * control reply then triggers a query that brings the real state back.
     */
    private void onItemEnableClick(BaseQuickAdapter adapter, View view, int position) {
        DeviceBean device = this.adapter.getItem(position);
        if (device == null) {
            showToastRes(R.string.home_card_invalid);
            return;
        }
        if (view.getId() == R.id.tv_enable) {
            VibrateUtils.vibrate(120L);

            if (device.getDevType() == 1) {
                device.toggleOn();
                // The light command sends the on value read after the toggle.
                sendLightControl(device, device.getOn(), -1, -1, -1, false);
            } else if (device.getDevType() == 3) {
                device.toggleTravel();
                // After the toggle, a positive travel sends the open command and any other travel
                // sends close.
                sendCurtainControl(device, (device.isTravelPositive()) ? DeviceBean.CMD_CURTAIN_OPEN : DeviceBean.CMD_CURTAIN_CLOSE);
            }

            // The adapter argument is the same instance as this.adapter, so this redraws the grid.
            adapter.notifyDataSetChanged();
        }
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        DeviceBean device = this.adapter.getItem(position);
        // Every listed device was filtered to the dialog device's room, so its room name is copied
        // over for the child dialog to display.
        device.setRoomName(this.device.getRoomName());
        if (device.getDevType() == 1) {
            showLightDialog(device);
        } else if (device.getDevType() == 3) {
            showCurtainDialog(device);
        }
    }

    public final void sendLightControl(
            DeviceBean device, int on, double level, int temperature, int power, boolean reversed) {
        String sn = device.getSn();
        int room = device.getRoom();
        // The subgroup is passed to the API as the light's address.
        int addr = device.getSubgroup();

        controlRequestId = DeviceUpdateApi
                .sendLightControl(sn, addr, room, on, level, temperature, power, reversed);
        if (controlRequestId == -1) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    public final void sendCurtainControl(DeviceBean device, int action) {
        String sn = device.getSn();
        int room = device.getRoom();
        int subgroup = device.getSubgroup();

        // Travel is rounded to two decimals, half up, before sending: 37.456 becomes 37.46.
        controlRequestId = DeviceUpdateApi.setCurtainActionSn(
                sn, subgroup, room, action,
                new BigDecimal(device.getTravel()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
        );
        if (controlRequestId == -1) {
            showToast(StringResUtil.getMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    public final void showLightDialog(DeviceBean device) {
        new LightDialog(activity)
                .setDevice(device)
                .setDismissListener(this::refreshAfterLight)
                .show();
    }

    public final void showCurtainDialog(DeviceBean device) {
        new CurtainDialog(activity)
                .setDevice(device)
                .setOnDismissListener(this::refreshAfterCurtain)
                .show();
    }
}
