package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.AppUpdateChecker;
import cn.soltera.app.android.marshmallow_home.wiget.UpdateConfirmDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** A12: Me -> App update asks the firmware host, shows the new version, downloads it and hands it to the installer. */
public class AccountUpdateJobTest extends JobTestBase {
    /** Taps Me -> App update; the update dialog it shows. */
    private static Dialog checkForUpdate(MainActivity main) {
        ((PersonalFragment) main.fragments.get(3)).rootView.findViewById(R.id.tv_app_update).performClick();
        // The dialog appears only after the cloud answers, so the test waits for it. The latest
        // UpdateConfirmDialog is returned.
        assertTrue("no update dialog", waitFor(() -> AppHost.latestDialog(UpdateConfirmDialog.class) != null, 10000));
        return AppHost.latestDialog(UpdateConfirmDialog.class);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        MainActivity main = AppHost.showTab(AppHost.logInToMain(), R.id.navigation_me);

        // the cloud's newest is the app's own 3.39.2: nothing is offered
        ((PersonalFragment) main.fragments.get(3)).rootView.findViewById(R.id.tv_app_update).performClick();
        // With the cloud's newest equal to the app's own 3.39.2, the answer is the
        // update_fail_message dialog, not an offer.
        assertTrue("no answer", waitFor(() -> AppHost.showsText(ShadowDialog.getLatestDialog(),
                main.getString(R.string.update_fail_message)), 10000));

        // This is raised above the app's own version, so the next check offers it.
        stubs.cloud.latestAppVersion = "9.9.9";
        Dialog ignored = checkForUpdate(main);
        assertEquals("9.9.9", text(ignored, R.id.tv_version));
        assertEquals("New version 9.9.9", text(ignored, R.id.message));
        assertEquals("Ignore this version", text(ignored, R.id.negative));
        assertEquals("Update now", text(ignored, R.id.positive));
        ignored.findViewById(R.id.negative).performClick();
        // Ignore closes the dialog and records 9.9.9 as ignored.
        assertTrue(!ignored.isShowing() && AppUpdateChecker.isIgnoredVersion("9.9.9"));

        Dialog offer = checkForUpdate(main); // asked for, an ignored version is offered still

        offer.findViewById(R.id.positive).performClick();
        // Either action counts, so the check holds whichever one the app starts the installer
        // with.
        Intent install = AppHost.appStarted(i -> Intent.ACTION_VIEW.equals(i.getAction())
                || Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(main.getCacheDir(), "marshmallow_home.apk");
        // The file in the cache must be exactly as long as the stub's APK bytes, so a cut-off
        // download fails here.
        assertEquals(stubs.cloud.apk.length, apk.length());
    }
}
