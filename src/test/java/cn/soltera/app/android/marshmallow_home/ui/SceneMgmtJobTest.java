package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.viewWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;

/**
 * E11: the scene list of the Mgmt tab; run, disable and enable, rename and delete a scene the gateway holds, and add a
 * custom scene.
 */
public class SceneMgmtJobTest extends JobTestBase {
    @Test
    public void runDisableEnableRenameAndDeleteAScene() {
        SceneMgmtActivity screen = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_scene, SceneMgmtActivity.class);
        View root = screen.getWindow().getDecorView();
        // The long wait covers logging in and the first read of the gateway's scenes.
        assertTrue("the gateway's scene is not listed", waitFor(() -> viewWithText(root, "All off") != null, 30000));

        // run: the row's button, then confirm
        View row = (View) viewWithText(root, "All off").getParent();
        row.findViewById(R.id.btn_exec).performClick();
        MgmtJobs.clickInDialog(R.id.btn_dialog_positive);
        assertTrue(waitFor(() -> text(R.string.scene_mgmt_exec_success).equals(AppHost.latestToast()), 10000));
        // Running All off must switch the light off at the gateway.
        assertEquals(0, stubs.gateway.deviceBySn("LT-0001").optInt("on"));

        // disable, then enable again: long press, Disable / Enable (q26); the run button follows
        MgmtJobs.longClickRow(viewWithText(root, "All off"));
        MgmtJobs.clickInDialog(text(R.string.disable));
        // After Disable, the app shows the scene_mgmt_enable_success text. The same text is
        // expected for both directions.
        assertTrue(waitFor(() -> text(R.string.scene_mgmt_enable_success).equals(AppHost.latestToast()), 15000));
        // The listed All off scene is id 1 at the gateway.
        assertEquals(0, stubs.gateway.scene(1).optInt("enable"));
        // A disabled scene's run button turns disabled.
        assertTrue(waitFor(() -> !runButton(screen).isEnabled(), 10000));
        MgmtJobs.longClickRow(viewWithText(root, "All off"));
        MgmtJobs.clickInDialog(text(R.string.enable));
        // Enabling must reach the gateway (enable = 1) and enable the run button again.
        assertTrue(waitFor(() -> stubs.gateway.scene(1).optInt("enable") == 1 && runButton(screen).isEnabled(), 15000));

        // rename: long press, Rename, type, confirm
        MgmtJobs.longClickRow(viewWithText(root, "All off"));
        MgmtJobs.clickInDialog(text(R.string.rename));
        AppHost.enterText("Night");
        assertTrue(waitFor(() -> viewWithText(root, "Night") != null, 10000));
        assertEquals(text(R.string.scene_mgmt_rename_success), AppHost.latestToast());
        assertEquals("Night", stubs.gateway.scene(1).optString("name"));

        // delete: long press, Delete, confirm
        MgmtJobs.longClickRow(viewWithText(root, "Night"));
        MgmtJobs.clickInDialog(text(R.string.del));
        MgmtJobs.clickInDialog(R.id.btn_dialog_positive);
        assertTrue(waitFor(() -> text(R.string.scene_mgmt_del_success).equals(AppHost.latestToast()), 15000));
        // Deleting removes id 1 from the gateway, not only from the list.
        assertNull(stubs.gateway.scene(1));
        assertTrue(waitFor(() -> viewWithText(root, "Night") == null, 10000));

        // add: the format choice opens the custom-scene editor (format 0)
        screen.addButton.performClick();
        MgmtJobs.clickInDialog(text(R.string.scene_mgmt_add0));
        SceneAddActivity editor = AppHost.open(screen, SceneAddActivity.class);
        // The custom-scene editor is opened with the place settings in its intent.
        assertTrue(editor.getIntent().hasExtra("placeSettings"));
        assertTrue("editor not ready", waitFor(() -> AppHost.loaded(editor), 15000));
        editor.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Movie");
        editor.findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue(waitFor(() -> text(R.string.scene_add_save_success).equals(AppHost.latestToast()), 20000));
        // A scene added from the editor is stored enabled.
        assertEquals("a new scene is saved enabled", 1, stubs.gateway.sceneNamed("Movie").optInt("enable"));
    }

    /**
     * Looks the row up on each call, so a list that reloaded after the gateway's reply is read
     * afresh.
     */
    private static View runButton(SceneMgmtActivity screen) {
        return AppHost.rowWithText(screen.recyclerView, "All off").findViewById(R.id.btn_exec);
    }
}
