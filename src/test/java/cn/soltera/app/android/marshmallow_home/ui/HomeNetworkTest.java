package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.NetworkDiagnosisDialog;

import org.junit.Test;

/** C13: with the server out of reach the Home tab says so and offers the network diagnosis, which opens
 * NetworkDiagnosisDialog: it pings the router and the cloud broker's host (this machine; a rating, or a time-out where
 * no ping runs) and finds the gateway and both MQTT links down. */
public class HomeNetworkTest extends JobTestBase {
    @Test
    public void serverDownShowsTheHintAndOpensTheNetworkDiagnosis() {
        MainActivity main = AppHost.logInToMain();
        HomeDriver.syncedHome(main);
        View network = main.findViewById(R.id.btn_network);
        // While the server is reached, the diagnosis button stays hidden.
        assertEquals(View.GONE, network.getVisibility());

        // Stopping the broker is what puts the server out of reach.
        stubs.broker.stop();
        assertTrue(HomeDriver.texts(main), waitFor(() -> showsText(main, "Not connected to the server")
                && network.getVisibility() == View.VISIBLE, 10000));
        network.performClick();
        Dialog dialog = AppHost.latestDialog(NetworkDiagnosisDialog.class);
        View root = dialog.getWindow().getDecorView();
        TextView cloud = dialog.findViewById(R.id.tv_mqtt_cloud);
        // The diagnosis is finished only when the cloud result is filled in, "Detecting…" is gone
        // and the button is enabled again.
        assertTrue(HomeDriver.texts(root), waitFor(() -> cloud.length() > 0 && !showsText(dialog, "Detecting…")
                && dialog.findViewById(R.id.btn_diagnosis).isEnabled(), 20000));
        for (int id : new int[]{R.id.tv_ping_gw, R.id.tv_mqtt_gw, R.id.tv_mqtt_cloud}) {
            // With the broker down, the gateway's ping and both MQTT links must report
            // Disconnected.
            assertEquals(HomeDriver.texts(root), "Disconnected", ((TextView) dialog.findViewById(id)).getText().toString());
        }
        // both pings reach this machine, so they get the same rating
        String router = ((TextView) dialog.findViewById(R.id.tv_ping_router)).getText().toString();
        String cloudPing = ((TextView) dialog.findViewById(R.id.tv_ping_cloud)).getText().toString();
        // Group 1 captures the rating word that follows the time.
        String rated = "\\d+ ms, (Excellent|Good|Medium|Poor|Timed out)";
        assertTrue(router, router.matches(rated));
        assertTrue(cloudPing, cloudPing.matches(rated));
        // replaceAll with "$1" turns a whole result into its rating, e.g. "12 ms, Good" into
        // "Good".
        assertEquals(router.replaceAll(rated, "$1"), cloudPing.replaceAll(rated, "$1"));
    }
}
