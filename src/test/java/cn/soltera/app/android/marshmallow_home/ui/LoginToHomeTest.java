package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoginToHomeTest {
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
    public void logInOpensMainWhoseHomeTabShowsTheGatewaysRooms() {
        LoginActivity login = AppHost.openLogin();
        AppHost.logIn(login, StandIns.USER, StandIns.PASSWORD);
        assertTrue("log-in did not finish", waitFor(login::isFinishing, 20000));
        assertEquals(stubs.place.envKey, LoginUtils.getCurrentPlaceKey());

        MainActivity main = AppHost.open(login, MainActivity.class);
        assertTrue("the Home tab did not show the place's rooms",
                waitFor(() -> AppHost.showsText(main, "Living room"), 20000));
    }
}
