package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import org.junit.Test;

import stubs.server.StandIns;

public class LoginToHomeTest extends JobTestBase {
    @Test
    public void logInOpensMainWhoseHomeTabShowsTheGatewaysRooms() {
        LoginActivity login = AppHost.openLogin();
        AppHost.logIn(login, StandIns.USER, StandIns.PASSWORD);
        // Log-in finishing LoginActivity is the sign it has started its next screen, which open
        // then checks is Main.
        assertTrue("log-in did not finish", waitFor(login::isFinishing, 20000));
        // Log-in makes the stub's place current before Main opens.
        assertEquals(stubs.place.envKey, LoginUtils.getCurrentPlaceKey());

        MainActivity main = AppHost.open(login, MainActivity.class);
        // "Living room" is a room from the gateway, so seeing it means the Home tab has synced.
        assertTrue("the Home tab did not show the place's rooms",
                waitFor(() -> AppHost.showsText(main, "Living room"), 20000));
    }
}
