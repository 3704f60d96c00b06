package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

    private LoginActivity openLogin(boolean agree) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (agree) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
            if (!((CheckBox) login.findViewById(R.id.cb_agree)).isChecked()) {
                login.findViewById(R.id.cb_agree).performClick();
            }
        }
        return login;
    }

    private void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.et_user)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void logInOpensMainWhoseHomeTabShowsTheGatewaysRoomsAndDevices() {
        AppHost.serveMqttBinding();
        LoginActivity login = openLogin(true);
        submit(login, StandIns.USER, StandIns.PASSWORD);
        assertTrue("log-in did not finish", waitFor(login::isFinishing, 10000));
        assertEquals(stubs.place.envKey, LoginUtils.getCurrentPlaceKey());

        MainActivity main = AppHost.follow(login, MainActivity.class).get();
        assertTrue("the Home tab did not show the place's rooms",
                waitFor(() -> AppHost.showsText(main, "Living room"), 15000));
        // The Whole-home tab holds only the cards the user chose (none yet): the Switch's card is in its room's tab.
        HomeDriver.selectRoomTab(((HomeFragment) main.fragments.get(0)).roomTabs, "Bedroom");
        main.findViewById(R.id.btn_switch).performClick();
        assertTrue("the Home tab did not show the place's devices",
                waitFor(() -> AppHost.showsText(main, "Switch"), 2000));
    }
}
