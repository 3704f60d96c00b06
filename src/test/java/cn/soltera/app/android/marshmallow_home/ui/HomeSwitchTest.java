package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.SwitchDialog;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.MqttBroker;

/** C6: a switch panel's card toggle turns all its relays on, then off; the card opens SwitchDialog, whose relay switch
 * turns the relay on at the gateway (q68), and whose key, pressed and let go, sends the press and the release (q19). */
public class HomeSwitchTest extends JobTestBase {
    @Test
    public void switchCardAndDialogSetTheRelaysAndPressAKey() throws Exception {
        MainActivity main = HomeDriver.openCard("Bedroom", R.id.btn_switch, "Switch");
        // The toggle runs on and then off, so the dialog below opens with both relays off.
        for (int on : new int[]{1, 0}) {
            AppHost.rowWithText(main.findViewById(R.id.recycler_view), "Switch").findViewById(R.id.tv_enable).performClick();
            // Both relays must match the toggle, so the expected array is "[1,1]" and then
            // "[0,0]".
            assertTrue("the card's toggle did not set both relays to " + on, waitFor(() ->
                    stubs.gateway.deviceBySn("SW-0001").optJSONArray("relays").toString().equals("[" + on + "," + on + "]"), 5000));
        }
        HomeDriver.tapCard(main, "Switch");
        Dialog dialog = AppHost.latestDialog(SwitchDialog.class);
        assertEquals("the relays are shown", View.VISIBLE, dialog.findViewById(R.id.ll_relay).getVisibility());
        Switch relay1 = dialog.findViewById(R.id.sw_relay1_enable);
        assertFalse(relay1.isChecked());
        relay1.performClick();
        assertTrue("the gateway's relay is still off",
                waitFor(() -> stubs.gateway.deviceBySn("SW-0001").optJSONArray("relays").optInt(0) == 1, 5000));
        // The dialog's first switch sets only relay 1, so relay 2 stays 0.
        assertEquals(0, stubs.gateway.deviceBySn("SW-0001").optJSONArray("relays").optInt(1));

        // a finger on the first key and off it again, through the dialog's window as a touch screen delivers it
        List<Integer> actions = new CopyOnWriteArrayList<>();
        // A second client, logged in as the gateway, sees what the app publishes for the key.
        MqttClient spy = new MqttClient(stubs.broker.getUrl(), "key-spy", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(MqttBroker.GATEWAY_USER);
        options.setPassword(MqttBroker.GATEWAY_KEY.toCharArray());
        spy.connect(options);
        // The subscription comes before the touch, so neither message can go out unseen.
        spy.subscribe("P/" + stubs.place.mqttId + "/center/q19",
                (topic, message) -> actions.add(new JSONObject(new String(message.getPayload())).getJSONObject("data").getInt("action")));
        View root = dialog.getWindow().getDecorView(), key = dialog.findViewById(R.id.btn1);
        // The window is laid out first, so the key has a position and size to aim at.
        AppHost.layOut(root);
        int[] at = new int[2];
        key.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one down time and land on the key's centre, in window coordinates.
            MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + key.getWidth() / 2f, at[1] + key.getHeight() / 2f, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        // The press must arrive as 1 and the release as 0, in that order. The list is
        // copy-on-write because the MQTT callback thread adds to it while this thread reads it.
        assertTrue("press and release went out as " + actions, waitFor(() -> actions.equals(List.of(1, 0)), 5000));
        spy.disconnect();
    }
}
