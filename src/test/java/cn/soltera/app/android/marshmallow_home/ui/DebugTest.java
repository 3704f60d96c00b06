package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;

/** Job F4: developer options behind three taps on the avatar: connection state and manual MQTT requests. */
public class DebugTest extends JobTestBase {
    @Test
    public void debugOptionsShowTheConnectionAndPublishRequestsToTheGateway() {
        MainActivity main = AppHost.logInToMain();
        // The home is synced before the Me tab is opened. The connection checks below compare
        // against the stub place and user.
        HomeDriver.syncedHome(main);
        AppHost.showTab(main, R.id.navigation_me);
        // The developer options open only after three taps on the avatar.
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.iv_head).performClick();
        }
        DebugActivity debug = AppHost.open(main, DebugActivity.class);

        debug.findViewById(R.id.tv_connection).performClick();
        DebugConnectionActivity connection = AppHost.open(debug, DebugConnectionActivity.class);
        // The cloud MQTT state is set asynchronously, so it is polled for up to 5 s rather than
        // read once.
        assertTrue(waitFor(() -> "已连接".contentEquals(connection.cloudMqttView.getText()), 5000));
        assertEquals(stubs.place.envKey, connection.placeKeyView.getText().toString());
        assertEquals(String.valueOf(stubs.place.mqttId), connection.placeAddrView.getText().toString());
        assertEquals(stubs.user.userKey, connection.userKeyView.getText().toString());

        debug.findViewById(R.id.tv_mqtt).performClick();
        DebugMqttActivity mqtt = AppHost.open(debug, DebugMqttActivity.class);
        assertTrue(mqtt.statusView.getText().toString().endsWith("服务器"));
        mqtt.findViewById(R.id.tv_publish_get_device).performClick();
        // The q5 request is answered over MQTT by the stub gateway. Its payload names LT-0001 and
        // may take up to 40 s to arrive.
        assertTrue("no answer shown", waitFor(() -> mqtt.payloadView.getText().toString().contains("LT-0001"), 40000));
        assertTrue(mqtt.topicView.getText().toString().contains("/p/" + stubs.place.mqttId + "/center/q5"));

        // A payload that is not JSON is refused with a toast instead of being published.
        mqtt.payloadInput.setText("not json");
        mqtt.findViewById(R.id.btn_publish2).performClick();
        assertEquals("只支持JSON数据", AppHost.latestToast());
    }
}
