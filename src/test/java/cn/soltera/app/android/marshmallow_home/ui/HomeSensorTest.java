package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;

/** C11: the presence sensor's card shows its occupancy and light level from the gateway (q5). */
public class HomeSensorTest extends JobTestBase {
    @Test
    public void sensorCardShowsOccupancyAndLux() {
        MainActivity main = HomeDriver.openCard("Living room", R.id.btn_sensor, "Presence sensor");
        // Occupancy and light level share one line, joined by " | ". On failure the message lists
        // the texts on screen.
        assertTrue(HomeDriver.texts(main), showsText(main, "Somebody there | 320 lx"));
    }
}
