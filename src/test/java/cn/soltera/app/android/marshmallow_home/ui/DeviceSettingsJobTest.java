package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/** E13: Mgmt → Devices → tap a device: its settings screen loads what the gateway holds and saves the changes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsJobTest {
    private StandIns stubs;

    @Before
    public void setUp() throws Exception {
        stubs = StandIns.start();
        AppHost.freshStart();
    }

    @After
    public void tearDown() {
        AppHost.endApp();
        stubs.stop();
    }

    /** E13b: the IK3 panel's keys and relays load; its second key is set to run a scene, auto-sleep to 5 min, and saved. */
    @Test
    public void ik3PanelSettingsLoadAndSave() {
        DeviceMgmtActivity devices = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_device, DeviceMgmtActivity.class);
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        assertTrue("devices not listed", waitFor(() -> rowWithText(list, "Switch") != null, 15000));
        rowWithText(list, "Switch").performClick();
        AddIK3Step3Activity panel = AppHost.open(devices, AddIK3Step3Activity.class);
        assertTrue("the panel's settings did not load: " + MgmtJobs.dialogTexts(),
                waitFor(() -> "Bedroom".contentEquals(panel.roomView.getText()), 15000));
        assertEquals("Ceiling", panel.buttonLabels[0].getText().toString());
        assertEquals("Lamp", ((TextView) panel.findViewById(R.id.tv_relay1_name)).getText().toString());

        panel.buttons[1].performClick();
        MgmtJobs.clickInDialog(R.id.tv_type);
        MgmtJobs.clickInDialog(text(R.string.key_type_scene));
        MgmtJobs.clickInDialog(R.id.tv_scene);
        MgmtJobs.clickInDialog("All off");
        MgmtJobs.clickInDialog(R.id.tv_ok);
        assertEquals("All off", panel.buttonLabels[1].getText().toString());
        panel.autoSleepView.performClick();
        MgmtJobs.enterInDialog("5");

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
