package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.latestDialog;
import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ProgressDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import org.junit.Test;

/** E10: Mgmt → Devices → Batch: chosen devices are moved to a room, then pinged. */
public class BatchJobTest extends JobTestBase {
    /** Clicks the action, ticks the devices in the device choice and confirms. */
    private static void choose(BatchSettingsActivity batch, int action, String... devices) {
        // The first name being shown means the list is loaded. Each tap below then ticks one
        // device.
        batch.findViewById(action).performClick();
        Dialog choice = latestDialog(DeviceChoiceDialog.class);
        RecyclerView list = choice.findViewById(R.id.recycler_view);
        assertTrue("devices not offered", waitFor(() -> rowWithText(list, devices[0]) != null, 10000));
        // Every name must be in the list: rowWithText gives null for an absent one, and the tap
        // fails.
        for (String d : devices) rowWithText(list, d).performClick();
        choice.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void chosenDevicesAreMovedToARoomAndPinged() {
        DeviceMgmtActivity mgmt = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_device, DeviceMgmtActivity.class);
        assertTrue("devices not listed", waitFor(() -> rowWithText(mgmt.findViewById(R.id.recycler_view), "Bedside light") != null, 15000));
        mgmt.findViewById(R.id.btn_title_bar_action).performClick();
        BatchSettingsActivity batch = AppHost.open(mgmt, BatchSettingsActivity.class);

        // room: both living-room devices go to the bedroom, one q6 each
        choose(batch, R.id.btn_room, "Ceiling light", "Curtain");
        Dialog rooms = latestDialog(RoomDialog.class);
        rowWithText(rooms.findViewById(R.id.recycler_view), "Bedroom").performClick();
        // Picking the room starts the move at once, in a progress dialog that counts successes.
        Dialog progress = latestDialog(ProgressDialog.class);
        // "2" means both chosen devices were moved.
        assertTrue("progress not told", waitFor(() -> ((TextView) progress.findViewById(R.id.tv_success)).getText().toString().equals("2"), 10000));
        // Bedroom is room 2 on the stub gateway.
        assertEquals(2, stubs.gateway.deviceBySn("LT-0001").optInt("room"));
        assertEquals(2, stubs.gateway.deviceBySn("CT-0001").optInt("room"));
        // The progress dialog is dismissed before the ping, which opens dialogs of its own.
        progress.dismiss();

        // ping: five q88 per device, answered with the hops and delay the gateway gives
        choose(batch, R.id.btn_ping, "Ceiling light", "Curtain");
        BatchPingActivity ping = AppHost.open(batch, BatchPingActivity.class);
        ping.findViewById(R.id.btn_title_bar_action).performClick();
        MgmtJobs.clickInDialog(R.id.tv_ok); // PingConfigDialog holds a plain dialog
        // The mesh line must read the plural for 2 devices, formatted the way the resources format
        // it.
        String twoDevices = ping.getResources().getQuantityString(R.plurals.format_counter_devices, 2, 2);
        assertTrue("no statistics", waitFor(() -> ping.findViewById(R.id.btn_statistics).isShown()
                && ((TextView) ping.findViewById(R.id.tv_mesh_1)).getText().toString().equals(twoDevices), 20000));
        // The stub gateway's delay of 40 must appear, formatted by ping_result.
        assertTrue("round trip not shown", showsText(ping, ping.getString(R.string.ping_result, 40L)));
        // 100% means every ping was sent: five per device, ten in all.
        assertEquals("all sent", "100%", ((TextView) ping.findViewById(R.id.tv_progress)).getText().toString());
    }
}
