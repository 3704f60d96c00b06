/*
 * Shows peripheral devices with the firmware update state of each module, lets the user filter
 * them by type and select them, and sends check, update and stop requests. Each request goes
 * through DeviceUpdateApi, which returns a sequence id (-1 when it could not be sent). The id is
 * kept in one of four fields, and the matching MQTT reply or timeout arriving over EventBus is
 * routed back by that id. The list loads page by page into fetchedDevices and is copied into
 * devices only after the last page. refreshView then redraws buttons, counters and rows from mode,
 * and reloads every three seconds while mode is 1 or 2.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.UpdateInfoBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置外设升级
 */
public class UpdateDeviceActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public SwipeRefreshLayout refreshLayout;
    public Button updateButton, stopButton, checkButton;
    public Button checkTextButton;
    public TextView totalText, failText, successText, selectedText;
    public Spinner typeSpinner;
    public RecyclerView recyclerView;
    public CheckBox selectAllBox;

    /**
     * Overwritten from the status of every list reply; refreshView and the adapter also handle 3
     * and 4, which show the check button and counters and draw every row as checked.
     */
    public int mode = 0; // 0 正常状态,1检测升级,2 升级中
    /**
     * 0 means no filter: loadDevices then sends an empty type list.
     */
    public int deviceType = 0; // 当前筛选的设备类型
    /**
     * These ids are compared with the seq of incoming events; -1 means the last send of that kind
     * failed.
     */
    public int listRequestId = -1; // 获取列表请求的id
    public int updateRequestId = -1; // 升级请求的id
    public int stopRequestId = -1; // 停止升级请求的id
    public int checkRequestId = -1; // 检测升级请求的id
    /**
     * devices is the list the adapter is bound to; fetchedDevices collects pages and is swapped in
     * only when complete, so a partial list is never shown. selectedKeys holds serial numbers from
     * getSn.
     */
    public final List<UpdateInfoBean> devices = new ArrayList<>();
    public final List<UpdateInfoBean> fetchedDevices = new ArrayList<>();
    /*选中的需要升级的外设*/
    public final List<String> selectedKeys = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_device);
        // Views must be looked up before bindClickListeners runs, because it dereferences them and
        // would throw otherwise.
        initTitleBarViews();
        bindClickListeners();
    }

    /**
     * 检测的结果回调
     */
    public final void onCheckResult(boolean isSuccess) {
        dismissLoading();
        if (isSuccess) {
            // The confirm button clears the list and selection and reloads from the first page.
            new CommonDialog(this).setTitle(
                    getString(R.string.update_device_check_title)).setMessage(
                    getString(R.string.update_device_check_message)).setCancelable(true).setOnPositiveListener(
                    this::clearAndReload).show();
        } else {
            showLongToast(
                    StringResUtil.getMessage(this, R.string.err_update_device_start));
        }
    }

    /**
     * 清除数据并刷新列表页面
     */
    private boolean clearAndReload() {
        devices.clear();
        selectedKeys.clear();
        loadDevices(0);
        return true;
    }

    /**
     * start is the offset of the page to fetch, with page size 999; offset 0 also resets the page
     * accumulator so pages from an earlier load are not mixed in.
     */
    public final void loadDevices(int start) {
        if (start == 0) {
            fetchedDevices.clear();
        }
        List<Integer> types = new ArrayList<>();
        if (deviceType != 0) {
            types.add(deviceType);
        }
        listRequestId = DeviceUpdateApi.queryDeviceTypesAndRooms(start, 999, null,
                types);
        // A failed send yields no reply or timeout event, so the failure is handled right away.
        if (listRequestId == -1) {
            onLoadFailed();
        }
    }

    public final void onLoadFailed() {
        dismissLoading();
        showLongToast(
                StringResUtil.getMessage(this, R.string.err_update_device_get));
        // devices is not touched here, so the screen redraws with the last complete list.
        refreshView();
    }

    /**
     * 注册点击事件
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        refreshLayout.setOnRefreshListener(this);
        updateButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        checkTextButton.setOnClickListener(this);
        selectAllBox.setOnClickListener(this);
    }

    /**
     * 初始化控件
     */
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.update_device_title);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        updateButton = findViewById(R.id.btn_update);
        stopButton = findViewById(R.id.btn_stop);
        checkButton = findViewById(R.id.btn_check);
        // This button sits in the title bar, so onClick compares its runtime id instead of a
        // layout id.
        checkTextButton = showTitleBarActionText(R.string.update_device_check);
        totalText = findViewById(R.id.tv_total);
        successText = findViewById(R.id.tv_success);
        failText = findViewById(R.id.tv_fail);
        selectedText = findViewById(R.id.tv_selected);
        selectAllBox = findViewById(R.id.cb_select_all);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        typeSpinner = findViewById(R.id.sp_dev_type);
        ArrayAdapter<DeviceCatalog.AppType> spinnerAdapter = new ArrayAdapter<>(this,
                R.layout.spinner,
                DeviceCatalog.getAppTypesWithAll(true));
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        typeSpinner.setAdapter(spinnerAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setDeviceType(((DeviceCatalog.AppType) parent.getSelectedItem()).getCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        // Target of the three-second polling scheduled by refreshView.
        loadDevices(0);
    }

    /**
     * 滑动到列表顶部
     */
    @Override
    public void onTitleBarClick() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * 开始升级
     */
    public final void startUpdate() {
        if (selectedKeys.isEmpty()) {
            showShortToast(R.string.update_device_err_selected);
            return;
        } else {
            showLoading();
        }
        // True only when every shown device is selected and no type filter is active; then null is
        // sent instead of the keys. Example: 5 devices, 5 selected, type 0 gives null; with type 2
        // the same selection sends the 5 keys.
        boolean isSelectAll = selectedKeys.size() == devices.size() && deviceType == 0;
        updateRequestId = DeviceUpdateApi.queryDevicesWithSns(isSelectAll ? null : selectedKeys);
        // No reply will come for an unsent request, so the failure path runs immediately.
        if (updateRequestId == -1) {
            onUpdateResult(false);
        }
    }

    /**
     * 升级结果回调
     */
    public final void onUpdateResult(boolean isSuccess) {
        dismissLoading();
        if (isSuccess) {
            // Reloading picks up the new mode from the list reply, which switches the buttons and
            // starts polling.
            loadDevices(0);
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.err_update_device_start));
        }
    }

    /**
     * 停止升级选择确认
     */
    private boolean confirmStop() {
        // Returns true from the dialog's positive listener after the stop request is sent.
        requestStop();
        return true;
    }

    public final void requestStop() {
        showLoading();
        stopRequestId = DeviceUpdateApi.queryAllRooms();
        if (stopRequestId == -1) {
            onStopResult(false);
        }
    }

    public final void showStopDialog() {
        new CommonDialog(this).setTitle(getString(R.string.update_device_stop_title))
                .setMessage(getString(R.string.update_device_stop_message))
                .setCancelable(false)
                .setNegativeText(getString(R.string.back))
                .setPositiveText(getString(R.string.update_device_stop))
                .setOnPositiveListener(this::confirmStop)
                .show();
    }

    /**
     * 停止升级结果
     */
    public final void onStopResult(boolean isSuccess) {
        dismissLoading();
        if (isSuccess) {
            // 刷新列表，更新状态显示
            loadDevices(0);
        } else {
            showLongToast(StringResUtil.getMessage(this, R.string.err_update_device_start));
        }
    }

    /**
     * 切换一个条目的选中状态
     */
    public final void toggleSelection(String key) {
        // Adds only when absent, so the list never holds duplicates.
        if (containsKey(key)) {
            selectedKeys.remove(key);
        } else {
            selectedKeys.add(key);
        }
    }

    /**
     * 全选或全不选
     */
    public final void selectAll(boolean isSelectAll) {
        Timber.i("selectAll: selected=%s", isSelectAll);
        // Cleared first so select-all does not duplicate keys; with false the selection stays
        // empty.
        selectedKeys.clear();
        if (isSelectAll) {
            for (UpdateInfoBean device : devices) {
                selectedKeys.add(device.getSn());
            }
        }
        refreshView();
    }

    public final boolean containsKey(String key) {
        return selectedKeys.contains(key);
    }

    @Override
    public void onRefresh() {
        // The swipe indicator is stopped at once; the reload itself is not shown by it.
        refreshLayout.setRefreshing(false);
        loadDevices(0);
    }

    public final void setDeviceType(int deviceType) {
        // Only a real change reloads; the selection is cleared because its keys may not be in the
        // newly filtered list.
        if (this.deviceType != deviceType) {
            selectedKeys.clear();
            this.deviceType = deviceType;
            loadDevices(0);
        }
    }

    /**
     * 页面刷新
     */
    public final void refreshView() {
        dismissLoading();
        /*正常状态且无设备时，或处于检测等状态时显示检测按钮*/
        if (mode == 0 && devices.isEmpty() || mode == 1 || mode == 3 || mode == 4) {
            checkButton.setVisibility(View.VISIBLE);
            checkButton.setEnabled(mode != 1);
        } else {
            checkButton.setVisibility(View.GONE);
        }
        /*只有没有升级时才显示升级按钮*/
        if (mode == 0 && !devices.isEmpty()) {
            updateButton.setVisibility(View.VISIBLE);
            checkTextButton.setVisibility(View.VISIBLE);
        } else {
            updateButton.setVisibility(View.GONE);
            checkTextButton.setVisibility(View.GONE);
        }
        /*只有升级中才显示停止*/
        if (mode == 2) {
            stopButton.setVisibility(View.VISIBLE);
        } else {
            stopButton.setVisibility(View.GONE);
        }
        /*只有正常和检测时才显示类型筛选*/
        if (mode == 0 || mode == 1) {
            findViewById(R.id.cl_filter).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_count).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cl_filter).setVisibility(View.GONE);
            findViewById(R.id.ll_count).setVisibility(View.VISIBLE);
        }
        /*更新成功和失败的数量*/
        int success = 0;
        int fail = 0;
        int deviceSize = devices.size();
        for (int i = 0; i < deviceSize; i++) {
            UpdateInfoBean device = devices.get(i);
            int result = 0;
            // Modules are scanned from last to first; state 3 or 7 marks the device failed and
            // stops, otherwise result ends as the state of module 0 (6 counts as success).
            // Example: states [6, 2] give success; [2, 6] give neither; no modules give neither.
            for (int j = device.getModuleCount() - 1; j >= 0; j--) {
                int state = device.getModuleState(j);
                if (state == 7 || state == 3) {
                    result = 1;
                    break;
                } else if (state == 6) {
                    result = 2;
                } else {
                    result = 0;
                }
            }
            if (result == 2) {
                success++;
            } else if (result == 1) {
                fail++;
            }

        }
        successText.setText(getString(R.string.update_device_count_success, success));
        failText.setText(getString(R.string.update_device_count_fail, fail));
        totalText.setText(getString(R.string.update_device_count_total, deviceSize));

        // The empty check keeps an empty list from showing as all selected.
        selectAllBox.setChecked(selectedKeys.size() == devices.size() && !selectedKeys.isEmpty());
        if (!devices.isEmpty()) {
            selectedText.setText(getString(R.string.update_device_selected, selectedKeys.size(), devices.size()));
        } else {
            selectedText.setText("");
        }

        // The adapter is created on the first redraw and bound to devices itself, so later redraws
        // only need notifyDataSetChanged.
        DeviceUpdateAdapter adapter = (DeviceUpdateAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new DeviceUpdateAdapter(R.layout.item_update_device,
                    devices);
            adapter.setOnItemClickListener(this::onDeviceItemClick);
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Each reload's reply calls refreshView again, which schedules the next reload, so polling
        // continues while mode stays 1 or 2.
        if (mode == 1 || mode == 2) {
            ThreadUtils.runOnUiThreadDelayed(this::refreshList, 3000L);
        }
    }

    /**
     * Selection can only change in modes 0 and 1; the redraw runs 280 ms after the tap.
     */
    private void onDeviceItemClick(BaseQuickAdapter adapter, View view, int position) {
        switch (mode) {
            case 0:
            case 1:
                toggleSelection(((UpdateInfoBean) adapter.getItem(position)).getSn());
                ThreadUtils.runOnUiThreadDelayed(this::refreshView, 280L);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_check || id == checkTextButton.getId()) {
            startCheck();
        } else if (id == R.id.btn_update) {
            startUpdate();
        } else if (id == R.id.btn_stop) {
            showStopDialog();
        } else if (id == R.id.cb_select_all) {
            // The checkbox has already toggled itself when the click arrives, so isChecked is the
            // new state.
            CheckBox checkbox = (CheckBox) v;
            selectAll(checkbox.isChecked());
        }
    }

    public final void startCheck() {
        showLoading();
        checkRequestId = DeviceUpdateApi.queryPlaceSettings();
        if (checkRequestId == -1) {
            onCheckResult(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // The seq decides which of the four pending requests this reply answers; unmatched events
        // are ignored.
        int seq = event.getSeq();
        int ret = event.getRet();
        if (seq == listRequestId) {
            // One-element array used as an out parameter so the parser can return the mode.
            int[] status = new int[1];
            PosInfo<UpdateInfoBean> posInfo = MqttResponseParser.parseUpdateInfoPage(event, fetchedDevices, status);
            mode = status[0];

            // An invalid range fails the load, the last page publishes the collected list sorted,
            // and any other page requests the next one starting at posInfo.getEnd().
            if (!posInfo.isRangeValid()) {
                onLoadFailed();
            } else if (posInfo.isLastPage()) {
                devices.clear();
                devices.addAll(fetchedDevices);

                UpdateInfoBean.sort(devices);
                refreshView();
            } else {
                loadDevices(posInfo.getEnd());
            }
        } else if (seq == checkRequestId) {
            onCheckResult(ret == 0);
        } else if (seq == updateRequestId) {
            onUpdateResult(ret == 0);
        } else if (seq == stopRequestId) {
            onStopResult(ret == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A publish timeout takes the same failure path as an error reply for the matching
        // request.
        int seq = event.getSeq();
        if (seq == listRequestId) {
            onLoadFailed();
        } else if (seq == checkRequestId) {
            onCheckResult(false);
        } else if (seq == updateRequestId) {
            onUpdateResult(false);
        } else if (seq == stopRequestId) {
            onStopResult(false);
        }
    }


    /**
     * Inner, non-static class so rows can read the activity's mode and selection.
     */
    public class DeviceUpdateAdapter extends BaseQuickAdapter<UpdateInfoBean, BaseViewHolder> {
        public DeviceUpdateAdapter(int layoutResId, List<UpdateInfoBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, UpdateInfoBean item) {
            String name = item.getDisplayName();
            String room = item.getRoom();
            // Falls back to the serial number when the display name is empty.
            helper.setText(R.id.tv_name, TextUtils.isEmpty(name) ? item.getSn() : name);
            helper.setText(R.id.tv_room, room);

            CheckBox cbSelect = helper.findView(R.id.cb_select);
            // In modes 2, 3 and 4 every row shows as checked regardless of selection.
            if (mode == 2 || mode == 3 || mode == 4
                    || containsKey(item.getSn())) {
                cbSelect.setChecked(true);
            } else {
                cbSelect.setChecked(false);
            }
            // At most two module lines are shown; modules beyond the second are not displayed.
            int[] ids = {R.id.tv_status, R.id.tv_status2};
            // Failed states 3 and 7 and success state 6 get their own colours, matching how
            // refreshView counts them.
            for (int i = 0; i < item.getModuleCount() && i < ids.length; i++) {
                helper.setText(ids[i], getStatusText(item, i));
                switch (item.getModuleState(i)) {
                    case 3:
                    case 7:
                        helper.setTextColorRes(ids[i], R.color.textColorFail);
                        break;
                    case 6:
                        helper.setTextColorRes(ids[i], R.color.textColorSuccess);
                        break;
                    default:
                        helper.setTextColorRes(ids[i], R.color.textColorNormal);
                        break;
                }
                // Made visible again because a recycled row may have hidden this slot.
                helper.setVisible(ids[i], true);
            }

            // Hides slots with no module; runs nothing when there are two or more modules.
            for (int i = item.getModuleCount(); i < ids.length; i++) {
                helper.setGone(ids[i], true);
            }

            // Background depends on position and total count, so it is recomputed on every bind.
            setListItemBackground(helper.findView(R.id.root), this.getItemPosition(item), this.getItemCount());
        }

        /**
         * Optional module name prefix, then a state text: 1 and 4 waiting with the target version,
         * 2 downloading and 5 updating with a percentage, 6 success with the version, 3 and 7
         * failure texts; other states give only the name.
         */
        public String getStatusText(UpdateInfoBean item, int pos) {
            final StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(item.getModuleName(pos))) {
                sb.append(item.getModuleName(pos) + " ");
            }
            switch (item.getModuleState(pos)) {
                case 1:
                case 4:
                    sb.append(getString(R.string.update_device_state_wait));
                    sb.append("(" + getString(R.string.update_version) + item.getModuleVersion(pos) + ")");
                    break;
                case 2:
                    sb.append(getString(R.string.update_device_state_download));
                    sb.append(" " + item.getModuleProgress(pos) + "%");
                    break;
                case 3:
                    sb.append(getString(R.string.update_device_state_download_failure));
                    break;
                case 5:
                    sb.append(getString(R.string.update_device_state_progress));
                    sb.append(" " + item.getModuleProgress(pos) + "%");
                    break;
                case 6:
                    sb.append(getString(R.string.update_device_state_success));
                    sb.append("(" + getString(R.string.update_version) + item.getModuleVersion(pos) + ")");
                    break;
                case 7:
                    sb.append(getString(R.string.update_device_state_fail));
                    break;
                default:
                    break;
            }
            return sb.toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showLoading();
        // Reloads on every return to the screen, so replies missed while stopped are made up.
        loadDevices(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs before onResume, so the subscriber is registered before onResume sends its
        // list request.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistered before the superclass stops, so no reply is delivered to a stopped screen.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
