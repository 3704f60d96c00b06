package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void sensorCardShowsOccupancyAndLux() {
        MainActivity main = HomeDriver.openCard("Living room", R.id.btn_sensor, "Presence sensor");
        assertTrue(HomeDriver.texts(main), showsText(main, "Occupied | 320 lx"));
    }
}
