/*
 * Shows a settings screen for one device and refreshes that device over MQTT each time the screen
 * starts. onCreate reads the device and place settings from intent JSON and sets the title from
 * them. onStart registers with EventBus and sends a device-info query, keeping its sequence number
 * in pendingRequestId. The matching reply replaces the device and retitles the screen; a bad reply
 * or timeout shows a retry dialog. Two buttons open child screens through one launcher, each given
 * the current device and settings as JSON.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * ICSGw1 设置：查询设备信息，并进入配置页和管理页
 */
public class ICSGw1SettingsActivity extends BaseActivity {
    /**
     * Starts as the intent copy and is replaced by each successfully parsed query reply.
     */
    public DeviceBean device;

    public PlaceSettingsBean placeSettings;

    public ActivityResultLauncher<Intent> launcher;

    /**
     * Sequence number of the outstanding device-info query; -1 when none was sent. Replies and
     * timeouts are matched against it.
     */
    public int pendingRequestId = -1;
    
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_config) {
            openConfigActivity();
        } else if (id == R.id.tv_mgmt) {
            openMgmtActivity();
        }
    }
    
    /**
     * Bound to the error dialog's retry button. The new query overwrites pendingRequestId, so
     * answers to the earlier query are ignored afterwards.
     */
    private void retryLoadConfig() {
        loadConfig();
    }

    public final void openConfigActivity() {
        Intent intent = new Intent(this, ICSGw1Settings3Activity.class);

        // Serialises the current device, which may already be the refreshed copy from the last
        // reply.
        intent.putExtra("device", new Gson().toJson(device));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));

        launcher.launch(intent);
    }
    
    public final void loadConfig() {
        showLoading();
        
        // A result of -1 is treated as a send failure, so the error dialog is shown at once.
        pendingRequestId = DeviceUpdateApi.queryDeviceInfo(device.getSn());
        if (pendingRequestId == -1) {
            showLoadError();
        }
    }
    
    public final void showLoadError() {
        dismissLoading();
        new CommonDialog(this)
                .setMessage(R.string.ICSGw1_settings_get_config_message)
                .setTitle(getString(R.string.ICSGw1_settings_get_config_title))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::retryLoadConfig)
                .show();
    }
    
    /**
     * The refreshed device may have another room or name, so the title is rebuilt.
     */
    public final void onDeviceReceived() {
        dismissLoading();
        updateTitle();
    }

    public final void openMgmtActivity() {
        Intent intent = new Intent(this, ICSGw1Settings2Activity.class);

        intent.putExtra("device", new Gson().toJson(device));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));

        launcher.launch(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_icsgw1_settings);

        // initData must come first because updateTitle reads device and placeSettings.
        // bindClickListeners also registers the result launcher; AndroidX requires that before the
        // activity is started.
        initData();
        initTitleBarViews();
        bindClickListeners();
        updateTitle();
    }

    public final void updateTitle() {
        RoomBean room = placeSettings.findRoom(device.getRoom());
        String title = DeviceBean.getFullName(room, device);
        setTitle(title);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        int ret = event.getRet();

        // Only the reply to the current query is handled; ret is not checked here, the parser
        // decides.
        if (seq == pendingRequestId) {
            DeviceBean parsed = MqttResponseParser.parseDevice(event);
            if (parsed != null) {
                device = parsed;
                onDeviceReceived();
            } else {
                showLoadError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();

        if (seq == pendingRequestId) {
            showLoadError();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Registered before loadConfig so the reply cannot arrive while nobody is listening. Since
        // this runs on every start, returning from a child screen re-queries the device.
        EventBus.getDefault().register(this);
        
        loadConfig();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop so no handler runs once the screen is stopped.
        EventBus.getDefault().unregister(this);
        
        super.onStop();
    }
    
    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));

        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        int[] ids =
                new int[] { R.id.tv_config, R.id.tv_mgmt };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        // One launcher serves both child screens. Their results are ignored because onStart
        // reloads the device anyway.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // 返回结果无需处理
                });
    }
    
    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
    }
}
