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
import cn.soltera.app.android.marshmallow_home.wiget.NetworkDiagnosisDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;

import stubs.server.StandIns;

/** C13: with the server out of reach the Home tab says so and offers the network diagnosis, which opens
 * NetworkDiagnosisDialog. Its checks ping real hosts (the router, the cloud broker), so the test stops at the dialog. */
@RunWith(RobolectricTestRunner.class)
public class HomeNetworkTest {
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
    public void serverDownShowsTheHintAndOpensTheNetworkDiagnosis() {
        MainActivity main = HomeDriver.logInToMain();
        HomeDriver.syncedHome(main);
        View network = main.findViewById(R.id.btn_network);
        assertEquals(View.GONE, network.getVisibility());

        stubs.broker.stop();
        assertTrue(HomeDriver.texts(main), waitFor(() -> showsText(main, "Not connected to the server")
                && network.getVisibility() == View.VISIBLE, 10000));
        network.performClick();
        Dialog dialog = HomeDriver.latestDialog(NetworkDiagnosisDialog.class);
        assertTrue(dialog.findViewById(R.id.tv_mqtt_cloud) != null && dialog.findViewById(R.id.btn_diagnosis) != null);
    }
}
