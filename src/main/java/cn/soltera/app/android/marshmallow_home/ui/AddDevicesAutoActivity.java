/*
 * Drives automatic Zigbee device discovery through a chosen gateway, using MQTT requests whose
 * replies and timeouts arrive as EventBus events. On start it syncs place info, then pages through
 * a filtered device list to collect gateways. It either picks the only gateway or asks the user to
 * choose one, and sends that gateway a scan command. While the scan runs, it repeatedly pages
 * through the scan results, groups them by device type for the list, and reissues the scan once 30
 * seconds have passed. Each request stores its sequence id in a field, and both event handlers
 * route events by matching that id.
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

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加设备>Zigbee
 */
public class AddDevicesAutoActivity extends BaseActivity implements MyActivity.TitleBarBackInterceptor {

    public RadarView radarView;
    public RecyclerView recyclerView;
    public Button doneButton;

    /**
     * Sequence ids of the latest request of each kind, where -1 means none has been sent. Each new
     * request overwrites its id, so replies or timeouts of superseded requests no longer match and
     * are ignored.
     */
    public int deviceListRequestId;
    public int gatewayCheckRequestId;
    public int scanResultRequestId;
    public int scanStartRequestId;
    /**
     * Wall-clock time of the last acknowledged scan start; pollScanResult measures its 30 second
     * window from this value.
     */
    public long scanStartTime;
    public PlaceSettingsBean placeSettings;
    /**
     * Gateways accumulated across device-list pages; the list is cleared when paging restarts at
     * position 0.
     */
    public final List<DeviceBean> gateways;
    /**
     * Raw scan results accumulated across result pages; the list is cleared whenever a poll round
     * starts at position 0.
     */
    public final List<DeviceBean> scannedDevices;
    /**
     * Stays null until a gateway is chosen; startScan reads its serial number, so scanning only
     * happens after selectGateway.
     */
    public DeviceBean selectedGateway;
    /**
     * Per-type counts derived from scannedDevices. The adapter is built on this same list, so it
     * is cleared and refilled in place rather than replaced.
     */
    public final List<SimpleProperty> deviceTypes;

    public AddDevicesAutoActivity() {
        this.deviceListRequestId = -1;
        this.gatewayCheckRequestId = -1;
        this.scanResultRequestId = -1;
        this.scanStartRequestId = -1;
        this.scanStartTime = 0L;
        this.gateways = new ArrayList<>();
        this.scannedDevices = new ArrayList<>();
        this.deviceTypes = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_devices_auto);
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        doneButton.setOnClickListener(this);
        // Registers this activity to receive title-bar back presses through interceptBack.
        setBackInterceptor(this);
    }

    @Override
    public boolean interceptBack() {
        // 停止扫描
        if (selectedGateway != null) {
            // A true flag sends the scan command with a timeout of 0, which stops the running scan
            // before leaving.
            startScan(true);
        }
        return false;
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        radarView = findViewById(R.id.radarView);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        doneButton = findViewById(R.id.btn_done);

        setTitle(R.string.add_devices_zigbee_title);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        final int id = view.getId();
        if (id == R.id.btn_done) {
            startScan(true);
            startActivity(new Intent(this, DeviceMgmtActivity.class));
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Timeouts are matched the same way as replies. A timed-out result poll restarts from
        // position 0, and a timed-out scan start is reissued with the normal timeout of 40.
        final int seq = event.getSeq();
        if (seq == this.deviceListRequestId) {
            // 设备列表刷新失败
            onDeviceListFailed();
        } else if (seq == this.gatewayCheckRequestId) {
            // 网关检测失败
            showGatewayMissingDialog();
        } else if (seq == this.scanResultRequestId) {
            // 拉取已搜索到的设备结果
            pollScanResult(0, false);
        } else if (seq == this.scanStartRequestId) {
            // 启动搜索超时
            showShortToast(StringResUtil.getMessage(this, R.string.add_devices_scanning_fail));
            startScan(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        final int seq = event.getSeq();
        final int ret = event.getRet();

        if (seq == this.gatewayCheckRequestId) {
            // 网关检测
            this.placeSettings = MqttResponseParser.parsePlaceSettings(event);
            // A null parse means the place settings could not be read, which is handled the same
            // way as having no gateway.
            if (placeSettings == null) {
                showGatewayMissingDialog();
                return;
            }

            queryFirstPage();
        } else if (seq == this.deviceListRequestId) {
            // 当前地址下设备列表
            PosInfo<DeviceBean> posInfo = MqttResponseParser.parseDevicePage(event, gateways);
            if (!posInfo.isRangeValid()) {
                onDeviceListFailed();
                return;
            }

            if (posInfo.isLastPage()) {
                onDeviceListLoaded();
            } else {
                queryDeviceList(posInfo.getEnd());
            }
        } else if (seq == this.scanResultRequestId) {
            // 拉取已搜索到的设备结果 设备计数器
            PosInfo<DeviceBean> posInfo = MqttResponseParser.parseDevicePage(event, scannedDevices);
            // An invalid result page only shows a toast; no further poll is issued, so result
            // polling stops here.
            if (!posInfo.isRangeValid()) {
                showLongToast(R.string.add_devices_result_fail);
                return;
            }

            if (posInfo.isLastPage()) {
                // 刷新扫描结果显示
                refreshDeviceTypeList();

                // 3秒后再拉一次列表
                pollScanResult(0, true);
            } else {
                pollScanResult(posInfo.getEnd(), false);
            }
        } else if (seq == this.scanStartRequestId) {
            // 启动搜索
            if (ret == 0) {
                // The window starts when the gateway acknowledges the scan, not when the command
                // is sent.
                scanStartTime = System.currentTimeMillis();
                // 拉取已搜索到的设备结果
                pollScanResult(0, false);
            } else {
                // 启动搜索失败
                showLongToast(StringResUtil.getMessage(this, R.string.add_devices_scanning_fail));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // 注册EventBus
        EventBus.getDefault().register(this);

        // 网关检测
        checkGatewayAvailability();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public final void onDeviceListFailed() {
        showGatewayMissingDialog();
    }

    public final void onDeviceListLoaded() {
        dismissLoading();
        if (gateways.size() == 0) {
            showGatewayMissingDialog();
        } else {
            showGatewayChoice();
        }
    }

    public final void showGatewayChoice() {
        int size = this.gateways.size();
        if (size == 1) {
            // 只有一台网关，直接选中
            selectGateway(gateways.get(0));
            return;
        }

        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < gateways.size(); i++) {
            DeviceBean device = gateways.get(i);
            // placeSettings is set here, because the device list is only requested after place
            // settings parsed successfully.
            String roomName = placeSettings.getRoomName(device.getRoom());
            String relatedName = DeviceBean.buildDisplayName(roomName, device);
            // Offline gateways get a suffix on their label, and each gateway's online flag is
            // passed into its choice item.
            if (device.isOffline()) {
                relatedName += "(" + getString(R.string.add_devices_offline) + ")";
            }
            ChoiceItem choiceItem = new ChoiceItem(device,
                    relatedName, i, false, device.isOnline());
            items.add(choiceItem);
        }

        new ChoiceDialog(this)
                .setTitleText2(getString(R.string.add_devices_choice_gateway))
                .setItems(items)
                .setSelectListener(this::onGatewayChosen)
                .setCancelListener(this::closeActivity)
                .show();
    }

    private void onGatewayChosen(ChoiceItem item) {
        selectGateway((DeviceBean) item.getData());
    }

    private void closeActivity() {
        finish();
    }

    public final void checkGatewayAvailability() {
        // The loading indicator stays up through the whole gateway lookup. It is dismissed either
        // by onDeviceListLoaded or by the missing-gateway dialog.
        showLoading();
        this.gatewayCheckRequestId = DeviceUpdateApi.syncPlaceInfo();
        if (this.gatewayCheckRequestId == -1) {
            showGatewayMissingDialog();
            return;
        }
    }

    public final void showGatewayMissingDialog() {
        dismissLoading();

        // Retry restarts from the place-info sync; the negative button finishes the activity.
        new CommonDialog(this)
                .setTitle(getString(R.string.err_add_devices_auto_null_gateway_title))
                .setMessage(R.string.err_add_devices_auto_null_gateway_message)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.complete)
                .setOnPositiveListener(this::retryAutoGatewayCheck)
                .setOnNegativeListener(this::closeAndReturn)
                .show();
    }

    private boolean closeAndReturn() {
        finish();
        return true;
    }

    private void retryAutoGatewayCheck() {
        checkGatewayAvailability();
    }

    public final void queryFirstPage() {
        queryDeviceList(0);
    }

    public final void queryDeviceList(int beginPos) {
        // Position 0 starts a fresh lookup, so earlier gateways are dropped and a repeated lookup
        // does not duplicate them.
        if (beginPos == 0) {
            // 列表清空
            gateways.clear();
        }
        List<Integer> deviceTypeList = new ArrayList<>();
        deviceTypeList.add(4);
        // Requests up to 999 entries starting at beginPos, filtered by a single-entry device type
        // list.
        this.deviceListRequestId = DeviceUpdateApi.queryDevicePage(beginPos, 999, null,
                deviceTypeList, null, DeviceUpdateApi.emptyIntegerList);
        if (this.deviceListRequestId == -1) {
            this.onDeviceListFailed();
            return;
        }

        // MQTT消息将进入onMqttMessageEvent()
    }

    public final void pollScanResult(int beginPos, boolean delay) {
        final long duration = 30000L;
        // 搜索超过时长则视为超时
        if ((scanStartTime + duration) < System.currentTimeMillis()) {
            startScan(false);
            return;
        }

        if (beginPos == 0) {
            // 列表清空
            this.scannedDevices.clear();
        }
        if (delay) {
            // 3秒后再拉一次列表
            ThreadUtils.runOnUiThreadDelayed(() -> {
                // Delayed callbacks are skipped once the activity is finishing or destroyed, so no
                // request is sent for a closed screen.
                if (!isFinishing() && !isDestroyed()) {
                    pollScanResult(beginPos, false);
                }
            }, 3000L);
        } else {
            // The new request id replaces the previous one, so only this page's reply continues
            // the paging.
            this.scanResultRequestId = DeviceUpdateApi.queryDeviceCount(beginPos);
        }

        // MQTT消息将进入onMqttMessageEvent()
    }

    public final void selectGateway(DeviceBean device) {
        selectedGateway = device;
        // 启动雷达效果
        radarView.start();
        // 开始搜索
        startScan(false);
    }

    public final void startScan(boolean digest) {
        // false maps to a timeout of 40 and true to 0.
        int timeout = (digest ? 0 : 40);
        this.scanStartRequestId = DeviceUpdateApi.sendCommTypeZero(selectedGateway.getSn(), timeout);
        if (this.scanStartRequestId == -1) {
            this.showLongToast(StringResUtil.getMessage(this, R.string.add_devices_scanning_fail));
            // 延迟5秒后重试
            ThreadUtils.runOnUiThreadDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    startScan(digest);
                }
            }, 5000L);
            return;
        }

        // MQTT消息将进入onMqttMessageEvent()
    }

    /**
     * 刷新已搜索到的设备种类
     */
    public final void refreshDeviceTypeList() {
        deviceTypes.clear();
        // Groups devices by devType using a linear search over the entries built so far. For
        // example, scanned types 3, 3 and 7 produce entries {3, count 2} and {7, count 1}, shown
        // as "x2" and "x1".
        for (DeviceBean device : scannedDevices) {
            // 先寻找
            SimpleProperty found = null;
            for (SimpleProperty deviceType : deviceTypes) {
                if (deviceType.devType == device.getDevType()) {
                    found = deviceType;
                    break;
                }
            }

            SimpleProperty property;
            if (found == null) {
                // 新增一条记录
                property = new SimpleProperty();
                property.count = 1;
                property.devType = device.getDevType();
                property.name = DeviceCatalog.getAppTypeName(device.getDevType());
                deviceTypes.add(property);
            } else {
                // 更新一条记录
                found.count++;
            }
        }

        // The adapter is created on the first refresh and reused afterwards, since it already
        // holds the deviceTypes list.
        AddDevicesAutoActivity.DeviceTypeAdapter adapter = (AddDevicesAutoActivity.DeviceTypeAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AddDevicesAutoActivity.DeviceTypeAdapter(R.layout.item_add_devices_auto, deviceTypes);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // 是否允许“完成”
        doneButton.setEnabled(deviceTypes.size() > 0);
        if (deviceTypes.size() > 0) {
            doneButton.setText(R.string.done);
        } else {
            doneButton.setText(R.string.add_devices_scanning);
        }
    }

    /**
     * Binds each grouped type to a row showing its catalog name and its count prefixed with "x".
     */
    public class DeviceTypeAdapter extends BaseQuickAdapter<SimpleProperty, BaseViewHolder> {

        public DeviceTypeAdapter(int layoutResId, List<SimpleProperty> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SimpleProperty item) {
            helper.setText(R.id.tv_name, item.name);
            helper.setText(R.id.tv_count, "x" + item.count);
        }
    }
}
