/*
 * Shows voice devices in a pull-to-refresh list and lets the user switch each one on or off. Every
 * request goes through DeviceUpdateApi, and the id it returns is kept in getRequestId or
 * enableRequestId. Replies and timeouts arrive later as EventBus events and are routed by matching
 * their seq against those ids. The devices list is shared with the adapter and filled in place by
 * MqttResponseParser, after which refreshList rebinds the rows. The activity subscribes in onStart
 * and unsubscribes in onStop, so replies are handled only between those calls.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.VoiceDeviceBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class VoiceDeviceActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;

    /**
     * Id of the pending list query, compared with each event's seq; -1 means nothing has been sent
     * yet or the last send failed at once.
     */
    public int getRequestId = -1;
    /**
     * Same role for the pending enable or disable request.
     */
    public int enableRequestId = -1;

    /**
     * Handed to the adapter by reference, so MqttResponseParser fills it in place and refreshList
     * only has to notify; being final keeps that link from breaking.
     */
    public final List<VoiceDeviceBean> devices = new ArrayList<>();
    public TextView countText;

    /**
     * Cancelling the confirm dialog rebinds the rows, which resets the Switch the user already
     * flipped to the device's stored isEnabled state.
     */
    private boolean refreshListOnCancel() {
        refreshList();
        return true;
    }

    private boolean exitPage() {
        finish();
        return true;
    }

    private boolean retryLoad() {
        requestDeviceList();
        return true;
    }

    private boolean confirmEnable(VoiceDeviceBean device, boolean enabled) {
        requestEnable(device, enabled);
        return true;
    }

    /**
     * Disabled devices only get a tip dialog; enabled ones open VoiceMgmtActivity with
     * device.getSn() in the "sn" extra.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        VoiceDeviceBean device = (VoiceDeviceBean) adapter.getItem(position);
        if (!device.isEnabled()) {
            new CommonDialog(this).setSingleButton(true)
                    .setMessage(getString(R.string.voice_device_enable_edit))
                    .setTitle(getString(R.string.tips)).show();
            return;
        }
        Intent intent = new Intent(this, VoiceMgmtActivity.class);
        intent.putExtra("sn", device.getSn());
        startActivity(intent);
    }

    /**
     * The Switch has already flipped when this runs, so its checked state is the state being
     * requested; the id check keeps other child views from starting a toggle.
     */
    private void onSwitchChanged(BaseQuickAdapter adapter, View view, int position) {
        VoiceDeviceBean device = (VoiceDeviceBean) adapter.getItem(position);
        int viewId = view.getId();
        if (viewId == R.id.sw_enable) {
            confirmToggle(device, ((Switch) view).isChecked());
        }
    }

    /**
     * Sends true as 1 and false as 0; a -1 id means the send failed immediately, so the failure
     * path runs without waiting for an event.
     */
    public final void requestEnable(VoiceDeviceBean device, boolean enabled) {
        showLoading();
        enableRequestId = DeviceUpdateApi.setDeviceEnabled(device.getSn(), enabled ? 1 : 0);
        if (enableRequestId == -1) {
            showEnableFailed(-1);
        }
    }

    /**
     * Also rebinds the list, so a switch the user flipped snaps back to the stored state after a
     * failure.
     */
    public final void showEnableFailed(int ret) {
        dismissLoading();
        new CommonDialog(this).setMessage(getString(R.string.voice_device_enable_fail_message))
                .setTitle(getString(R.string.voice_device_enable_fail_title)).setSingleButton(true).show();
        refreshList();
    }

    /**
     * Binds each row's name and switch from the bean, so any rebind discards switch changes that
     * were not confirmed.
     */
    public class VoiceDeviceAdapter extends BaseQuickAdapter<VoiceDeviceBean, BaseViewHolder> {

        public VoiceDeviceAdapter(int layoutId, List<VoiceDeviceBean> devices) {
            super(layoutId, devices);
        }

        @Override
        public void convert(BaseViewHolder helper, VoiceDeviceBean device) {
            helper.setText(R.id.tv_name, device.getName());
            ((Switch) helper.findView(R.id.sw_enable)).setChecked(device.isEnabled());
            VoiceDeviceActivity.this.setListItemBackground(helper.findView(R.id.root),
                    getItemPosition(device), getItemCount());
        }
    }

    /**
     * Chooses the enable or disable wording from the requested state; confirming sends the request
     * and cancelling undoes the flipped switch.
     */
    public final void confirmToggle(VoiceDeviceBean device, boolean enabled) {
        String tips;
        if (enabled) {
            tips = getString(R.string.voice_device_enable_confirm, device.getName());
        } else {
            tips = getString(R.string.voice_device_disable_confirm, device.getName());
        }
        new CommonDialog(this).setMessage(tips)
                .setTitle(getString(R.string.tips)).setSingleButton(false)
                .setOnPositiveListener(() -> confirmEnable(device, enabled))
                .setOnNegativeListener(() -> refreshListOnCancel()).show();
    }

    /**
     * Reloads the list instead of patching the bean, so the screen shows the state the device
     * reports.
     */
    public final void onEnableSuccess() {
        dismissLoading();
        showShortToast(R.string.voice_device_enable_success);
        requestDeviceList();
    }

    /**
     * The loading dialog stays up until a reply arrives, a timeout fires or the API returns -1 at
     * once.
     */
    public final void requestDeviceList() {
        showLoading();
        getRequestId = DeviceUpdateApi.queryDeviceList();
        if (getRequestId == -1) {
            showLoadError();
        }
    }

    /**
     * Retry reissues the list query; the negative button finishes the activity.
     */
    public final void showLoadError() {
        dismissLoading();
        new CommonDialog(this).setMessage(StringResUtil.getMessage(this, R.string.voice_device_get_message))
                .setTitle(getString(R.string.voice_device_get_title)).setSingleButton(false)
                .setPositiveText(getString(R.string.retry)).setNegativeText(getString(R.string.back))
                .setOnPositiveListener(() -> retryLoad()).setOnNegativeListener(() -> exitPage()).show();
    }

    /**
     * initTitleBarViews must run before bindClickListeners, which needs refreshLayout to be found
     * already.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_device);
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * Tapping the title scrolls the list back to the top.
     */
    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.voice_device_title);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        countText = findViewById(R.id.tv_count);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Registers before sending the query so the reply is not missed. refreshList first attaches
     * the adapter with whatever devices holds, and it runs before requestDeviceList because it
     * dismisses the loading dialog that the query then shows.
     */
    @Override
    public void onStart() {
        super.onStart();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        refreshList();
        requestDeviceList();
    }

    /**
     * Creates and wires the adapter on the first call only; later calls just notify it. The count
     * label is updated from devices.size() on every call.
     */
    public final void refreshList() {
        dismissLoading();
        VoiceDeviceAdapter adapter = (VoiceDeviceAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            VoiceDeviceAdapter deviceAdapter = new VoiceDeviceAdapter(R.layout.item_voice_device, devices);
            deviceAdapter.addChildClickViewIds(R.id.sw_enable);
            deviceAdapter.setOnItemChildClickListener((adapter1, view, position) -> onSwitchChanged(adapter1, view, position));
            deviceAdapter.setOnItemClickListener((adapter12, view, position) -> onItemClick(adapter12, view, position));
            recyclerView.setAdapter(deviceAdapter);
            // The item_no_data view shows while devices is empty.
            deviceAdapter.setUseEmpty(true);
            deviceAdapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
        countText.setText(getResources().getQuantityString(R.plurals.voice_device_count, devices.size(), devices.size()));
    }

    @Override
    public void onStop() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Hides the pull spinner at once; progress is shown by the loading dialog instead.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
        requestDeviceList();
    }

    /**
     * Runs on the main thread. A timeout on the list query offers a retry, and a timeout on the
     * enable request reports failure and rebinds the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == getRequestId) {
            showLoadError();
        } else if (seq == enableRequestId) {
            showEnableFailed(-1);
        }
    }

    /**
     * A list reply is parsed into devices and shown, or the load error appears when parsing
     * returns false. An enable reply counts as success only when ret is 0. Events with any other
     * seq are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == getRequestId) {
            if (MqttResponseParser.loadVoiceDeviceList(event, devices)) {
                refreshList();
            } else {
                showLoadError();
            }
        } else if (seq == enableRequestId) {
            if (ret == 0) {
                onEnableSuccess();
            } else {
                showEnableFailed(ret);
            }
        }
    }
}
