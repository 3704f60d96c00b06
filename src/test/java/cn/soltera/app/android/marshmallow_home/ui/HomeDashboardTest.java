package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;

/** C1: the Home tab's dashboard, synchronized with the gateway: rooms, type buttons, cards, sync toast, tips. */
public class HomeDashboardTest extends JobTestBase {
    @Test
    public void homeShowsTheGatewaysRoomsAndFiltersCardsByRoomAndType() {
        MainActivity main = AppHost.logInToMain();
        HomeFragment home = HomeDriver.syncedHome(main);
        assertTrue(showsText(main, "Bedroom"));
        // The toast comes once the sync with the gateway is done.
        assertTrue(waitFor(() -> "Data synchronized".equals(AppHost.latestToast()), 5000));
        assertTrue("no cards chosen yet", showsText(main, "Tap + to add cards"));
        // The network button shows only when the server is out of reach, so it is hidden here.
        assertEquals(View.GONE, main.findViewById(R.id.btn_network).getVisibility());

        HomeDriver.selectRoomTab(home.roomTabs, "Living room");
        // the types the Living room holds: light and curtain groups, music, AC, breaker, sensor; no switch, no thermostat
        for (int id : new int[]{R.id.btn_light, R.id.btn_curtain, R.id.btn_music, R.id.btn_ac, R.id.btn_gacia, R.id.btn_sensor}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, main.findViewById(R.id.btn_switch).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_tc).getVisibility());

        // A type button filters the cards: with the AC button only the AC card shows and the light
        // group's card is gone.
        main.findViewById(R.id.btn_ac).performClick();
        assertTrue(waitFor(() -> showsText(main, "Air conditioner"), 2000));
        assertFalse(showsText(main, "Ceiling"));
        // Switching to lights swaps the cards the other way round.
        main.findViewById(R.id.btn_light).performClick();
        assertTrue("the light group's card", waitFor(() -> showsText(main, "Ceiling"), 2000));
        assertFalse(showsText(main, "Air conditioner"));
    }
}
