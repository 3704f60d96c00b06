/*
 * Second step of gateway setup. The user joins the gateway's Wi-Fi through the system Wi-Fi
 * settings, then confirms with a checkbox before continuing. showInfo runs on every resume and on
 * each connected MQTT event, ticking the checkbox when the local MQTT client is connected and
 * reports no place. Next forwards the gateway id and the re-serialized place settings to step
 * three and closes this screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;

import com.blankj.utilcode.util.ActivityUtils;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加网关第二步 - 配置WIFI
 */
public class AddIG1Step2Activity extends BaseActivity {


    public final int requestCode = 0x414;

    public Button connectWifiButton;
    public Button nextButton;
    public CheckBox confirmCheckBox;

    public String gateway;
    public PlaceSettingsBean placeSettings;

    //启动设置Wifi页
    public final void startWifiSetting() {

        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // A false return means the Wi-Fi settings screen was not opened, which is reported with a
        // toast.
        if (!ActivityUtils.startActivity(intent)) {
            showLongToast(R.string.err_start_activity);
        }
    }

    /**
     * 启动配置流程
     */
    public final void openStep3() {
        Intent intent = new Intent(this, AddIG1Step3Activity.class);
        intent.putExtra("gateway", gateway);
        // The place settings are serialized again with Gson, so step three receives the same JSON
        // string form that this step parsed.
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_connect_wifi) {
            startWifiSetting();
        } else if (id == R.id.btn_next) {
            openStep3();
        } else if (id == R.id.cb_confirm) {
            // Next follows the checkbox state on every click.
            nextButton.setEnabled(confirmCheckBox.isChecked());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_step2);
        initData();
        initTitleBarViews();
        bindClickListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionEvent(MqttConnectionEvent event) {
        // Only connected events trigger a refresh. A disconnect leaves the checkbox as it is.
        if (event.isConnected()) {
            showInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers returning from the Wi-Fi settings screen, where the connection state may have
        // changed.
        showInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Ticks the checkbox automatically but never unticks it, so a manual tick survives. Next is
     * then synced to the checkbox state.
     */
    public final void showInfo() {

        new StringBuilder().append("showInfo:localMqtt: connected=").append(MyMqttService.isLocalConnected()).append(", place=")
                .append(MyMqttService.getLocalPlace());

        if (MyMqttService.isLocalConnected()) {
            if (TextUtils.isEmpty(MyMqttService.getLocalPlace())) {
                // 已连上本地 MQTT 且未绑定住所，视为已连接到网关热点
                confirmCheckBox.setChecked(true);
            }
        }

        nextButton.setEnabled(confirmCheckBox.isChecked());
    }

    @Override
    public void initData() {
        super.initData();
        gateway = getIntent().getStringExtra("gateway");
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        connectWifiButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        confirmCheckBox.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.add_IG1_step2_title);
        connectWifiButton = findViewById(R.id.btn_connect_wifi);
        nextButton = findViewById(R.id.btn_next);
        confirmCheckBox = findViewById(R.id.cb_confirm);

        TextView tips = findViewById(R.id.tv_tips);
        // Fills the tip text's format placeholder with the literal "IoT_xxxx".
        tips.setText(String.format(getString(R.string.add_IG1_step2_tips), "IoT_xxxx"));
    }
}
