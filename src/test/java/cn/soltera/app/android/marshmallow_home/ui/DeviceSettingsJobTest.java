package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.enterText;
import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.clickInDialog;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.inDialog;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** E13: Mgmt → Devices → a device opens its settings, loaded from the gateway (q7); what is saved the gateway holds. */
public class DeviceSettingsJobTest extends JobTestBase {
    /** Logs in, opens Mgmt → Devices and taps the device of that name; returns the settings screen it opens. */
    private static <T extends Activity> T openSettings(String device, Class<T> screen) {
        DeviceMgmtActivity mgmt = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_device, DeviceMgmtActivity.class);
        RecyclerView list = mgmt.findViewById(R.id.recycler_view);
        assertTrue(device + " not listed", waitFor(() -> rowWithText(list, device) != null, 15000));
        rowWithText(list, device).performClick();
        return AppHost.open(mgmt, screen);
    }

    /** E13i: a serial gateway gets an ext config (an id out of range is refused) and another baud rate. */
    @Test
    public void serialGatewayKeepsAnExtConfigAndItsBaudRate() throws Exception {
        stubs.gateway.addDevice(new JSONObject().put("sn", "SG-0001").put("name", "Serial gateway").put("devType", 6)
                .put("model", "ISerial-1").put("room", 1)
                .put("serial", new JSONObject().put("B", 9600).put("D", 8).put("P", 0).put("S", 1).put("F", 0).put("DA", 1)));
        ISerialSettings1Activity serial = openSettings("Serial gateway", ISerialSettings1Activity.class);
        assertTrue("settings not loaded", waitFor(() -> AppHost.loaded(serial), 10000));
        serial.findViewById(R.id.tv_scene).performClick(); // a scene's command frame, copied
        clickInDialog("All off");
        clickInDialog(R.id.btn_dialog_positive);
        assertEquals(text(R.string.ISerial_Settings1_copy_success), AppHost.latestToast());

        serial.findViewById(R.id.tv_custom).performClick();
        ISerialSettings2Activity custom = AppHost.open(serial, ISerialSettings2Activity.class);
        custom.addButton.performClick();
        clickInDialog(R.id.tv_id);
        enterText("0");
        assertEquals(text(R.string.ISerial_Settings2_id_invalid), AppHost.latestToast());
        enterText("7");
        clickInDialog(R.id.tv_name);
        enterText("Lights on");
        clickInDialog(R.id.tv_wireless_label);
        enterText("0102");
        clickInDialog(R.id.tv_ok);
        assertTrue("ext config not listed", waitFor(() -> rowWithText(custom.recyclerView, "Lights on") != null, 10000));
        JSONArray held = stubs.gateway.extConfigsOf("SG-0001");
        assertEquals(1, held.length());
        assertEquals(7, held.getJSONObject(0).getInt("id"));
        assertEquals("Lights on", held.getJSONObject(0).getString("n"));
        rowWithText(custom.recyclerView, "Lights on").findViewById(R.id.btn_modify).performClick(); // a rename cancelled is not kept
        Dialog cancelled = ShadowDialog.getLatestDialog();
        clickInDialog(R.id.tv_name);
        enterText("Lights off");
        cancelled.onBackPressed();
        rowWithText(custom.recyclerView, "Lights on").findViewById(R.id.btn_modify).performClick();
        assertEquals("Lights on", ((TextView) inDialog(R.id.tv_name)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        custom.moreButton.performClick(); // ⋮ → Copy all commands
        RecyclerView menu = (RecyclerView) shadowOf(custom.getApplication()).getLatestPopupWindow().getContentView();
        AppHost.layOut(menu);
        menu.getChildAt(0).performClick();
        assertEquals(text(R.string.ISerial_Settings2_copy_success), AppHost.latestToast());

        serial.findViewById(R.id.tv_config).performClick();
        ISerialSettings3Activity port = AppHost.open(serial, ISerialSettings3Activity.class);
        port.findViewById(R.id.tv_rate).performClick();
        clickInDialog("19200");
        port.findViewById(R.id.btn_submit).performClick();
        assertTrue("not saved", waitFor(() -> text(R.string.save_success).equals(AppHost.latestToast()), 10000));
        assertEquals(19200, stubs.gateway.deviceBySn("SG-0001").getJSONObject("serial").getInt("B"));
    }

    /** E13g: a curtain bus gateway adds a curtain at a bus address (q83, q73) and keeps it in its slots (q6). */
    @Test
    public void curtainBusGatewayAddsACurtainAtABusAddress() throws Exception {
        stubs.gateway.addDevice(new JSONObject().put("sn", "CB-0001").put("name", "Curtain bus").put("devType", 18)
                .put("model", "ICSGw1").put("room", 1).put("a80", 1));
        ICSGw1SettingsActivity bus = openSettings("Curtain bus", ICSGw1SettingsActivity.class);
        assertTrue("settings not loaded", waitFor(() -> AppHost.loaded(bus), 10000));
        bus.findViewById(R.id.tv_mgmt).performClick();
        ICSGw1Settings2Activity slots = AppHost.open(bus, ICSGw1Settings2Activity.class);
        RecyclerView list = slots.findViewById(R.id.recycler_view);
        assertTrue("slots not shown", waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 10000));
        AppHost.layOut(slots.getWindow().getDecorView());
        list.getChildAt(0).performClick();

        EditText addr = (EditText) inDialog(R.id.et_addr);
        addr.setText("");
        InputConnection keyboard = addr.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("G", 1); // the address is hex: a non-hex letter is not taken
        assertEquals("", addr.getText().toString());
        keyboard.commitText("12", 1);
        clickInDialog(R.id.cb_confirm);
        clickInDialog(R.id.tv_ok);
        assertTrue("address not taken", waitFor(() -> inDialog(R.id.tv_open_way) != null, 10000));
        clickInDialog(R.id.tv_ok);
        assertEquals(text(R.string.ICSGw1_settings2_step_2_name_null), AppHost.latestToast());
        clickInDialog(R.id.tv_name);
        enterText("Study curtain");
        clickInDialog(R.id.tv_room);
        clickInDialog("Bedroom");
        clickInDialog(R.id.tv_subgroup);
        clickInDialog("Window");
        clickInDialog(R.id.tv_open_way);
        clickInDialog(text(R.string.curtain_open_left));
        clickInDialog(R.id.tv_ok);

        assertTrue("curtain not in its slot", waitFor(() -> rowWithText(list, "Study curtain") != null, 15000));
        JSONObject curtain = stubs.gateway.deviceBySn("CB-0001-1");
        assertEquals(2, curtain.getInt("room"));
        assertEquals(0x12, curtain.getInt("addr"));
        assertEquals("CB-0001-1", stubs.gateway.deviceBySn("CB-0001").getJSONObject("a99").getJSONObject("vd1").getString("sn"));
    }

    /** An AC gateway binds a free indoor unit (q73 with its outdoor unit and address) and shows it in its row. */
    @Test
    public void acGatewayBindsAnIndoorUnit() throws Exception {
        stubs.gateway.addDevice(new JSONObject().put("sn", "AG-0001").put("name", "AC gateway").put("devType", 10)
                .put("model", "IACG-1").put("room", 1).put("VAC", new JSONArray()
                        .put(new JSONObject().put("a70", 1).put("a71", 1)).put(new JSONObject().put("a70", 1).put("a71", 2))));
        IACGSettingsActivity gateway = openSettings("AC gateway", IACGSettingsActivity.class);
        gateway.findViewById(R.id.tv_settings).performClick();
        IACGSettings2Activity units = AppHost.open(gateway, IACGSettings2Activity.class);
        RecyclerView list = units.findViewById(R.id.recycler_view);
        assertTrue("units not shown", waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000));
        AppHost.layOut(list);
        list.getChildAt(1).findViewById(R.id.btn_add).performClick();
        clickInDialog(R.id.tv_name);
        enterText("Study AC");
        clickInDialog(R.id.tv_room);
        clickInDialog("Bedroom");
        clickInDialog(R.id.tv_ok);

        assertTrue("unit not bound", waitFor(() -> rowWithText(list, "Study AC") != null, 15000));
        JSONObject unit = stubs.gateway.deviceBySn("AG-0001").getJSONArray("VAC").getJSONObject(1);
        JSONObject ac = stubs.gateway.deviceBySn(unit.getString("sn"));
        assertEquals(2, ac.getInt("room"));
        assertEquals(11, ac.getInt("devType"));
    }

    /** E13b: settings that fail to load (the gateway no longer holds the panel) load on Retry once it holds it again. */
    @Test
    public void ik3PanelSettingsLoadOnRetry() throws Exception {
        DeviceMgmtActivity mgmt = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_device, DeviceMgmtActivity.class);
        RecyclerView list = mgmt.findViewById(R.id.recycler_view);
        assertTrue("Switch not listed", waitFor(() -> rowWithText(list, "Switch") != null, 15000));
        JSONObject held = new JSONObject(stubs.gateway.deviceBySn("SW-0001").toString());
        stubs.gateway.removeDevice("SW-0001");
        rowWithText(list, "Switch").performClick();
        AddIK3Step3Activity panel = AppHost.open(mgmt, AddIK3Step3Activity.class);
        assertTrue(MgmtJobs.dialogTexts(), waitFor(() -> MgmtJobs.dialogTexts().contains(text(R.string.retry)), 15000));
        stubs.gateway.addDevice(held);
        clickInDialog(text(R.string.retry));
        assertTrue("the panel's settings did not load: " + MgmtJobs.dialogTexts(),
                waitFor(() -> "Bedroom".contentEquals(panel.roomView.getText()), 15000));
    }

    /** E13b: the IK3 panel's keys and relays load; its second key is set to run a scene, auto-sleep to 5 min,
     * the infrared ratio to 50 %, and saved. */
    @Test
    public void ik3PanelSettingsLoadAndSave() {
        AddIK3Step3Activity panel = openSettings("Switch", AddIK3Step3Activity.class);
        assertTrue("the panel's settings did not load: " + MgmtJobs.dialogTexts(),
                waitFor(() -> "Bedroom".contentEquals(panel.roomView.getText()), 15000));
        assertEquals("Ceiling", panel.buttonLabels[0].getText().toString());
        assertEquals("Lamp", ((TextView) panel.findViewById(R.id.tv_relay1_name)).getText().toString());

        panel.buttons[1].performClick();
        clickInDialog(R.id.tv_type);
        clickInDialog(text(R.string.key_type_scene));
        clickInDialog(R.id.tv_scene);
        clickInDialog("All off");
        clickInDialog(R.id.tv_ok);
        assertEquals("All off", panel.buttonLabels[1].getText().toString());
        panel.autoSleepView.performClick();
        enterText("5");
        panel.irView.performClick();
        enterText(""); // an empty ratio is refused with the range message
        assertEquals(text(R.string.add_IK3_step3_ir_err), AppHost.latestToast());
        enterText("50");
        assertEquals("the infrared ratio shows as typed", text(R.string.add_IK3_step3_ir_format, "50"), panel.irView.getText().toString());

        panel.submitButton.performClick();
        assertTrue("no save success", waitFor(() -> text(R.string.save_success).equals(AppHost.latestToast()), 15000));
        JSONObject held = stubs.gateway.deviceBySn("SW-0001");
        assertEquals(5, held.optInt("autosleep"));
        JSONObject keys = held.optJSONObject("buttons");
        assertEquals(4, keys.optJSONArray("types").optInt(1));
        assertEquals(1, keys.optJSONArray("specs").optInt(1));
        assertEquals(7, keys.optJSONArray("types").optInt(0));
        assertEquals("Lamp", held.optJSONArray("relaysNames").optString(0));
    }
}
