package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.server.CloudServer;
import stubs.server.Gateway;
import stubs.server.MqttBroker;
import stubs.server.StandIns;

/** Job B2: switching the current place moves the MQTT subscription and the requests to the new place's gateway. */
public class PlaceSwitchTest extends JobTestBase {
    private CloudServer.Place office;
    private Gateway officeGateway;

    @Before
    public void setUpTheOtherParties() throws Exception {
        office = stubs.cloud.addPlace(stubs.user, "Office");
        // The office gateway joins the same broker as the first place's gateway, under the
        // office's MQTT id, so requests sent to the new place after the switch get an answer.
        officeGateway = new Gateway(stubs.broker.getUrl(), office.mqttId, MqttBroker.GATEWAY_USER, MqttBroker.GATEWAY_KEY);
    }

    @After
    public void stopTheOtherParties() {
        // Only the gateway made in this class is stopped here.
        officeGateway.stop();
    }

    @Test
    public void placeSwitchedOnPlaceMgmtIsWhatHomeThenAsksFor() {
        LoginActivity login = AppHost.openLogin();
        AppHost.logIn(login, StandIns.USER, StandIns.PASSWORD);
        assertTrue(waitFor(login::isFinishing, 40000));
        assertEquals(stubs.place.envKey, LoginUtils.getCurrentPlaceKey());
        ActivityController<MainActivity> mainCtl = AppHost.openController(login, MainActivity.class);
        MainActivity main = mainCtl.get();
        assertTrue("MQTT did not come up", waitFor(() -> AppHost.showsText(main, "Living room"), 60000));

        main.findViewById(R.id.tv_place).performClick();
        // Home is paused and stopped before the place list opens, the way Android treats a covered
        // activity. Its restart at the end then shows what it loads on coming back.
        mainCtl.pause().stop();
        PlaceMgmtActivity places = AppHost.open(main, PlaceMgmtActivity.class);
        assertTrue(waitFor(() -> AppHost.rowWithText(places.recyclerView, "Office") != null, 40000));
        AppHost.rowWithText(places.recyclerView, "Office").findViewById(R.id.tv_current).performClick();
        // Confirming the dialog is what makes Office the current place. Tapping the row's
        // tv_current alone is not enough.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();

        assertEquals(office.envKey, LoginUtils.getCurrentPlaceKey());
        // The subscription must follow the new place's topic, "s/<mqttId>/#". The failure message
        // lists the topics actually held.
        assertTrue(Arrays.toString(MyMqttService.serverTopics), Arrays.asList(MyMqttService.serverTopics).contains("s/" + office.mqttId + "/#"));
        assertTrue("the cloud channel did not come back", waitFor(() -> MyMqttService.getServerStatus() == 2, 40000));

        // only the new place's gateway answers now
        stubs.gateway.stop();
        // Leaving the place list must finish it; otherwise Home would not be the activity brought
        // back.
        places.findViewById(R.id.tv_title_bar_back).performClick();
        assertTrue(places.isFinishing());
        mainCtl.restart().start();
        // Checked between start and resume, before Home has asked anything: the old place's rooms
        // must already be gone, and the new place's name shown.
        assertFalse("the old place's rooms are still shown", AppHost.showsText(main, "Living room"));
        assertTrue(AppHost.showsText(main, "Office"));
        mainCtl.resume();
        // The old gateway is stopped, so "Living room" can only come back from the office gateway,
        // after the resume.
        assertTrue("Home did not ask the new place", waitFor(() -> AppHost.showsText(main, "Living room"), 40000));
    }
}
