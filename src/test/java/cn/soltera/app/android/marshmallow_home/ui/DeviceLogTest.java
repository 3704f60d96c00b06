package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;

/** Job F3: the device event log, from the Me tab, paged from the gateway (q86) and worded by the record template. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLogTest {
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
    public void deviceLogShowsTheGatewaysEventsLoadsMoreAndFiltersByTime() {
        AppHost.serveMqttBinding();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        if (!((CheckBox) login.findViewById(R.id.cb_agree)).isChecked()) {
            login.findViewById(R.id.cb_agree).performClick();
        }
        ((EditText) login.findViewById(R.id.et_user)).setText(StandIns.USER);
        ((EditText) login.findViewById(R.id.et_password)).setText(StandIns.PASSWORD);
        login.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(login::isFinishing, 40000));
        MainActivity main = AppHost.follow(login, MainActivity.class).get();
        assertTrue("MQTT did not come up", waitFor(() -> AppHost.showsText(main, "Living room"), 60000));

        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_me);
        waitFor(() -> false, 200);
        main.findViewById(R.id.tv_log).performClick();
        DeviceLogActivity log = AppHost.open(main, DeviceLogActivity.class);

        // 6 devices x 3 events on the gateway; pages of 15, newest first, worded by the template
        assertTrue("no log page", waitFor(() -> log.logList.size() == 15, 40000));
        assertEquals("Music was changed by the app", log.logList.get(0).formatMessage(log.responseData));
        log.loadMoreHelper.loadMoreToLoading(); // the list scrolled to its end
        assertTrue("no second page", waitFor(() -> log.logList.size() == 18, 40000));
        assertEquals(log.getString(R.string.data_end), AppHost.latestToast());

        // filter: the last 10.5 hours hold 8 of the events
        log.filterButton.performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        long now = System.currentTimeMillis();
        DeviceLogActivity.setDateTime(filter.findViewById(R.id.tv_time_start), now - 37_800_000L, 0, 0, 0, 0, 0, 0);
        DeviceLogActivity.setDateTime(filter.findViewById(R.id.tv_time_end), now + 60_000L, 0, 0, 0, 0, 0, 0);
        filter.findViewById(R.id.tv_ok).performClick();
        assertTrue("filter not applied", waitFor(() -> log.logList.size() == 8 && log.paging.isLastPage(), 40000));
        assertEquals("Music was changed by the app", log.logList.get(0).formatMessage(log.responseData));
    }
}
