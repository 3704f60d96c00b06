package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.Test;

/**
 * E3, E4: Mgmt → Add devices → Zigbee or RF opens joining on the gateway that serves it (the place's gateway, its RF
 * gateway); a device that joins is counted, then listed.
 */
public class AddDevicesJobTest extends JobTestBase {
    @Test
    public void zigbeeDeviceJoinsThePlace() throws Exception {
        stubs.gateway.startPairing(new JSONObject().put("sn", "LT-0101").put("name", "Hall light").put("devType", 1)
                .put("commType", 0));
        joins(1, R.id.cl_zigbee, AddDevicesAutoActivity.class, R.string.app_type_light, "LT-0101", "IG1-0001", "Hall light");
    }

    @Test
    public void rfDeviceJoinsThroughTheRfGateway() throws Exception {
        // The RF gateway is added before pairing starts. That is why this join waits for 2
        // gateways, while Zigbee waits for 1.
        stubs.gateway.addDevice(new JSONObject().put("sn", "RG-0001").put("name", "RF gateway").put("devType", 12).put("room", 1));
        stubs.gateway.startPairing(new JSONObject().put("sn", "RH-0001").put("name", "Remote").put("devType", 13)
                .put("commType", 4));
        joins(2, R.id.cl_rf, AddDevicesRfActivity.class, R.string.app_type_rf_handset, "RH-0001", "RG-0001", "Remote");
    }

    /** Opens joining through the entry once the gateways are loaded: the device joins the gateway, and Done lists it. */
    private void joins(int gateways, int entry, Class<? extends Activity> screen, int type, String sn, String gateway,
            String name) {
        AddDevicesActivity add = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_add_device, AddDevicesActivity.class);
        // The test waits for exactly the expected count, so the entry is tapped with every gateway
        // known.
        assertTrue("gateways not loaded", waitFor(() -> add.devices.size() == gateways, 10000));
        add.findViewById(entry).performClick();

        Activity joining = AppHost.open(add, screen);
        RecyclerView found = joining.findViewById(R.id.recycler_view);
        String kind = joining.getString(type);
        // The found list counts by type: a row with the type's name and an "x1" row mean one
        // device joined.
        assertTrue("joined device not counted", waitFor(() -> rowWithText(found, kind) != null
                && rowWithText(found, "x1") != null, 15000));
        // The stub records under "gw" the gateway the device joined: IG1-0001 for Zigbee, RG-0001
        // for RF.
        assertEquals(gateway, stubs.gateway.deviceBySn(sn).optString("gw"));

        joining.findViewById(R.id.btn_done).performClick();
        DeviceMgmtActivity mgmt = AppHost.open(joining, DeviceMgmtActivity.class);
        RecyclerView list = mgmt.findViewById(R.id.recycler_view);
        // Done goes to device management, which must list the new device by its name.
        assertTrue("joined device not listed", waitFor(() -> rowWithText(list, name) != null, 15000));
    }
}
