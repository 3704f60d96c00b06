package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/** E13a: DeviceMgmt → a light → ILightSettings: move it to another room; the gateway then holds the room. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsLightJobTest {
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
    public void moveALightToAnotherRoom() {
        ILightSettingsActivity screen = MgmtJobs.openDeviceSettings("Bedside light", ILightSettingsActivity.class);
        TextView room = screen.findViewById(R.id.tv_room);
        assertTrue("the light's config did not load", await(() -> "Bedroom".equals(room.getText().toString()), 15000));

        room.performClick();
        MgmtJobs.clickInDialog("Living room");
        assertEquals("Living room", room.getText().toString());
        screen.findViewById(R.id.btn_submit).performClick();
        assertTrue("the gateway did not take the room",
                await(() -> stubs.gateway.deviceBySn("LT-0002").optInt("room") == 1, 15000));
    }
}
