package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.UpdateConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;

/** A12: Me -> App update asks the firmware host, shows the new version, downloads it and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class AccountUpdateJobTest {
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
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        if (!((CheckBox) login.findViewById(R.id.cb_agree)).isChecked()) login.findViewById(R.id.cb_agree).performClick();
        ((EditText) login.findViewById(R.id.et_user)).setText(StandIns.USER);
        ((EditText) login.findViewById(R.id.et_password)).setText(StandIns.PASSWORD);
        login.findViewById(R.id.btn_submit).performClick();
        assertTrue("log-in did not finish", waitFor(login::isFinishing, 10000));
        MainActivity main = AppHost.followScreen(login, MainActivity.class).get();
        main.findViewById(R.id.navigation_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        stubs.cloud.latestAppVersion = "9.9.9";
        ((PersonalFragment) main.fragments.get(3)).rootView.findViewById(R.id.tv_app_update).performClick();
        assertTrue("no update offered", waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("9.9.9", ((TextView) offer.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("New version 9.9.9", ((TextView) offer.findViewById(R.id.message)).getText().toString());

        offer.findViewById(R.id.positive).performClick();
        Intent[] install = new Intent[1];
        assertTrue("the APK was not handed to the installer", waitFor(() -> {
            Intent i;
            while (install[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(i.getAction()) || Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())) install[0] = i;
            }
            return install[0] != null;
        }, 10000));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        java.io.File apk = new java.io.File(main.getCacheDir(), "marshmallow_home.apk");
        assertEquals(stubs.cloud.apk.length, apk.length());
    }
}
