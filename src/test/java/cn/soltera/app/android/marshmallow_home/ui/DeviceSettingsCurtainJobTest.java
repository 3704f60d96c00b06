package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.await;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.text;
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

/** E13c: DeviceMgmt → a curtain → IEC1Settings: open it, change its opening way and save; the gateway then holds it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsCurtainJobTest {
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
    public void openTheCurtainAndChangeItsOpeningWay() {
        IEC1SettingsActivity screen = MgmtJobs.openDeviceSettings("Curtain", IEC1SettingsActivity.class);
        TextView room = screen.findViewById(R.id.tv_room);
        boolean loaded = await(() -> "Living room".equals(room.getText().toString()), 15000);
        assertTrue("the curtain's config did not load: " + room.getText() + " " + MgmtJobs.dialogTexts(), loaded);

        screen.findViewById(R.id.btn_open).performClick();
        assertTrue(await(() -> text(R.string.ctrl_success).equals(AppHost.latestToast()), 10000));
        assertEquals(1.0, stubs.gateway.deviceBySn("CT-0001").optDouble("travel"), 0.0);

        screen.findViewById(R.id.tv_open_way).performClick();
        MgmtJobs.clickInDialog(text(R.string.curtain_open_right));
        screen.findViewById(R.id.btn_submit).performClick();
        assertTrue(await(() -> text(R.string.save_success).equals(AppHost.latestToast()), 10000));
        assertEquals(1, stubs.gateway.deviceBySn("CT-0001").optInt("openWay"));
    }
}
