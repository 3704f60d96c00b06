package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** E9: Mgmt → Devices lists the gateway's devices; a device's menu renames and deletes it. */
public class DevicesJobTest extends JobTestBase {
    /** Long-clicks the device's row and picks the menu entry. */
    private void menu(RecyclerView list, String device, int entry) {
        // The device menu opens as a dialog on a long click. Its entries are rows found by their
        // localized text.
        rowWithText(list, device).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        rowWithText(menu.findViewById(R.id.recycler_view), menu.getContext().getString(entry)).performClick();
    }

    @Test
    public void devicesAreListedRenamedAndDeleted() {
        DeviceMgmtActivity screen = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_device, DeviceMgmtActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertTrue("devices not listed", waitFor(() -> rowWithText(list, "Bedside light") != null, 15000));

        menu(list, "Bedside light", R.string.rename);
        AppHost.enterText("Reading light");
        assertTrue("renamed device not listed", waitFor(() -> rowWithText(list, "Reading light") != null
                && rowWithText(list, "Bedside light") == null, 10000));

        menu(list, "Reading light", R.string.del);
        // Deleting asks for confirmation, and the positive button gives it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        // Curtain must still be listed, which shows the list was reloaded rather than emptied.
        assertTrue("deleted device still listed", waitFor(() -> rowWithText(list, "Reading light") == null
                && rowWithText(list, "Curtain") != null, 10000));
    }
}
