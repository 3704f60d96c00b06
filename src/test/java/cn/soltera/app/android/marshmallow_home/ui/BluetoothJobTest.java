package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.enterText;
import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.clickInDialog;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.dialogTexts;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.inDialog;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BleGateway;
import stubs.server.MqttBroker;

/**
 * E2, E13f, E20, E18 (gateway): the app finds the IG1-03 gateway over Bluetooth LE and sets it up, changes or
 * repairs its network, or makes it take the place of the old gateway from a cloud backup.
 */
public class BluetoothJobTest extends JobTestBase {
    /**
     * A BLE gateway stub, started before each test and stopped after it.
     */
    private BleGateway ble;

    @Before
    public void setUpTheOtherParties() throws Exception {
        // the phone: Bluetooth LE on, and the user has granted what the app asks for
        Application app = RuntimeEnvironment.getApplication();
        // These are granted ahead, so no permission request stops the flows.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The gateway offers two networks, HomeWiFi and Office; the tests choose between them.
        ble = new BleGateway("IG1-0001", "24:0A:C4:00:00:01", "HomeWiFi", "Office").start();
    }

    @After
    public void stopTheOtherParties() {
        ble.stop();
    }

    /** Whether the scan dialog says the gateway is connected (its Next is on). */
    private static boolean connected() {
        // Next can exist before it is enabled, so both are checked.
        return inDialog(R.id.btn_next) != null && inDialog(R.id.btn_next).isEnabled();
    }

    /** Once the scan dialog says the gateway is connected, taps its Next. */
    private static void nextWhenConnected() {
        assertTrue("gateway not connected: " + dialogTexts(), waitFor(BluetoothJobTest::connected, 10000));
        clickInDialog(R.id.btn_next);
    }

    /** Taps "Go on" of the dialog that asks to connect the gateway first, once its delay is over. */
    private static void goOnToScan() {
        // Go on stays disabled for a delay, so the test waits until it is enabled.
        assertTrue("no go-on", waitFor(() -> inDialog(R.id.btn_dialog_positive) != null
                && inDialog(R.id.btn_dialog_positive).isEnabled(), 10000));
        clickInDialog(R.id.btn_dialog_positive);
    }

    /** Waits until a showing dialog shows the text of {@code resId}. */
    private static void assertShown(int resId) {
        assertTrue("not shown: " + text(resId) + "; showing: " + dialogTexts(),
                waitFor(() -> AppHost.latestDialog(d -> showsText(d, text(resId))) != null, 10000));
    }

    /** Taps the message's text {@code part} (a link) where it is drawn. */
    private static void tapText(TextView view, String part) {
        // The view is laid out first, or getLayout would have no layout to give.
        AppHost.layOut(view.getRootView());
        // This is the middle of part: for part "abcd" starting at 10, the offset is 12. If part is
        // absent, indexOf gives -1 and the tap misses the link.
        int offset = view.getText().toString().indexOf(part) + part.length() / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // Coordinates are in the view's own frame: the padding plus the layout position, with y at
        // the middle of the line.
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same point, which the link's clickable span
        // takes as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void ig103GatewayIsSetUpOverBluetooth() throws Exception {
        AddDevicesActivity add = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_add_device, AddDevicesActivity.class);
        assertTrue("gateways not loaded", waitFor(() -> !add.devices.isEmpty(), 10000));
        add.findViewById(R.id.cl_ig103).performClick();
        AddIG103Step1Activity step1 = AppHost.open(add, AddIG103Step1Activity.class);
        step1.findViewById(R.id.cb_blink).performClick();
        step1.findViewById(R.id.btn_next).performClick();
        AddIG103Step2Activity step2 = AppHost.open(step1, AddIG103Step2Activity.class);

        step2.findViewById(R.id.tv_ssid).performClick(); // not connected yet: scans, and shows the Wi-Fi choice
        // The gateway must connect within 10 s and then stay connected for the next 15 s: the
        // inner wait must not find it dropped.
        assertTrue("gateway not connected, or not kept past the scan's 15 s",
                waitFor(BluetoothJobTest::connected, 10000) && !waitFor(() -> !connected(), 15000));
        clickInDialog(R.id.btn_refresh);
        clickInDialog("HomeWiFi");
        nextWhenConnected();
        step2.findViewById(R.id.tv_password).performClick();
        enterText("secret123");
        step2.findViewById(R.id.btn_add).performClick();

        assertShown(R.string.add_IG1_03_step2_success);
        JSONObject place = ble.config.getJSONObject("place"), cloud = ble.config.getJSONObject("mqttCloud");
        // The gateway must have received the place, the cloud broker and the Wi-Fi in its config.
        assertEquals(stubs.place.envKey, place.getString("id"));
        assertEquals(stubs.user.userKey, place.getString("admin"));
        // addr is the place's mqttId as text.
        assertEquals("" + stubs.place.mqttId, cloud.getString("addr"));
        assertEquals("mqtts://broker.example:8883", cloud.getString("url"));
        assertEquals(MqttBroker.GATEWAY_USER, cloud.getString("username"));
        assertEquals(MqttBroker.GATEWAY_KEY, cloud.getString("password"));
        assertEquals("HomeWiFi", ble.config.getJSONObject("wifi").getString("ssid"));
        assertEquals("secret123", ble.config.getJSONObject("wifi").getString("pwd"));

        clickInDialog(R.id.btn_dialog_positive);
        // Confirming the success dialog starts Main.
        assertEquals(MainActivity.class.getName(), shadowOf(step2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ig103GatewayChangesItsWifiOverBluetooth() throws Exception {
        DeviceMgmtActivity mgmt = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_device, DeviceMgmtActivity.class);
        RecyclerView list = mgmt.findViewById(R.id.recycler_view);
        assertTrue("devices not listed", waitFor(() -> rowWithText(list, "Gateway") != null, 15000));
        MgmtJobs.clickRow(rowWithText(list, "Gateway"));
        IG103Activity gateway = AppHost.open(mgmt, IG103Activity.class);

        gateway.findViewById(R.id.tv_network).performClick();
        goOnToScan();
        nextWhenConnected();
        // Network mode 1 is Wi-Fi, then OK, then the network Office.
        clickInDialog(text(R.string.IG103_network_mode_1));
        clickInDialog(R.id.btn_ok);
        clickInDialog("Office");
        enterText("secret123");

        assertShown(R.string.IG103_network_success);
        assertEquals("IG1-0001", ble.network.getString("sn"));
        // 1 is the Wi-Fi mode chosen above.
        assertEquals(1, ble.network.getInt("network"));
        assertEquals("Office", ble.network.getJSONObject("wifi").getString("ssid"));
    }

    @Test
    public void gatewayNetworkIsRepairedOverBluetooth() throws Exception {
        MainActivity main = AppHost.logInToMain();
        stubs.gateway.stop(); // the gateway has lost its network: the place does not answer
        DeviceMgmtActivity mgmt = AppHost.openFromMgmt(main, R.id.tv_device, DeviceMgmtActivity.class);
        String link = text(R.string.device_mgmt_network_changed_2);
        assertTrue("no error dialog", waitFor(() -> inDialog(R.id.tv_dialog_message) != null
                && ((TextView) inDialog(R.id.tv_dialog_message)).getText().toString().contains(link), 15000));
        // The link is a span inside the message, so it is tapped where it is drawn rather than
        // through performClick.
        tapText((TextView) inDialog(R.id.tv_dialog_message), link);
        NetworkRepairActivity repair = AppHost.open(mgmt, NetworkRepairActivity.class);
        repair.findViewById(R.id.tv_IG1_03).performClick();
        NetworkRepairBluetoothActivity bluetooth = AppHost.open(repair, NetworkRepairBluetoothActivity.class);

        bluetooth.findViewById(R.id.tv_network).performClick();
        goOnToScan();
        nextWhenConnected();
        clickInDialog(text(R.string.IG103_network_mode_1)); // Wi-Fi, the mode shown as chosen: a tap clears it,
        clickInDialog(text(R.string.IG103_network_mode_1)); // the next chooses it
        clickInDialog("HomeWiFi");
        enterText("secret123");

        assertShown(R.string.network_repair_bluetooth_success_message);
        assertEquals(1, ble.network.getInt("network"));
        assertEquals("HomeWiFi", ble.network.getJSONObject("wifi").getString("ssid"));
        assertEquals("secret123", ble.network.getJSONObject("wifi").getString("pwd"));
    }

    @Test
    public void newGatewayTakesThePlaceFromABackup() throws Exception {
        MainActivity main = AppHost.logInToMain();
        // The backup is made before the old gateway stops. Its comment is how the test picks it
        // below.
        stubs.cloud.addBackup(stubs.place, new JSONObject().put("comment", "Before the move").put("type", 2), new byte[16]);
        stubs.gateway.stop(); // the old gateway is gone
        BackupActivity backup = AppHost.openFromMgmt(main, R.id.tv_recovery, BackupActivity.class);
        backup.findViewById(R.id.tv_restore).performClick();
        RestoreActivity restore = AppHost.open(backup, RestoreActivity.class);

        restore.addButton.performClick();
        // This aim reaches the gateway as 11, as the check below shows.
        clickInDialog(text(R.string.restore_aim_11_desc));
        assertTrue("gateway not found", waitFor(() -> inDialog(R.id.list_view) != null
                && ((ListView) inDialog(R.id.list_view)).getCount() > 0, 10000));
        ListView found = (ListView) inDialog(R.id.list_view);
        // A row reads the BLE name, two spaces, then the address.
        assertEquals(BleGateway.NAME + "  24:0A:C4:00:00:01", found.getItemAtPosition(0));
        // This is clicked with row 0's own view, as a tap on it would be.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertTrue("gateway not connected", waitFor(() -> inDialog(R.id.btn_done).isEnabled(), 10000));
        clickInDialog(R.id.btn_done);

        // The remote network is chosen, then the Wi-Fi and its password, then the backup by its
        // comment.
        clickInDialog(R.id.tv_remote);
        clickInDialog(R.id.tv_ssid);
        clickInDialog("HomeWiFi");
        clickInDialog(R.id.tv_password);
        enterText("secret123");
        clickInDialog(R.id.btn_next);
        clickInDialog("Before the move");
        clickInDialog(R.id.btn_submit);

        // The result text for code 0 is what this restore shows.
        assertShown(R.string.restore_gw_err_0);
        assertEquals(11, ble.restore.getJSONObject("recovery").getInt("aim"));
        // The chosen backup must be passed on as a positive value.
        assertTrue(ble.restore.getJSONObject("recovery").getLong("backup") > 0);
        assertEquals(stubs.place.envKey, ble.restore.getJSONObject("place").getString("id"));
        assertEquals("HomeWiFi", ble.restore.getJSONObject("wifi").getString("ssid"));
    }
}
