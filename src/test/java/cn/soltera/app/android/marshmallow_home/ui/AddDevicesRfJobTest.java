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

/** E4: Mgmt → Add devices → RF opens joining on the place's RF gateway; an RF device that joins is counted, then listed. */
public class AddDevicesRfJobTest extends JobTestBase {
    @Test
    public void rfDeviceJoinsThroughTheRfGateway() throws Exception {
        stubs.gateway.addDevice(new JSONObject().put("sn", "RG-0001").put("name", "RF gateway").put("devType", 12).put("room", 1));
        stubs.gateway.startPairing(new JSONObject().put("sn", "RH-0001").put("name", "Remote").put("devType", 13)
                .put("commType", 4));
        AddDevicesActivity add = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_add_device, AddDevicesActivity.class);
        assertTrue("gateways not loaded", waitFor(() -> add.devices.size() == 2, 10000));
        add.findViewById(R.id.cl_rf).performClick();

        AddDevicesRfActivity rf = AppHost.open(add, AddDevicesRfActivity.class);
        RecyclerView found = rf.findViewById(R.id.recycler_view);
        String handset = rf.getString(R.string.app_type_rf_handset);
        assertTrue("joined device not counted", waitFor(() -> rowWithText(found, handset) != null
                && rowWithText(found, "x1") != null, 15000));
        assertEquals("RG-0001", stubs.gateway.deviceBySn("RH-0001").optString("gw"));

        rf.findViewById(R.id.btn_done).performClick();
        DeviceMgmtActivity mgmt = AppHost.open(rf, DeviceMgmtActivity.class);
        RecyclerView list = mgmt.findViewById(R.id.recycler_view);
        assertTrue("joined device not listed", waitFor(() -> rowWithText(list, "Remote") != null, 15000));
    }
}
