/*
 * Runs the add-device entry screen. Each time the screen starts it asks for the place settings
 * over MQTT, then pages through the device list for types 4 and 12. That list decides which setup
 * screen a tapped option may open. Each request's returned id is stored and matched against the
 * seq of incoming MQTT message and timeout events, so only replies to the latest gateway check or
 * page query are acted on. The device list is queried only after a gateway check reply parses,
 * because placeSettings is forwarded as JSON to the IG103 and IG1 setup screens. Every setup path
 * finishes this screen after starting the next one.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.PosInfo;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.AddDeviceMoreDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import com.google.gson.Gson;

/**
 * 添加设备
 */
public class AddDevicesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public SwipeRefreshLayout refreshLayout;
    public Button moreButton;

    /**
     * Sequence id of the latest device-page query, compared with event seq in both subscribers; it
     * is -1 before any query and after a failed publish.
     */
    public int deviceListRequestId;
    /**
     * Sequence id of the latest place-settings request; -1 until one is published or when
     * publishing fails.
     */
    public int gatewayCheckRequestId;
    /**
     * Replaced on each gateway check reply; it stays null until a reply parses, and a reply that
     * fails to parse sets it back to null.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Collects the paged device listing; it is cleared whenever a query starts at position 0, so
     * it holds only the current listing.
     */
    public List<DeviceBean> devices;

    public AddDevicesActivity() {
        this.deviceListRequestId = -1;
        this.gatewayCheckRequestId = -1;
        this.devices = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_devices);
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        refreshLayout.setOnRefreshListener(this);
        moreButton.setOnClickListener(this);

        // The three option rows share this activity as their click listener, and onClick
        // dispatches on the view id.
        int[] ids = new int[]{R.id.cl_ig103, R.id.cl_zigbee, R.id.cl_rf};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        moreButton = showTitleBarActionText(R.string.more);
        setTitle(R.string.add_devices);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        final int id = view.getId();
        if (id == R.id.cl_zigbee) {
            startAutoSetup();
        } else if (id == R.id.cl_rf) {
            startRfSetup();
        } else if (id == R.id.cl_ig103) {
            startIg103Setup();
        } else if (id == moreButton.getId()) {
            showMoreDialog();
        }
    }

    public final void startIg103Setup() {
        // A null manager just leaves the "gateway" extra off the intent; the IG103 setup still
        // starts.
        DeviceBean manager = DeviceBean.findManager(devices);

        Intent intent = new Intent(this, AddIG103Step1Activity.class);
        if (manager != null) {
            intent.putExtra("gateway", manager.getSn());
        }
        String json = new Gson().toJson(placeSettings);
        intent.putExtra("placeSettings", json);
        startActivity(intent);
        finish();
    }

    public final void startRfSetup() {
        // Type 12 devices are present only because queryDeviceList asks for types 4 and 12
        // together. With none found, the retry reruns the whole gateway check and listing.
        int rfGatewayCount = DeviceBean.filterByDevType(devices, 12).size();
        if (rfGatewayCount == 0) {
            new CommonDialog(this)
                    .setTitle(getString(R.string.err_add_devices_null_rf_gateway_title))
                    .setMessage(R.string.err_add_devices_null_rf_gateway_message)
                    .setPositiveText(R.string.retry)
                    .setOnPositiveListener(this::retryRfGatewayCheck)
                    .show();
            return;
        }

        startActivity(new Intent(this, AddDevicesRfActivity.class));
        finish();
    }

    public final void startAutoSetup() {
        // The lookup runs over whatever has been listed so far, so it also returns null while
        // paging is still in progress.
        DeviceBean gw = DeviceBean.findManager(devices);
        if (gw == null) {
            new CommonDialog(this)
                    .setTitle(getString(R.string.err_add_devices_null_gateway_title))
                    .setMessage(getString(R.string.err_add_devices_null_gateway_message))
                    .setPositiveText(getString(R.string.retry))
                    .setOnPositiveListener(this::retryZigbeeGatewayCheck)
                    .show();
            return;
        }

        startActivity(new Intent(this, AddDevicesAutoActivity.class));
        finish();
    }

    /**
     * Both retry callbacks restart at the place-settings check rather than at the device page,
     * because the listing depends on it.
     */
    private boolean retryZigbeeGatewayCheck() {
        requestGatewayCheck();
        return true;
    }

    private void retryRfGatewayCheck() {
        requestGatewayCheck();
    }

    public final void showMoreDialog() {
        new AddDeviceMoreDialog(this)
                .setSelectListener(modelName -> {
                    // Only the IG1-02 model is handled; any other model name does nothing. If a
                    // manager device is already listed, an information dialog replaces the setup.
                    if ("IG1-02".equals(modelName)) {
                        // 查找网关
                        DeviceBean manager = DeviceBean.findManager(devices);
                        if (manager != null) {
                            new CommonDialog(this)
                                    .setCancelable(true)
                                    .setMessage(getString(R.string.add_devices_err_ig1_02))
                                    .setTitle(getString(R.string.tips))
                                    .show();
                            return;
                        }

                        startIg1Setup();
                    }
                })
                .show();
    }

    public final void startIg1Setup() {
        Intent intent = new Intent(this, AddIG1Step1Activity.class);
        String json = new Gson().toJson(placeSettings);
        intent.putExtra("placeSettings", json);
        startActivity(intent);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        final int seq = event.getSeq();
        // A timeout on either pending request ends loading with a toast; seqs matching neither id,
        // such as replies to other screens' requests, are ignored.
        if (seq == this.deviceListRequestId) {
            // 设备列表刷新失败
            showDeviceListError();
        } else if (seq == this.gatewayCheckRequestId) {
            // 网关检测失败
            showGatewayCheckError();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        final int seq = event.getSeq();
        final int ret = event.getRet();

        if (seq == this.gatewayCheckRequestId) {
            // 网关检测
            this.placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (placeSettings == null) {
                showGatewayCheckError();
                return;
            }

            queryFirstPage();
        } else if (seq == this.deviceListRequestId) {
            // devices is passed as the target list for this page's entries, and an invalid range
            // stops paging with an error toast.
            PosInfo<DeviceBean> posInfo = MqttResponseParser.parseDevicePage(event, devices);
            if (!posInfo.isRangeValid()) {
                showDeviceListError();
                return;
            }

            // Paging continues from posInfo.getEnd() until a reply marks the last page, and only
            // then is the spinner stopped.
            if (posInfo.isLastPage()) {
                stopRefreshing();
            } else {
                queryDeviceList(posInfo.getEnd());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration here is paired with unregistering in onStop, so events arriving while
        // stopped are not delivered; each start begins a fresh check.
        EventBus.getDefault().register(this);

        requestGatewayCheck();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public final void queryFirstPage() {
        queryDeviceList(0);
    }

    public final void queryDeviceList(int beginPos) {
        // Only the first page clears, so later pages add to what earlier pages collected.
        if (beginPos == 0) {
            // 列表清空
            devices.clear();
        }
        List<Integer> deviceTypeList = new ArrayList<>();
        deviceTypeList.add(4);
        deviceTypeList.add(12);
        // Asks for up to 999 entries from beginPos, limited to types 4 and 12; a return of -1
        // means the publish failed.
        this.deviceListRequestId = DeviceUpdateApi.queryDevicePage(beginPos, 999, null,
                deviceTypeList, null, DeviceUpdateApi.emptyIntegerList);
        if (this.deviceListRequestId == -1) {
            this.showDeviceListError();
            return;
        }

        // MQTT消息将进入onMqttMessageEvent()
    }

    public final void stopRefreshing() {
        dismissLoading();
        refreshLayout.setRefreshing(false);
    }

    public final void showDeviceListError() {
        dismissLoading();
        refreshLayout.setRefreshing(false);
        // The device-list error reuses the no-gateway message string.
        String message = StringResUtil.getMessage(this, R.string.err_add_devices_null_gateway_message);
        showLongToast(message);
    }

    public final void requestGatewayCheck() {
        // The loading indicator shown here is dismissed by every error path and by stopRefreshing.
        showLoading();
        this.gatewayCheckRequestId = DeviceUpdateApi.syncPlaceInfo();
        if (this.gatewayCheckRequestId == -1) {
            showGatewayCheckError();
            return;
        }

        // MQTT消息将进入onMqttMessageEvent()
    }

    public final void showGatewayCheckError() {
        dismissLoading();
        String message = StringResUtil.getMessage(this, R.string.err_add_devices_null_gateway_message);
        showLongToast(message);
    }

    @Override
    public void onRefresh() {
        // The pull spinner is hidden at once; the loading indicator from requestGatewayCheck shows
        // progress instead.
        refreshLayout.setRefreshing(false);

        // 刷新
        requestGatewayCheck();
    }
}
