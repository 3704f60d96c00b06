/*
 * Adds RF devices through a gateway by chaining MQTT requests whose replies arrive as EventBus
 * events. onStart calls autoQueryGateway to sync place settings; that reply triggers paged gateway
 * queries, then a gateway choice, then a scan start on the chosen gateway, then repeated paged
 * polling of scan results. Each request stores its returned sequence number in a field, and
 * onMqttMessageEvent and onMqttPublishTimeoutEvent route a reply or timeout by comparing its seq
 * with those fields. Leaving through back or the done button sends the scan command again with
 * clearTotal set.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.bean.SimpleProperty;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RadarView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 通过网关添加 RF 设备
 */
public class AddDevicesRfActivity extends BaseActivity implements MyActivity.TitleBarBackInterceptor {


    public RadarView radarView;
    public RecyclerView recyclerView;

    public Button btnDone;

    /**
     * Sequence number of the pending gateway page request, or -1 when sending failed; the fields
     * from here to startScanResultId are matched against event seq to route replies.
     */
    public int queryGatewaysId = -1;

    public int autoQueryGatewayId = -1;

    public int getScanResultId = -1;

    public int startScanResultId = -1;

    /**
     * Time of the last successful scan start; while it is still 0, any poll restarts the scan
     * because the 30 s window has already passed.
     */
    public long scanResultTime = 0;


    public DeviceBean mGatewayBean;
    public PlaceSettingsBean mSettingsBean;

    /**
     * Filled page by page by MqttResponseParser.parseDevicePage and cleared only when a query
     * starts again at offset 0.
     */
    public final List<DeviceBean> mGatewayBeanList = new ArrayList<>();

    public final List<DeviceBean> mResultList = new ArrayList<>();


    /**
     * Per-type summary rows rebuilt from mResultList by updateUI; PropertyAdapter holds this same
     * list, so a rebuild plus notifyDataSetChanged refreshes the screen.
     */
    public final List<SimpleProperty> mShowList = new ArrayList<>();

    private void onGatewayChoiceSelected(ChoiceItem choiceItem) {
        DeviceBean deviceBean = (DeviceBean) choiceItem.getData();
        onGatewaySelected(deviceBean);
    }

    private void onGatewayChoiceCancelled() {
        finish();
    }

    /* ===================== 状态机回调实现 ===================== */

    /** 网关列表查询失败时重试 */
    private void retryQueryGateways() {
        queryGateways(0);
    }

    /** 网关列表查询失败时取消 */
    private boolean cancelQueryGateways() {
        finish();
        return true;
    }

    /** 自动查询网关失败时重试 */
    private void retryAutoQueryGateway() {
        autoQueryGateway();
    }

    /** 自动查询网关失败时取消 */
    private boolean cancelAutoQueryGateway() {
        finish();
        return true;
    }

    /** 扫描结果轮询延迟重试 */
    private void retryGetScanResultDelayed(int offset) {
        // Delayed callbacks can run after the activity ends, so they stop here instead of sending
        // requests for a finished screen.
        if (isFinishing() || isDestroyed()) return;
        getScanResult(offset, false);
    }

    /** 扫描启动失败延迟重试 */
    private void retryStartScanDelayed(boolean clearTotal) {
        if (isFinishing() || isDestroyed()) return;
        startScanForResult(clearTotal);
    }

    public final void showGateway() {
        // With exactly one gateway the dialog is skipped and scanning starts at once; with none
        // this method is not reached, because queryGatewaysResult shows the error dialog instead.
        int size = mGatewayBeanList.size();
        if (size == 1) {
            onGatewaySelected(mGatewayBeanList.get(0));
            return;
        }
        List<ChoiceItem> list = new ArrayList<>();

        for (int i = 0; i < mGatewayBeanList.size(); i++) {
            DeviceBean bean = mGatewayBeanList.get(i);

            // Relies on mSettingsBean, which is set from the place-settings reply before any
            // gateway query is sent.
            String prefix = mSettingsBean.getRoomName(bean.getRoom());
            String displayName = DeviceBean.buildDisplayName(prefix, bean);

            boolean isOffline = bean.isOffline();
            if (isOffline) {
                displayName += "(" + getString(R.string.add_devices_offline) + ")";
            }

            // The online flag is passed to the choice item alongside the offline suffix added to
            // the label.
            list.add(new ChoiceItem(bean, displayName, i, false, bean.isOnline()));
        }

        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.add_devices_rf_choice_gateway))
                .setItems(list)
                .setSelectListener(this::onGatewayChoiceSelected)
                .setCancelListener(this::onGatewayChoiceCancelled)
                .show();
    }


    public final void queryGateways(int start) {

        // A fresh query from offset 0 drops gateways collected earlier, so a retry does not
        // duplicate entries.
        if (start == 0) {
            mGatewayBeanList.clear();
        }

        List<Integer> placeTags = new ArrayList<>();
        placeTags.add(12);
        // Requests up to 999 devices from start, filtered by place tag 12; the next page starts at
        // the end offset reported by the reply.
        queryGatewaysId = DeviceUpdateApi.queryDevicePage(start, 999, null, placeTags, null, DeviceUpdateApi.emptyIntegerList);
        if (queryGatewaysId == -1) {
            showGatewayError();
        }
    }

    public final void showGatewayError() {
        new CommonDialog(this)
                .setTitle(getString(R.string.err_add_devices_null_rf_gateway_title))
                .setMessage(R.string.err_add_devices_null_rf_gateway_message)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.complete)
                .setOnPositiveListener(this::retryQueryGateways)
                .setOnNegativeListener(this::cancelQueryGateways)
                .show();
    }

    public final void queryGatewaysResult() {
        dismissLoading();

        if (mGatewayBeanList.size() == 0) {
            showGatewayError();
        } else {
            showGateway();
        }
    }

    public final void autoQueryGateway() {
        showLoading();
        /* 获取住所名称，选择网关 */
        autoQueryGatewayId = DeviceUpdateApi.syncPlaceInfo();
        if (autoQueryGatewayId == -1) {
            autoQueryGatewayFailure();
        }
    }

    public final void autoQueryGatewayFailure() {
        dismissLoading();

        new CommonDialog(this)
                .setTitle(getString(R.string.err_add_devices_auto_null_gateway_title))
                .setMessage(R.string.err_add_devices_auto_null_gateway_message)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.complete)
                .setOnPositiveListener(this::retryAutoQueryGateway)
                .setOnNegativeListener(this::cancelAutoQueryGateway)
                .show();
    }

    public final void queryGateways() {
        queryGateways(0);
    }


    public final void onGatewaySelected(DeviceBean bean) {
        mGatewayBean = bean;

        radarView.reset();
        startScanForResult(false);
    }


    /**
     * 获取扫描设备结果
     *
     * @param offset 偏移值
     * @param wait   等待
     */
    public final void getScanResult(int offset, boolean wait) {

        // Restarts the scan once 30 s have passed since the last successful start; for example,
        // with a start at T, a poll at T+31 s sends the scan command again instead of reading
        // results.
        if (scanResultTime + 30 * 1000 < System.currentTimeMillis()) {
            /* 重新获取扫描*/
            startScanForResult(false);
        } else {
            // Offset 0 clears results even when waiting; updateUI has already built mShowList, so
            // the shown counts stay until the next full read.
            if (offset == 0) {
                mResultList.clear();
            }

            if (wait) {
                // After a complete read the next poll runs 3 s later on the UI thread, giving a
                // read loop that ends only by leaving the screen or by the 30 s restart.
                ThreadUtils.runOnUiThreadDelayed(() -> retryGetScanResultDelayed(offset), 3000);
            } else {
                getScanResultId = DeviceUpdateApi.queryDeviceCount(offset);
            }
        }
    }

    /**
     * 启动扫描
     */
    public final void startScanForResult(boolean clearTotal) {
        // clearTotal selects status 0 (sent when leaving) instead of 40 (sent to start scanning);
        // mGatewayBean must be non-null here.
        int gatewayStatus = clearTotal ? 0 : 40;
        startScanResultId = DeviceUpdateApi.sendCommTypeFour(mGatewayBean.getSn(), gatewayStatus);
        if (startScanResultId == -1) {
            showLongToast(StringResUtil.getMessage(this, R.string.add_devices_scanning_fail));

            /* 5s 后重试 */
            ThreadUtils.runOnUiThreadDelayed(() -> retryStartScanDelayed(clearTotal), 5000);
        }
    }

    public final void updateUI() {
        mShowList.clear();
        // Groups devices by type with a linear search; for example types A, A, B give two rows, A
        // x2 and B x1.
        for (DeviceBean device : mResultList) {

            SimpleProperty findProperty = null;
            for (SimpleProperty sp : mShowList) {
                if (sp.devType == device.getDevType()) {
                    findProperty = sp;
                    break;
                }
            }

            if (findProperty == null) {

                SimpleProperty sp = new SimpleProperty();
                sp.count = 1;
                sp.devType = device.getDevType();
                sp.name = DeviceCatalog.getAppTypeName(device.getDevType());

                mShowList.add(sp);
            } else {
                findProperty.count++;
            }
        }

        PropertyAdapter adapter = (PropertyAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PropertyAdapter(R.layout.item_add_devices_auto, mShowList);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Done stays disabled and shows the scanning text until at least one device has been
        // found.
        btnDone.setEnabled(mShowList.size() > 0);
        if (mShowList.size() > 0) {
            btnDone.setText(R.string.done);
        } else {
            btnDone.setText(R.string.add_devices_scanning);
        }
    }

    @Override
    public boolean interceptBack() {
        // The scan command is sent only after a gateway has been chosen, since startScanForResult
        // reads the gateway serial number.
        if (mGatewayBean != null) {
            startScanForResult(true);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_done) {
            // The clearing scan command is sent without waiting for its reply, because the
            // activity finishes right after opening device management.
            startScanForResult(true);

            Intent intent = new Intent(this, DeviceMgmtActivity.class);
            startActivity(intent);

            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_devices_rf);
        initTitleBarViews();
        bindClickListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        // Replies are told apart only by seq; one that matches none of the pending ids is ignored.
        if (seq == autoQueryGatewayId) {
            mSettingsBean = MqttResponseParser.parsePlaceSettings(event);
            if (mSettingsBean != null) {
                queryGateways();
            } else {
                autoQueryGatewayFailure();
            }
        } else if (seq == queryGatewaysId) {
            // Appends the page into mGatewayBeanList; an invalid range shows the retry dialog, the
            // last page ends the query, and otherwise the next page is requested from the returned
            // end offset.
            PosInfo<DeviceBean> pageInfo = MqttResponseParser.parseDevicePage(event, mGatewayBeanList);
            if (!pageInfo.isRangeValid()) {
                showGatewayError();
            } else if (pageInfo.isLastPage()) {
                queryGatewaysResult();
            } else {
                queryGateways(pageInfo.getEnd());
            }
        } else if (seq == getScanResultId) {
            PosInfo<DeviceBean> pageInfo = MqttResponseParser.parseDevicePage(event, mResultList);
            if (!pageInfo.isRangeValid()) {
                showLongToast(R.string.add_devices_result_fail);
            } else if (pageInfo.isLastPage()) {
                // Results are shown only after the last page, then polling restarts from offset 0
                // after the delay.
                updateUI();
                getScanResult(0, true);
            } else {
                getScanResult(pageInfo.getEnd(), false);
            }
        } else if (seq == startScanResultId) {
            if (ret == 0) {
                // A successful start opens the 30 s window that getScanResult checks before each
                // poll.
                scanResultTime = System.currentTimeMillis();
                getScanResult(0, false);
            } else {
                showLongToast(StringResUtil.getMessage(this, R.string.add_devices_scanning_fail));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == queryGatewaysId) {
            showGatewayError();
        } else if (seq == autoQueryGatewayId) {
            autoQueryGatewayFailure();
        } else if (seq == getScanResultId) {
            // A timed-out result page restarts the read from offset 0, so partial pages are
            // discarded.
            getScanResult(0, false);
        } else if (seq == startScanResultId) {
            showShortToast(StringResUtil.getMessage(this, R.string.add_devices_scanning_fail));
            startScanForResult(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so replies arriving while stopped are lost;
        // each onStart therefore restarts the whole flow from the place-settings query.
        EventBus.getDefault().register(this);

        autoQueryGateway();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        // btnDone must already be found by initTitleBarViews, which onCreate calls before this
        // method.
        btnDone.setOnClickListener(this);

        setBackInterceptor(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        radarView = findViewById(R.id.radarView);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnDone = findViewById(R.id.btn_done);

        setTitle(R.string.add_devices_rf_title);
    }


    public class PropertyAdapter extends BaseQuickAdapter<SimpleProperty, BaseViewHolder> {

        public PropertyAdapter(int layoutResId, List<SimpleProperty> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, SimpleProperty item) {

            holder.setText(R.id.tv_name, item.name);
            // Shows the number of found devices of this type, for example "x2".
            holder.setText(R.id.tv_count, "x" + item.count);
        }
    }
}
