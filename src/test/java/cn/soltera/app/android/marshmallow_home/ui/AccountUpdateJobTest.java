package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.UpdateConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        MainActivity main = AppHost.showTab(AppHost.logInToMain(), R.id.navigation_me);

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
