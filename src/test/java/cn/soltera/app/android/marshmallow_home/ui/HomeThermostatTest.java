package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.TcDialog;

import org.junit.Test;

/** C8: the thermostat's card opens TcDialog, whose power switch turns it on at the gateway (q74); opened again, it shows it on. */
public class HomeThermostatTest extends JobTestBase {
    @Test
    public void tcDialogTurnsTheThermostatOn() {
        MainActivity main = HomeDriver.openCard("Bedroom", R.id.btn_tc, "Thermostat");
        HomeDriver.tapCard(main, "Thermostat");
        Dialog dialog = AppHost.latestDialog(TcDialog.class);
        Switch power = dialog.findViewById(R.id.sw_enable);
        // The thermostat starts off at the gateway, so its power switch starts unchecked.
        assertFalse(power.isChecked());
        power.performClick();
        assertTrue("the gateway's thermostat is still off",
                waitFor(() -> stubs.gateway.deviceBySn("TC-0001").optInt("a64") == 1, 5000));
        dialog.dismiss();
        HomeDriver.tapCard(main, "Thermostat"); // the dialog starts from the device it cached
        Dialog again = AppHost.latestDialog(TcDialog.class);
        // The dialog must be a new instance and still checked, so the on state came from the
        // cached device and not the dismissed view.
        assertTrue(again != dialog && ((Switch) again.findViewById(R.id.sw_enable)).isChecked());
    }
}
