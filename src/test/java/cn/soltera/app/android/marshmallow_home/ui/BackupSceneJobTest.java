package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.Test;

/** E16: Mgmt → Backup → Scenes: "Back up now" puts the place's scenes into a backup on the cloud; restoring it brings a lost scene back. */
public class BackupSceneJobTest extends JobTestBase {
    @Test
    public void backUpTheScenesAndRestoreThem() {
        BackupActivity backup = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_recovery, BackupActivity.class);
        backup.findViewById(R.id.tv_scene).performClick();
        BackupSceneActivity screen = AppHost.open(backup, BackupSceneActivity.class);
        screen.backupButton.performClick();
        MgmtJobs.clickInDialog(R.id.btn_dialog_positive);
        // Exactly one backup must be listed, named with the place's envName. The line below checks
        // its file is not empty.
        assertTrue("no backup listed: " + MgmtJobs.dialogTexts(), waitFor(() -> screen.backupList.size() == 1
                && rowWithText(screen.recyclerView, stubs.place.envName) != null, 20000));
        assertTrue(screen.backupList.get(0).getFileSize() > 0);

        JSONObject lost = stubs.gateway.scene(1);
        // The scene is removed only from the gateway, so the restore must bring it back from the
        // cloud backup.
        stubs.gateway.removeScene(1);
        // The backup row is selected before Restore.
        rowWithText(screen.recyclerView, stubs.place.envName).performClick();
        screen.restoreButton.performClick();
        MgmtJobs.clickInDialog(R.id.btn_dialog_positive);
        String restored = text(R.string.backup_scene_restore_success);
        assertTrue("not restored: " + MgmtJobs.dialogTexts(),
                waitFor(() -> AppHost.latestDialog(d -> AppHost.showsText(d, restored)) != null, 20000));
        JSONObject back = stubs.gateway.sceneNamed(lost.optString("name"));
        // The scene comes back with the same id, icon and executers.
        assertEquals(lost.optInt("id"), back.optInt("id"));
        assertEquals(lost.optInt("icon"), back.optInt("icon"));
        assertEquals(lost.optJSONArray("executers").toString(), back.optJSONArray("executers").toString());
        // No second scene appears, so the restore brings the lost one back instead of adding a
        // copy.
        assertNull(stubs.gateway.scene(2));
    }
}
