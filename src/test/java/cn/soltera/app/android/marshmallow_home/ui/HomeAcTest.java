package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.AcDialog;

import org.junit.Test;

/** C7: the AC's card opens AcDialog: its power switch turns the AC on and + raises the set-point at the gateway (q74). */
public class HomeAcTest extends JobTestBase {
    @Test
    public void acDialogTurnsTheAcOnAndRaisesTheSetPoint() {
        MainActivity main = HomeDriver.openCard("Living room", R.id.btn_ac, "Air conditioner");
        HomeDriver.tapCard(main, "Air conditioner");
        Dialog dialog = AppHost.latestDialog(AcDialog.class);
        Switch power = dialog.findViewById(R.id.sw_enable);
        // The stub's AC starts off, so the switch's first click must turn it on.
        assertFalse(power.isChecked());
        power.performClick();
        assertTrue("the gateway's AC is still off",
                waitFor(() -> stubs.gateway.deviceBySn("AC-0001").optInt("a64") == 1, 5000));
        dialog.findViewById(R.id.btn_inc).performClick();
        // One press of + must bring a65 to exactly 27; the stub's starting set-point fixes that
        // number.
        assertTrue("the set-point did not go up",
                waitFor(() -> stubs.gateway.deviceBySn("AC-0001").optInt("a65") == 27, 5000));
    }
}
