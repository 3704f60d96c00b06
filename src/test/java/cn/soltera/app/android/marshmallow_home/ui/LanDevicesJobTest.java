package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.server.ShadowLanNsd;

/**
 * Set-up on the LAN. E1: a new IG1-02 gateway joins a place that has none, over its own AP and broker (UDP
 * discovery). E19: a HassBox found by DNS-SD is bound to the place, its remote SSH turned on and its Wi-Fi set.
 */
@Config(shadows = ShadowLanNsd.class)
public class LanDevicesJobTest extends JobTestBase {
    @Test
    public void newGatewayJoinsThePlaceThroughItsAccessPoint() throws Exception {
        stubs.gateway.removeDevice("IG1-0001"); // the place has no gateway
        AddDevicesActivity add = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_add_device, AddDevicesActivity.class);
        // The later add steps read the place settings, so the test waits for them before going on.
        assertTrue("place settings not loaded", waitFor(() -> add.placeSettings != null, 10000));
        add.moreButton.performClick();
        MgmtJobs.clickInDialog(R.id.cl_ig102);
        AddIG1Step1Activity step1 = AppHost.open(add, AddIG1Step1Activity.class);
        // Next stays disabled until the blink box is ticked.
        assertFalse("Next before the LED is seen blinking", step1.nextButton.isEnabled());
        step1.blinkCheckBox.performClick();
        step1.nextButton.performClick();

        AddIG1Step2Activity step2 = AppHost.open(step1, AddIG1Step2Activity.class);
        assertFalse("ticked before the phone joined the gateway's AP", step2.nextButton.isEnabled());
        AppHost.joinWifi(); // the gateway's AP, IoT_xxxx
        // Joining the AP is not enough: step 2 enables Next only once the local MQTT link is up.
        assertTrue("no local MQTT link", waitFor(() -> MyMqttService.isLocalConnected() && step2.nextButton.isEnabled(), 15000));
        // An empty local place means the gateway is not yet bound to any place.
        assertTrue("the new gateway serves a place", TextUtils.isEmpty(MyMqttService.getLocalPlace()));
        step2.nextButton.performClick();

        AddIG1Step3Activity step3 = AppHost.open(step2, AddIG1Step3Activity.class);
        assertTrue("no Wi-Fi scan", waitFor(() -> step3.ssidList != null && step3.placeSettings != null, 10000));
        step3.ssidView.performClick();
        // The waiting is done inside clickInDialog: up to 10 s for the Wi-Fi list to show the
        // SSID.
        MgmtJobs.clickInDialog("Home-WiFi");
        step3.passwordView.performClick();
        AppHost.enterText("secret123");
        step3.addButton.performClick();
        String success = step3.getString(R.string.add_devices_success);
        assertTrue("no success: " + MgmtJobs.dialogTexts(),
                waitFor(() -> AppHost.latestDialog(d -> AppHost.showsText(d, success)) != null, 15000));
        // IG1-0002 is the gateway just added. It must manage the place and carry the chosen Wi-Fi.
        JSONObject gateway = stubs.gateway.deviceBySn("IG1-0002");
        assertEquals(1, gateway.optInt("placeManager"));
        assertEquals("Home-WiFi", gateway.getJSONObject("wifi").getString("ssid"));
        // Step 3 finishes itself, and open then checks that Main was the activity it started.
        assertTrue("Main not reopened", waitFor(step3::isFinishing, 10000));
        AppHost.open(step3, MainActivity.class);
    }

    @Test
    public void hassBoxIsBoundAndSetUp() {
        HassBoxMgmtActivity boxes = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_hassbox, HassBoxMgmtActivity.class);
        // The box appears only after DNS-SD discovery through ShadowLanNsd, so the list is polled.
        assertTrue("box not found", waitFor(() -> rowWithText(boxes.recyclerView, stubs.hassBox.name) != null, 10000));
        rowWithText(boxes.recyclerView, stubs.hassBox.name).findViewById(R.id.btn_detail).performClick();

        HassBoxActivity box = AppHost.open(boxes, HassBoxActivity.class);
        TextView sshStatus = box.findViewById(R.id.tv_ssh_status);
        String disabled = box.getString(R.string.disabled), enabled = box.getString(R.string.enabled);
        assertTrue("no status", waitFor(() -> disabled.equals(sshStatus.getText().toString()), 10000));
        box.findViewById(R.id.tv_ssh_remote).performClick(); // refused while the box is not bound, and the user stays in
        assertTrue(waitFor(() -> "No permission".equals(AppHost.latestToast()), 5000));
        box.bindButton.performClick();
        String unbind = box.getString(R.string.hassbox_config_unbind);
        assertTrue("not bound", waitFor(() -> unbind.equals(box.bindButton.getText().toString()), 10000));
        // Binding stores the place's envKey at the box.
        assertEquals(stubs.place.envKey, stubs.hassBox.boundTo());
        box.findViewById(R.id.tv_ssh_remote).performClick();
        assertTrue("SSH not on", waitFor(() -> enabled.equals(sshStatus.getText().toString()), 10000));
        // The stub's SSH flag is checked as well as the status text.
        assertTrue(stubs.hassBox.sshEnabled());

        box.findViewById(R.id.tv_wifi_mgmt).performClick();
        HassBoxWiFiActivity wifi = AppHost.open(box, HassBoxWiFiActivity.class);
        wifi.wifiSsid.performClick();
        MgmtJobs.clickInDialog("Home-WiFi");
        wifi.wifiPassword.performClick();
        AppHost.enterText("secret123");
        wifi.findViewById(R.id.btn_submit).performClick();
        assertTrue("box not on the Wi-Fi", waitFor(() -> "Home-WiFi".equals(stubs.hassBox.wifi()), 10000));
        assertTrue(waitFor(() -> "Connected to Home-WiFi".equals(AppHost.latestToast()), 5000));
    }
}
