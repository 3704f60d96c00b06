package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.NetworkDiagnosisDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void serverDownShowsTheHintAndOpensTheNetworkDiagnosis() {
        MainActivity main = AppHost.logInToMain();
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
