package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/** C5: a curtain group's card opens CurtainDialog, whose Open button opens the group's curtains at the gateway (q21). */
@RunWith(RobolectricTestRunner.class)
public class HomeCurtainTest {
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
    public void curtainDialogOpensTheRoomsCurtains() {
        MainActivity main = AppHost.logInToMain();
        HomeFragment home = HomeDriver.syncedHome(main);
        HomeDriver.selectRoomTab(home.roomTabs, "Living room");
        main.findViewById(R.id.btn_curtain).performClick();
        assertTrue(waitFor(() -> showsText(main, "Window"), 2000));

        HomeDriver.tapText(main, "Window");
        Dialog dialog = HomeDriver.latestDialog();
        assertTrue(dialog.getClass().getName(), dialog instanceof CurtainDialog);
        dialog.findViewById(R.id.btn_curtain_open).performClick();
        assertTrue("the gateway's curtain did not open",
                waitFor(() -> stubs.gateway.deviceBySn("CT-0001").optDouble("travel") == 1.0, 5000));
        assertTrue(HomeDriver.texts(dialog.getWindow().getDecorView()), HomeDriver.findText(dialog.getWindow().getDecorView(), "100%") != null);
    }
}
