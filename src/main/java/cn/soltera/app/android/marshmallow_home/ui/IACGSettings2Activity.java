/*
 * Lists the Vac entries of one device and lets the user bind a free entry to a new device with a
 * name and a room. Each call to DeviceUpdateApi returns a sequence id, which is kept in
 * configRequestId, snRequestId or addRequestId. MQTT responses and publish timeouts from EventBus
 * are routed by matching their seq against these ids. The chain starts in onStart: the config
 * query loads the entries, the list is refreshed, and then the types of the already bound serials
 * are queried so rows can show names and rooms. A successful add closes the dialog and requests
 * the config again, which restarts the chain.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ConfigDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IACGSettings2Activity extends BaseActivity {

    public RecyclerView recyclerView;

    public DeviceBean device;
    public PlaceSettingsBean placeSettings;
    public RoomBean room;
    public String roomName;
    public DeviceBean.Vac vac;

    /**
     * Dialog for the entry being bound; kept in a field so onAddSuccess can dismiss it after the
     * response arrives.
     */
    public ConfigDialog configDialog;

    /**
     * -1 means no request is pending or the publish call failed; requestConfig treats a returned
     * -1 as an immediate error.
     */
    public int configRequestId = -1;

    public int snRequestId = -1;
    /**
     * Filled by the serial-type query; the adapter looks up each bound serial here to show its
     * name and room, so rows stay blank until that query returns.
     */
    public List<DeviceBean> devices = new ArrayList<>();

    public int addRequestId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iacg_settings2);
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * Compares the event seq with the three pending ids in turn; events whose seq matches none of
     * them are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == configRequestId) {
            List<DeviceBean.Vac> vacs = MqttResponseParser.parseVacList(event);
            // A null parse result means the response could not be read as an entry list, and it is
            // handled the same way as a failed request.
            if (vacs == null) {
                showConfigError();
                return;
            }
            device.setVacuums(vacs);
            onConfigLoaded();
            return;
        }

        if (seq == snRequestId) {
            // The shared devices list is passed to the parser, and the adapter later reads names
            // from it; only isRangeValid on the parsed page decides success or failure.
            if (MqttResponseParser.parseDevicePage(event, devices).isRangeValid()) {
                // 查询设备类型成功
                onSnQueryResult(true);
            } else {
                onSnQueryResult(false);
            }
            return;
        }

        if (seq == addRequestId) {
            if (ret == 0) {
                onAddSuccess();
            } else {
                showAddError(ret);
            }
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == configRequestId) {
            showConfigError();
            return;
        }

        if (seq == snRequestId) {
            onSnQueryResult(false);
            return;
        }

        if(seq==addRequestId){
            showAddError(-1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        requestConfig();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));

        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
        if (device.getVacuums() == null) {
            device.setVacuums(null);
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        // The title combines the device with its room, found by id in placeSettings.
        setTitle(DeviceBean.getFullName(placeSettings.findRoom(device.getRoom()), device));
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * The dialog is prefilled with the current roomName, limited to 32 characters, and rejects
     * empty input with an error. On confirm, the text is stored in roomName and written into the
     * tapped view.
     */
    public final void showNameDialog(TextView view) {
        CommonEditTextDialog<String> dialog = new CommonEditTextDialog<>(this);
        dialog.setTitleText(getString(R.string.iacg_settings2_name));
        dialog.setHint(R.string.iacg_settings2_name_hint);
        dialog.setMaxLength(32);
        dialog.setText(roomName);
        dialog.setEmptyError(R.string.iacg_settings2_name_null);
        dialog.setConfirmListener((name) -> onNameChanged(view, name));
        dialog.show();
    }

    private boolean onNameChanged(TextView view, String name) {
        roomName = name;
        view.setText(name);
        return true;
    }

    /**
     * The dialog preselects the current room, which is null right after showConfigDialog clears
     * it.
     */
    public final void showRoomDialog(TextView view) {
        RoomDialog dialog = new RoomDialog(this);
        dialog.setRooms(placeSettings.getRooms());
        dialog.setSelectedRoom(room);
        dialog.setListener((r) -> onRoomSelected(view, r));
        dialog.show();
    }

    private void onRoomSelected(TextView view, RoomBean room) {
        this.room = room;
        view.setText(room.getName());
    }

    /**
     * The first call creates the adapter over device.getVacuums(). Later calls only notify it, so
     * they rely on the adapter still holding the list it was built with.
     */
    public final void refreshList() {
        dismissLoading();
        VacAdapter adapter = (VacAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new VacAdapter(R.layout.item_iacg_settings2, device.getVacuums());
            adapter.addChildClickViewIds(R.id.btn_add);
            // Only clicks on btn_add reach this listener. An entry with an empty serial is free
            // and opens the config dialog; any other entry only shows a toast.
            adapter.setOnItemChildClickListener((quickAdapter, v, position) -> {
                DeviceBean.Vac vac = (DeviceBean.Vac) quickAdapter.getItem(position);
                // 空闲状态可以绑定
                if (TextUtils.isEmpty(vac.getSn())) {
                    showConfigDialog(vac);
                } else {
                    showLongToast(R.string.iacg_settings2_bind);
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds one row per entry. A row without a serial shows the add button; a bound row shows its
     * serial together with the matching device's name and room.
     */
    public class VacAdapter extends BaseQuickAdapter<DeviceBean.Vac, BaseViewHolder> {

        public VacAdapter(@LayoutRes int layoutResId, @Nullable List<DeviceBean.Vac> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder helper, DeviceBean.Vac item) {
            // 主机和地址信息
            helper.setText(R.id.tv_seq, IACGSettings2Activity.this.getString(R.string.iacg_settings2_addr,
                    item.getKind(), item.getLevel()));
            String name;
            String room;
            String sn = item.getSn();
            // Unbound entry: setGone(..., false) shows the add button, the serial line is hidden,
            // and name and room are cleared so a recycled row doesn't keep old text.
            if (sn == null) {
                helper.setGone(R.id.btn_add, false);
                helper.setGone(R.id.tv_sn, true);
                name = "";
                room = "";
            } else {
                helper.setGone(R.id.btn_add, true);
                helper.setGone(R.id.tv_sn, false);
                helper.setText(R.id.tv_sn, IACGSettings2Activity.this.getString(R.string.iacg_settings2_sn, item.getSn()));

                // Until the serial query has filled devices, this lookup misses and the name and
                // room stay blank.
                DeviceBean device = DeviceBean.findBySn(devices, item.getSn());
                if (device != null) {
                    name = DeviceBean.getShownName(device);
                    room = placeSettings.getRoomName(device.getRoom());
                } else {
                    name = "";
                    room = "";
                }
            }
            helper.setText(R.id.tv_name, name);
            helper.setText(R.id.tv_room, room);

            // The bottom separator is hidden only on the last row.
            helper.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
        }
    }

    /**
     * Used as the retry listener of the error dialog.
     */
    private void retryRequestConfig() {
        requestConfig();
    }

    /**
     * The back button of the error dialog leaves the screen.
     */
    private boolean onCancelClick() {
        finish();
        return true;
    }

    /**
     * Reached when the config response can't be parsed, the publish times out, or publishing
     * fails. Retry runs requestConfig again and back finishes the activity.
     */
    public final void showConfigError() {
        dismissLoading();
        new CommonDialog(this).setMessage(
                        StringResUtil.getMessage(this, R.string.err_get_config_message))
                .setTitle(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryRequestConfig)
                .setOnNegativeListener(this::onCancelClick)
                .show();
    }

    /**
     * The list is refreshed first so the entries appear before the serial query returns; a
     * successful serial query then refreshes it again with names and rooms.
     */
    public final void onConfigLoaded() {
        refreshList();
        queryDeviceSns();
    }

    /**
     * The loading indicator stays up until refreshList or showConfigError dismisses it.
     */
    public final void requestConfig() {
        showLoading();
        configRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (configRequestId == -1) {
            // 请求出错
            showConfigError();
        }
    }

    /**
     * A failure only shows a toast; the list stays visible with blank names and rooms.
     */
    public final void onSnQueryResult(boolean success) {
        if (!success) {
            showLongToast(StringResUtil.getMessage(this, R.string.err_get_device));
        } else {
            // 刷新
            refreshList();
        }
    }

    /**
     * Only entries with a non-null serial are sent. If none are bound, the list passed to the
     * query is empty.
     */
    public final void queryDeviceSns() {
        List<String> snList = new ArrayList<>();
        for (DeviceBean.Vac vac : device.getVacuums()) {
            if (vac.getSn() != null) {
                snList.add(vac.getSn());
            }
        }
        snRequestId = DeviceUpdateApi.queryDeviceTypesList(snList);
        if (snRequestId == -1) {
            onSnQueryResult(false);
        }
    }

    /**
     * Remembers the entry and clears any name or room left over from an earlier dialog, so the OK
     * button can't reuse stale values.
     */
    public final void showConfigDialog(DeviceBean.Vac vac) {
        this.vac = vac;
        roomName = null;
        room = null;
        configDialog = new ConfigDialog(this, R.layout.dialog_vac_config);
        configDialog.setTitle(getString(R.string.iacg_settings2_addr, this.vac.getKind(), this.vac.getLevel()));
        configDialog.setClickViews(R.id.tv_name, R.id.tv_room);
        configDialog.setOnViewClickListener((v) -> onDialogClick(v));
        configDialog.show();
    }

    /**
     * OK saves only when both a name and a room have been chosen; otherwise the tap does nothing.
     * Taps on the name and room fields open their own pickers, which update the tapped view.
     */
    private boolean onDialogClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            if (room != null && roomName != null) {
                saveVac(vac, room.getId(), roomName);
            }
        } else if (id == R.id.tv_name) {
            showNameDialog((TextView) v);
        } else if (id == R.id.tv_room) {
            showRoomDialog((TextView) v);
        }
        return false;
    }

    /**
     * Publishes the add request with this device's gateway and serial, the chosen name and room
     * id, and the entry's kind and level.
     */
    public final void saveVac(DeviceBean.Vac vac, int room, String name) {
        showLoading();
        addRequestId = DeviceUpdateApi.addCurtainDevice(device.getGw(),device.getSn(),name, room,
                vac.getKind(), vac.getLevel());
        if(addRequestId==-1){
            showAddError(-1);
        }
    }

    /**
     * Called with the response ret or -1; it ignores the code. The config dialog stays open, so
     * the user can press OK again.
     */
    public final void showAddError(int reqId){
        dismissLoading();
        showLongToast(R.string.iacg_settings2_add_err);
    }

    /**
     * Reloads the config so the newly bound serial shows in its row.
     */
    public final void onAddSuccess() {
        configDialog.dismiss();
        dismissLoading();
        showShortToast(R.string.iacg_settings2_add_success);

        // 重新加载配置信息
        requestConfig();
    }
}
