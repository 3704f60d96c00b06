package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.GaciaDialog;
import cn.soltera.app.android.marshmallow_home.wiget.EnerySavingsGaciaDialog;

import org.junit.Test;

/** C10: the breaker's card opens GaciaDialog: turning it off asks first, then the gateway turns it off (q74);
 * its energy dialog shows the energy the cloud counted for it. */
public class HomeBreakerTest extends JobTestBase {
    @Test
    public void gaciaDialogTurnsTheBreakerOffAfterConfirmingAndShowsItsEnergy() {
        MainActivity main = HomeDriver.openCard("Living room", R.id.btn_gacia, "Breaker");
        HomeDriver.tapCard(main, "Breaker");
        Dialog dialog = AppHost.latestDialog(GaciaDialog.class);
        Switch power = dialog.findViewById(R.id.sw_enable);
        // The stub's breaker starts on, so this click asks to turn it off.
        assertTrue(power.isChecked());
        power.performClick();
        // Turning off only opens a confirmation; nothing is sent yet.
        Dialog confirm = AppHost.latestDialog(d -> AppHost.showsText(d, "Turn it off?"));
        // Before confirming, the gateway's breaker must still be on.
        assertEquals(1, stubs.gateway.deviceBySn("BK-0001").optInt("a41"));
        confirm.findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue("the gateway's breaker is still on",
                waitFor(() -> stubs.gateway.deviceBySn("BK-0001").optInt("a41") == 0, 5000));

        dialog.findViewById(R.id.btn_energy_savings).performClick();
        Dialog energy = AppHost.latestDialog(EnerySavingsGaciaDialog.class);
        TextView total = energy.findViewById(R.id.tv_total_actual);
        // The length check comes first: the text is empty until the energy arrives, and parsing it
        // empty would throw instead of waiting.
        assertTrue("no energy total", waitFor(() -> total.getText().length() > 0
                && Double.parseDouble(total.getText().toString()) > 0, 8000));
    }
}
