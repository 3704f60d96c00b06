/*
 * Gives a manual MQTT debugging screen. On it the user can publish a typed JSON payload to a typed
 * topic, fire four canned requests through DeviceUpdateApi, and watch the latest received message.
 * initTitleBarViews looks up the views, so it must run before updateConnectionStatus and before
 * any event arrives, since both write to those views. Between onStart and onStop the activity is
 * registered on the default EventBus, and its three subscribers run on the main thread. Message
 * events overwrite the date, topic and payload views and bump a counter, while connection and
 * publish-timeout events only raise toasts.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.util.ByteLengthFilter;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.TopicCharFilter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *         MQTT手动调试
 * </pre>
 */

public class DebugMqttActivity extends BaseActivity {
    public TextView topicView, payloadView, dateView, statusView, countView;
    public EditText topicInput, payloadInput;
    /**
     * Counts message events received while this instance is registered; it is never reset, so it
     * keeps growing across stop/start cycles of the same activity.
     */
    public int messageCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 指定Activity布局
        setContentView(R.layout.activity_debug_mqtt);
        // initTitleBarViews must run first: updateConnectionStatus below writes to statusView,
        // which is only assigned there.
        initTitleBarViews();
        bindClickListeners();
        // 更新连接状态
        updateConnectionStatus();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // The three publish buttons share one branch in onClick; their channel number comes from
        // each view's tag, not from its id.
        final int[] viewIds = {R.id.btn_publish0, R.id.btn_publish1, R.id.btn_publish2,
                R.id.tv_publish_get_device, R.id.tv_publish_get_scene, R.id.tv_publish_get_group, R.id.tv_publish_get_update, R.id.tv_copy};
        for (int id : viewIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle("手动调试");
        dateView = findViewById(R.id.tv_mqtt_message_date);
        payloadView = findViewById(R.id.tv_mqtt_message_payload);
        topicView = findViewById(R.id.tv_mqtt_message_topic);
        statusView = findViewById(R.id.tv_status);
        countView = findViewById(R.id.tv_mqtt_count);

        payloadInput = findViewById(R.id.et_payload);

        topicInput = findViewById(R.id.et_topic);
        // Topic text passes through both filters in array order on every edit; the payload field
        // gets no filter, so its content is only checked when it is parsed as JSON on publish.
        InputFilter[] filters = {new ByteLengthFilter(65535), new TopicCharFilter()};
        topicInput.setFilters(filters);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while visible, so messages that arrive while stopped are neither shown
        // nor counted.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public final void copyMessage() {
        // 将状态信息复制到剪切板
        final String s = dateView.getText().toString() + "\n" + topicView.getText().toString() + "\n" + payloadView.getText().toString();
        final ClipData clipData = ClipData.newPlainText("", s);
        final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(clipData);
        showShortToast("已复制到剪切板");
    }

    public final void publishMessage(int channel) {
        try {
            // The payload must parse as a JSON object; text such as an array or a plain string
            // throws JSONException and only a toast is shown, so nothing is published.
            final JSONObject payload = new JSONObject(payloadInput.getText().toString());
            final String topic = topicInput.getText().toString();
            // Channel 0 lets the service pick by the current place key; any other tag value is
            // passed through unchanged as the forced channel.
            if (channel == 0) {
                // 按当前地点自动选择通道发布
                MyMqttService.publishByPlace(LoginUtils.getCurrentPlaceKey(), topic, payload, 3000L);
            } else {
                // 强制使用此通道发布消息
                MyMqttService.publishOnChannel(topic, payload, 3000L, channel);
            }
        } catch (JSONException e) {
            showShortToast("只支持JSON数据");
        }
    }

    /**
     * 刷新连接状态
     */
    public final void updateConnectionStatus() {
        // Read once, from onCreate; the connection events below only toast and do not rerun this,
        // so the label shows the state as of creation.
        final int state = MyMqttService.getConnectionState();
        String stateInfo = "";
        if (state == 1) {
            stateInfo = "仅本地";
        } else if (state == 2) {
            stateInfo = "仅服务器";
        } else if (state == 3) {
            stateInfo = "本地和服务器";
        } else if (state == 0) {
            stateInfo = "未连接";
        }
        // A state outside 0 to 3 leaves stateInfo empty, so the label ends right after the colon.
        statusView.setText("MQTT连接状态：" + stateInfo);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int clickId = v.getId();
        if (clickId == R.id.btn_publish0 || clickId == R.id.btn_publish1 || clickId == R.id.btn_publish2) {
            // 发布按钮
            final int channel = Integer.valueOf(v.getTag().toString());
            publishMessage(channel);
        } else if (clickId == R.id.tv_publish_get_device) {
            // 获取设备信息
            requestDevices();
        } else if (clickId == R.id.tv_publish_get_update) {
            // 获取升级信息
            requestUpdates();
        } else if (clickId == R.id.tv_publish_get_scene) {
            // 获取调度列表
            requestScenes();
        } else if (clickId == R.id.tv_publish_get_group) {
            // 获取分组列表
            requestGroups();
        } else if (clickId == R.id.tv_copy) {
            copyMessage();
        }
    }

    /**
     * 获取设备组
     */
    public final void requestGroups() {
        DeviceUpdateApi.syncPlaceInfo();
    }

    /**
     * 获取调度列表
     */
    public final void requestScenes() {
        DeviceUpdateApi.queryAutomations();
    }

    /**
     * 获取设备列表
     */
    public final void requestDevices() {
        DeviceUpdateApi.queryDevicePageFrom(0);
    }

    /**
     * 获取升级信息
     */
    public final void requestUpdates() {
        DeviceUpdateApi.queryDeviceTypesAndRooms(0, 0, null, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionEvent(MqttConnectionEvent event) {
        // Picks the local-named notice for channel one and the cloud-named one otherwise, with
        // long toasts on connect and short ones on disconnect.
        if (event.isConnected()) {
            if (event.isChannelOne()) {
                showLongToast(R.string.mqtt_local_connected_notice);
            } else {
                showLongToast(R.string.mqtt_cloud_connected_notice);
            }
        } else {
            if (event.isChannelOne()) {
                showShortToast("通道已经断开局域网通道");
            } else {
                showShortToast("通道已经断开云服务器通道");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Reported for any sequence number, not only for messages published from this screen.
        showShortToast("发布超时：全局序号=" + event.getSeq());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Stamps the time of arrival on this device, not any time carried in the message; pattern
        // S prints milliseconds without padding, so 45 ms shows as ".45" after the seconds.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        dateView.setText(dateFormat.format(new Date(System.currentTimeMillis())));
        topicView.setText("Topic:" + event.getTopic());
        payloadView.setText("Payload:" + event.getPayload().toString());
        messageCount++;
        countView.setText("最近的消息数：" + messageCount);
    }
}
