package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.RestoreSubChoiceDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * E15: Mgmt → Update finds the firmware the gateway is offered and installs it; E17: Mgmt → Backup → System backup
 * starts a backup that, done, is listed from the cloud; E18: Mgmt → Backup → Restore puts a new light in an old one's place.
 */
public class GatewayMaintenanceJobTest extends JobTestBase {
    /**
     * The check runs on the gateway the stub offers; a "wait" row with version 1.1 proves the
     * offer reached the list before anything is installed.
     */
    @Test
    public void firmwareIsCheckedAndTheOfferedVersionInstalled() {
        UpdateDeviceActivity screen = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_update, UpdateDeviceActivity.class);
        assertTrue("nothing to check", waitFor(() -> screen.checkButton.isShown(), 10000));
        screen.checkButton.performClick();
        // The check asks for confirmation first; without this click no offer is ever listed.
        MgmtJobs.clickInDialog(R.id.btn_dialog_positive);

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Built from the app's own strings, so the row text follows any change to their wording;
        // only the version, 1.1, is fixed here.
        String offered = "IG1-03 " + text(R.string.update_device_state_wait) + "(" + text(R.string.update_version) + "1.1)";
        assertTrue("offered firmware not listed", waitFor(() -> rowWithText(list, offered) != null, 10000));
        // The row must be picked before Update, or the update has nothing to install.
        rowWithText(list, "Gateway").performClick();
        screen.findViewById(R.id.btn_update).performClick();

        String installed = "IG1-03 " + text(R.string.update_device_state_success) + "(" + text(R.string.update_version) + "1.1)";
        assertTrue("update not done: " + HomeDriver.texts(list),
                waitFor(() -> rowWithText(list, installed) != null, 15000));
        // The screen alone could show success without the gateway changing; the stub's record must
        // carry the new version too.
        assertEquals("1.1", stubs.gateway.deviceBySn("IG1-0001").optString("version"));
    }

    @Test
    public void aBackupStartedInTheAppIsListedWhenDone() {
        BackupActivity backup = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_recovery, BackupActivity.class);
        backup.findViewById(R.id.tv_backup).performClick();
        BackupSystemActivity screen = AppHost.open(backup, BackupSystemActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // An "auto" row proves the cloud's existing backups were listed before a new one is added.
        assertTrue("state or backups not shown", waitFor(() -> screen.addButton.isShown() && rowWithText(list, "auto") != null, 10000));

        screen.addButton.performClick();
        // The typed text becomes the backup's name, which is how the finished backup is found in
        // the list below.
        AppHost.enterText("Before the move");
        assertTrue("backup not done and listed: " + screen.statusView.getText(), waitFor(() ->
                text(R.string.backup_system_status_4).equals(screen.statusView.getText().toString())
                        && rowWithText(list, "Before the move") != null, 15000));
        // A backup started from the app must be marked manual, not automatic like the listed
        // "auto" one.
        assertTrue(HomeDriver.texts(rowWithText(list, "Before the move")).contains(text(R.string.backup_system_method_manual)));
    }

    @Test
    public void aNewLightTakesAnOldOnesPlace() throws Exception {
        // Pairing must be running before Restore opens, or the search in the choice dialog finds
        // no new light.
        stubs.gateway.startPairing(new JSONObject().put("sn", "LT-0009").put("devType", 1).put("model", "ILight-2").put("commType", 0));
        BackupActivity backup = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_recovery, BackupActivity.class);
        backup.findViewById(R.id.tv_restore).performClick();
        RestoreActivity screen = AppHost.open(backup, RestoreActivity.class);
        assertTrue("restore state not shown", waitFor(() -> screen.stateReceived, 10000));

        screen.addButton.performClick();
        MgmtJobs.clickInDialog(text(R.string.restore_aim_33_desc));
        Dialog choice = AppHost.latestDialog(RestoreSubChoiceDialog.class);
        RecyclerView found = choice.findViewById(R.id.recycler_view);
        assertTrue("new light not found", waitFor(() -> rowWithText(found, "LT-0009") != null, 10000));
        rowWithText(found, "LT-0009").findViewById(R.id.btn_find).performClick();
        // Replace is tapped only after Find has reported success for this light.
        assertTrue(waitFor(() -> text(R.string.dialog_choice_restore_sub_find_success).equals(AppHost.latestToast()), 5000));
        rowWithText(found, "LT-0009").findViewById(R.id.btn_replace).performClick();
        // The old light is chosen by its label of serial, name and room.
        MgmtJobs.clickInDialog("LT-0002 | Bedside light | Bedroom");
        choice.findViewById(R.id.btn_submit).performClick();

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertTrue("restore not done: " + HomeDriver.texts(list), waitFor(() ->
                text(R.string.restore_status_2).equals(screen.statusText.getText().toString())
                        && rowWithText(list, text(R.string.restore_dev_new, "LT-0009")) != null, 15000));
        // The old light's record is gone and the new one carries its name and room 2, so it really
        // took the old one's place.
        assertNull(stubs.gateway.deviceBySn("LT-0002"));
        assertEquals("Bedside light", stubs.gateway.deviceBySn("LT-0009").optString("name"));
        assertEquals(2, stubs.gateway.deviceBySn("LT-0009").optInt("room"));
    }
}
