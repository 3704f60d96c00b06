package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.Test;

/** E3: Mgmt → Add devices → Zigbee opens joining on the gateway; a device that joins is counted, then listed. */
public class AddDevicesJobTest extends JobTestBase {
    @Test
    public void zigbeeDeviceJoinsThePlace() throws Exception {
        stubs.gateway.startPairing(new JSONObject().put("sn", "LT-0101").put("name", "Hall light").put("devType", 1)
                .put("commType", 0));
        AddDevicesActivity add = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_add_device, AddDevicesActivity.class);
        assertTrue("gateways not loaded", waitFor(() -> !add.devices.isEmpty(), 10000));
        add.findViewById(R.id.cl_zigbee).performClick();

        AddDevicesAutoActivity auto = AppHost.open(add, AddDevicesAutoActivity.class);
        RecyclerView found = auto.findViewById(R.id.recycler_view);
        String light = auto.getString(R.string.app_type_light);
        assertTrue("joined device not counted", waitFor(() -> rowWithText(found, light) != null
                && rowWithText(found, "x1") != null, 15000));
        assertEquals("IG1-0001", stubs.gateway.deviceBySn("LT-0101").optString("gw"));

        auto.findViewById(R.id.btn_done).performClick();
        DeviceMgmtActivity mgmt = AppHost.open(auto, DeviceMgmtActivity.class);
        RecyclerView list = mgmt.findViewById(R.id.recycler_view);
        assertTrue("joined device not listed", waitFor(() -> rowWithText(list, "Hall light") != null, 15000));
    }
}
