package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/** C11: the presence sensor's card shows its occupancy and light level from the gateway (q5). */
@RunWith(RobolectricTestRunner.class)
public class HomeSensorTest {
    private StandIns stubs;

    @Before
    public void setUp() throws Exception {
        stubs = StandIns.start();
        AppHost.freshStart();
    }

    @After
    public void tearDown() {
        stubs.stop();
    }

    /** Main, synchronized, on the room's tab and the type's button, with the card shown. */
    private MainActivity openCard(String room, int typeButton, String card) {
        MainActivity main = HomeDriver.logInToMain();
        HomeFragment home = HomeDriver.syncedHome(main);
        HomeDriver.selectRoomTab(home.roomTabs, room);
        main.findViewById(typeButton).performClick();
        assertTrue(HomeDriver.texts(main), waitFor(() -> showsText(main, card), 2000));
        return main;
    }

    @Test
    public void sensorCardShowsOccupancyAndLux() {
        MainActivity main = openCard("Living room", R.id.btn_sensor, "Presence sensor");
        assertTrue(HomeDriver.texts(main), showsText(main, "Occupied | 320 lx"));
    }
}
