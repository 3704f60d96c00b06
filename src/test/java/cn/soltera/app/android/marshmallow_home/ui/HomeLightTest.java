package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;
import cn.soltera.app.android.marshmallow_home.wiget.LightDialog;

import org.junit.Test;

/** C4: a light group's card opens LightDialog, whose power switch turns the group's lights on at the gateway (q20);
 * a typed level and a drag of the level bar set the lights' level; the card's toggle turns the group off. */
public class HomeLightTest extends JobTestBase {
    /**
     * The Bedroom group's lights start off, which the card shows as 0.00%.
     */
    @Test
    public void lightDialogTurnsTheRoomsLightGroupOn() {
        MainActivity main = AppHost.logInToMain();
        HomeFragment home = HomeDriver.syncedHome(main);
        HomeDriver.selectRoomTab(home.roomTabs, "Bedroom");
        main.findViewById(R.id.btn_light).performClick();
        assertTrue(waitFor(() -> showsText(main, "Ceiling"), 2000));
        assertTrue("the group's lights are off: " + HomeDriver.texts(main), showsText(main, "0.00%"));

        HomeDriver.tapText(main, "Ceiling");
        Dialog dialog = AppHost.latestDialog(Dialog.class);
        assertTrue(dialog.getClass().getName(), dialog instanceof LightDialog);
        Switch power = dialog.findViewById(R.id.sw_enable);
        assertFalse(power.isChecked());
        power.performClick();
        assertTrue("the gateway's light is still off",
                waitFor(() -> stubs.gateway.deviceBySn("LT-0002").optInt("on") == 1, 5000));
        // LT-0001, in another room, stays on: the switch reaches only the group's lights.
        assertEquals("the other room's light is untouched", 1, stubs.gateway.deviceBySn("LT-0001").optInt("on"));

        dialog.findViewById(R.id.tv_level).performClick();
        AppHost.enterText("35");
        assertTrue("typed 35 % is not the gateway's level",
                waitFor(() -> stubs.gateway.deviceBySn("LT-0002").optDouble("level") == 0.35, 5000));
        HomeDriver.drag(dialog.findViewById(R.id.sb_level), 0.8);
        String shown = ((TextView) dialog.findViewById(R.id.tv_level)).getText().toString();
        // The padding and pixel rounding can leave a drag to 0.8 just below 80, so a shown 79.9…
        // passes too.
        assertTrue(shown, shown.startsWith("80") || shown.startsWith("79.9"));
        assertTrue("the gateway's level is not the one shown " + shown, waitFor(() ->
                LightLevelUtils.formatPercent(stubs.gateway.deviceBySn("LT-0002").optDouble("level")).equals(shown), 5000));

        dialog.dismiss();
        // The card shows the level only after the dialog is dismissed, hence the longer wait.
        assertTrue("the card shows the group's level", waitFor(() -> showsText(main, shown), 8000));
        AppHost.rowWithText(main.findViewById(R.id.recycler_view), "Ceiling").findViewById(R.id.tv_enable).performClick();
        assertTrue("the card's toggle did not turn the group off",
                waitFor(() -> stubs.gateway.deviceBySn("LT-0002").optInt("on") == 0, 5000));
    }
}
