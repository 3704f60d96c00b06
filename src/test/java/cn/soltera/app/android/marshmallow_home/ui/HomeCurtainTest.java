package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainDialog;

import org.json.JSONObject;
import org.junit.Test;

/** C5: a curtain group's card opens CurtainDialog, whose Open, Stop and Close buttons reach the group's curtains at the
 * gateway (q21), and no other. */
public class HomeCurtainTest extends JobTestBase {
    @Test
    public void curtainDialogOpensStopsAndClosesTheGroupsCurtains() throws Exception {
        // A second curtain, fully open and in another room, shows that the dialog's commands reach
        // only its own group.
        stubs.gateway.addDevice(new JSONObject().put("sn", "CT-0002").put("name", "Bedroom curtain").put("devType", 3)
                .put("room", 2).put("subgroup", 1).put("travel", 1.0).put("openWay", 2));
        MainActivity main = AppHost.logInToMain();
        HomeFragment home = HomeDriver.syncedHome(main);
        HomeDriver.selectRoomTab(home.roomTabs, "Living room");
        main.findViewById(R.id.btn_curtain).performClick();
        assertTrue(waitFor(() -> showsText(main, "Window"), 2000));

        HomeDriver.tapText(main, "Window");
        Dialog dialog = AppHost.latestDialog(Dialog.class);
        assertTrue(dialog.getClass().getName(), dialog instanceof CurtainDialog);
        dialog.findViewById(R.id.btn_curtain_open).performClick();
        assertTrue("the gateway's curtain did not open",
                waitFor(() -> stubs.gateway.deviceBySn("CT-0001").optDouble("travel") == 1.0, 5000));
        assertTrue(HomeDriver.texts(dialog.getWindow().getDecorView()), AppHost.viewWithText(dialog.getWindow().getDecorView(), "100%") != null);

        // Stop may leave the travel unchanged, so it is seen only as a rise in the count of
        // changes from this snapshot.
        int stops = stubs.gateway.changesOf("CT-0001");
        dialog.findViewById(R.id.btn_curtain_stop).performClick();
        assertTrue("Stop did not reach the group's curtain", waitFor(() -> stubs.gateway.changesOf("CT-0001") > stops, 5000));
        dialog.findViewById(R.id.btn_curtain_close).performClick();
        assertTrue("the group's curtain did not close",
                waitFor(() -> stubs.gateway.deviceBySn("CT-0001").optDouble("travel") == 0.0, 5000));
        // No command of the Living room group may change the Bedroom curtain.
        assertEquals("another room's curtain was reached", 0, stubs.gateway.changesOf("CT-0002"));
        HomeDriver.selectRoomTab(home.roomTabs, "Bedroom");
        // The Bedroom curtain was added at travel 1.0 and never touched, so its card still shows
        // 100%.
        assertTrue("the Bedroom curtain's travel: " + HomeDriver.texts(main), showsText(main, "100%"));
    }
}
