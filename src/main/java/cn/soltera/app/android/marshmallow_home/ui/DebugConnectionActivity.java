/*
 * A live network diagnostics screen. refreshStatus reads the Wi-Fi state, the cloud and local MQTT
 * status codes from MyMqttService, and the login and place values. It also reads the local
 * discovery info and writes everything into text views. It runs once in onCreate. After that, a
 * Timer calls it every second, and each tick is posted to the UI thread. The title bar action
 * copies every shown value to the clipboard as indented JSON.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttDiscoveryBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import com.blankj.utilcode.util.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络状态界面
 */
public class DebugConnectionActivity extends BaseActivity {

    /**
     * 当前景点信息
     */
    public final PlaceInfoBean placeInfo = LoginUtils.getCurrentPlace();

    /**
     * wifi状态
     */
    public TextView wifiStatusView;

    /**
     * 外网状态
     */
    public TextView cloudMqttView;

    /**
     * 内网状态
     */
    public TextView localMqttView;

    /**
     * app连接地址
     */
    public TextView appAddrView;

    /**
     * 景点连接地址
     */
    public TextView placeAddrView;

    /**
     * 用户key
     */
    public TextView userKeyView;

    /**
     * 环境Key
     */
    public TextView placeKeyView;

    /**
     * 景点token
     */
    public TextView placeTokenView;

    /**
     * 本地ip地址
     */
    public TextView localUriView;

    /**
     * 本地用户名
     */
    public TextView localUserView;

    /**
     * 本地发现地方值
     */
    public TextView discoverPlaceView;

    /**
     * 定时刷新对象
     */
    public Timer refreshTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_connection);

        initTitleBarViews();
        bindClickListeners();
        // The first fill happens right away. The timer's first tick comes 1000 ms later and then
        // repeats every 1000 ms.
        refreshStatus();

        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the view update is posted to the UI
                // thread.
                ThreadUtils.runOnUiThread(() -> refreshActivity(DebugConnectionActivity.this));
            }
        }, 1000, 1000);

    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops further ticks once the activity is destroyed.
        refreshTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        int[] ids = {R.id.btn_title_bar_action};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();

        setTitle("网络状态");
        // The returned view is not kept. Its clicks are bound by the id btn_title_bar_action in
        // bindClickListeners.
        showTitleBarActionText(R.string.copy);

        wifiStatusView = findViewById(R.id.tv_phone_wifi);
        cloudMqttView = findViewById(R.id.tv_mqtt_cloud);
        localMqttView = findViewById(R.id.tv_mqtt_local);
        appAddrView = findViewById(R.id.tv_mqtt_addr_app);
        placeAddrView = findViewById(R.id.tv_mqtt_addr_place);
        userKeyView = findViewById(R.id.tv_user_key);
        placeKeyView = findViewById(R.id.tv_place_key);
        placeTokenView = findViewById(R.id.tv_place_token);
        localUriView = findViewById(R.id.tv_mqtt_local_uri);
        localUserView = findViewById(R.id.tv_mqtt_local_user);
        discoverPlaceView = findViewById(R.id.tv_discover_place);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_title_bar_action) {
            copyStatusToClipboard();
        }
    }

    /**
     * Builds nested status, communication and local objects from the views' current text. Some
     * JSON keys differ from the view names, for example userKeyView goes under userId. If a
     * JSONException occurs, the string "?" is copied instead.
     */
    public final void copyStatusToClipboard() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String json = "?";
        try {
            JSONObject root = new JSONObject();
            JSONObject status = new JSONObject();
            JSONObject comm = new JSONObject();
            JSONObject local = new JSONObject();
            status.put("wifi", wifiStatusView.getText());
            status.put("cloudMqtt", cloudMqttView.getText());
            status.put("localMqtt", localMqttView.getText());
            root.put("status", status);

            comm.put("appAddr", appAddrView.getText());
            comm.put("placeAddr", placeAddrView.getText());
            comm.put("userId", userKeyView.getText());
            comm.put("placeId", placeKeyView.getText());
            comm.put("placeToken", placeTokenView.getText());
            root.put("communication", comm);

            local.put("url", localUriView.getText());
            local.put("token", localUserView.getText());
            local.put("placeId", discoverPlaceView.getText());
            root.put("local", local);

            // Four-space indentation, so the copied text is multi-line.
            json = root.toString(4);
        } catch (JSONException e) {
        }
        cmb.setPrimaryClip(ClipData.newPlainText("", json));
        showLongToast("已复制到剪切板");

    }

    /**
     * A static entry point used by the timer task to refresh the given activity.
     */
    public static void refreshActivity(DebugConnectionActivity activity) {
        activity.refreshStatus();
    }

    /**
     * 刷新状态
     */
    public final void refreshStatus() {
        if (NetworkUtils.isWifiConnected()) {
            wifiStatusView.setText("已连接(IP:" + NetworkUtils.getIpAddressByWifi() + ")");
        } else {
            wifiStatusView.setText("未连接");
        }

        // Status codes 0 to 3 map to not connected, connecting, connected and aborted. Any other
        // value shows "?". The same mapping is applied to the local status below.
        if (MyMqttService.getServerStatus() == 0) {
            cloudMqttView.setText("未连接");
        } else if (MyMqttService.getServerStatus() == 1) {
            cloudMqttView.setText("正在连接");
        } else if (MyMqttService.getServerStatus() == 2) {
            cloudMqttView.setText("已连接");
        } else if (MyMqttService.getServerStatus() == 3) {
            cloudMqttView.setText("已中止");
        } else {
            cloudMqttView.setText("?");
        }

        if (MyMqttService.getLocalStatus() == 0) {
            localMqttView.setText("未连接");
        } else if (MyMqttService.getLocalStatus() == 1) {
            localMqttView.setText("正在连接");
        } else if (MyMqttService.getLocalStatus() == 2) {
            localMqttView.setText("已连接");
        } else if (MyMqttService.getLocalStatus() == 3) {
            localMqttView.setText("已中止");
        } else {
            localMqttView.setText("?");
        }
        appAddrView.setText(LoginUtils.getSessionTimestamp() + "");
        // placeInfo was read once when the activity was created, so these three rows keep the
        // values from that moment.
        placeAddrView.setText(placeInfo.getMqttId() + "");
        userKeyView.setText(LoginUtils.getUserInfo().userKey);
        placeKeyView.setText(placeInfo.getEnvKey());
        placeTokenView.setText(placeInfo.getToken());

        // Without discovery info, the three local rows are cleared rather than keeping older text.
        final MqttDiscoveryBean irMqttInfo = MyMqttService.getDiscovery();
        if (irMqttInfo != null) {
            localUriView.setText(irMqttInfo.getServerUri());
            localUserView.setText(irMqttInfo.username);
            discoverPlaceView.setText(irMqttInfo.place);
        } else {
            localUriView.setText("");
            localUserView.setText("");
            discoverPlaceView.setText("");
        }
    }
}
