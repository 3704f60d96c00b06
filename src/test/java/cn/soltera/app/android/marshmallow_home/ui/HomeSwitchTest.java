package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.SwitchDialog;

import org.junit.Test;

/** C6: a switch panel's card toggle turns all its relays on, then off; the card opens SwitchDialog, whose relay switch
 * turns the relay on at the gateway (q68). */
public class HomeSwitchTest extends JobTestBase {
    @Test
    public void switchCardAndDialogSetTheRelays() {
        MainActivity main = HomeDriver.openCard("Bedroom", R.id.btn_switch, "Switch");
        for (int on : new int[]{1, 0}) {
            AppHost.rowWithText(main.findViewById(R.id.recycler_view), "Switch").findViewById(R.id.tv_enable).performClick();
            assertTrue("the card's toggle did not set both relays to " + on, waitFor(() ->
                    stubs.gateway.deviceBySn("SW-0001").optJSONArray("relays").toString().equals("[" + on + "," + on + "]"), 5000));
        }
        HomeDriver.tapCard(main, "Switch");
        Dialog dialog = AppHost.latestDialog(SwitchDialog.class);
        assertEquals("the relays are shown", View.VISIBLE, dialog.findViewById(R.id.ll_relay).getVisibility());
        Switch relay1 = dialog.findViewById(R.id.sw_relay1_enable);
        assertFalse(relay1.isChecked());
        relay1.performClick();
        assertTrue("the gateway's relay is still off",
                waitFor(() -> stubs.gateway.deviceBySn("SW-0001").optJSONArray("relays").optInt(0) == 1, 5000));
        assertEquals(0, stubs.gateway.deviceBySn("SW-0001").optJSONArray("relays").optInt(1));
    }
}
