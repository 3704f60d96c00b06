package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.viewWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.Test;

/**
 * E12a: a new snapshot scene (format 1) from the scene list: name, time, one light; the gateway then holds it, enabled,
 * and after All off, running it from the list puts back the light's state as it was when the scene was saved. Copied
 * from the list's menu, it is saved as a new scene under a name not in use.
 */
public class SceneSnapshotJobTest extends JobTestBase {
    @Test
    public void addASnapshotSceneOfOneLightRunAndCopyIt() {
        SceneMgmtActivity list = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_scene, SceneMgmtActivity.class);
        assertTrue(waitFor(() -> viewWithText(list.getWindow().getDecorView(), "All off") != null, 30000));
        list.addButton.performClick();
        MgmtJobs.clickInDialog(text(R.string.scene_mgmt_add2));
        SceneAddSnapshotActivity editor = AppHost.open(list, SceneAddSnapshotActivity.class);
        // Devices must be loaded before the picker can offer the Ceiling light.
        assertTrue("the devices did not load", waitFor(() -> !editor.devices.isEmpty(), 15000));

        editor.tvName.performClick();
        AppHost.enterText("Evening");
        editor.tvTime.performClick();
        AppHost.enterText("20");

        editor.findViewById(R.id.btn_executer_add).performClick();
        MgmtJobs.clickInDialog("Ceiling light");
        // Choosing the light only marks it. OK adds it to the executers.
        MgmtJobs.clickInDialog(R.id.btn_ok);
        assertTrue(waitFor(() -> viewWithText(editor.rvExecuter, "Ceiling light") != null, 5000));

        editor.findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue("no save success", waitFor(() -> text(R.string.scene_add_save_success).equals(AppHost.latestToast()), 15000));
        // The new scene is expected at id 2, the next id after All off at 1.
        JSONObject saved = stubs.gateway.scene(2);
        assertNotNull("the gateway holds no new scene", saved);
        assertEquals("Evening", saved.optString("name"));
        assertEquals(1, saved.optInt("codeFormat"));
        // A loose check: the light's sn and the entered time "20" appear somewhere in the saved
        // JSON.
        assertTrue(saved.toString(), saved.toString().contains("LT-0001") && saved.toString().contains("20"));
        assertEquals("a new scene is enabled", 1, saved.optInt("enable"));

        editor.finish();
        // The list is refreshed by hand after the editor closes, before looking for the new row.
        list.onRefresh();
        assertTrue("the new scene is not listed", waitFor(() -> AppHost.rowWithText(list.recyclerView, "Evening") != null, 15000));
        // All off runs first, so the light being on afterwards can only come from running Evening.
        run(list, "All off");
        assertTrue("All off left the light on", waitFor(() -> stubs.gateway.deviceBySn("LT-0001").optInt("on") == 0, 10000));
        run(list, "Evening");
        assertTrue("the snapshot did not turn the light on again",
                waitFor(() -> stubs.gateway.deviceBySn("LT-0001").optInt("on") == 1, 10000));
        // 0.8 is the level the light had when the snapshot was saved; no level was changed in this
        // test.
        assertEquals(0.8, stubs.gateway.deviceBySn("LT-0001").optDouble("level"), 1e-9);

        // copy: the editor opens the scene with no id and no name; a name in use is refused, a new one is saved apart
        MgmtJobs.longClickRow(AppHost.rowWithText(list.recyclerView, "Evening"));
        MgmtJobs.clickInDialog(text(R.string.scene_mgmt_copy));
        SceneAddSnapshotActivity copy = AppHost.open(list, SceneAddSnapshotActivity.class);
        // The copy has id 0. Saving it must therefore create a new scene, not overwrite Evening.
        assertTrue("the copy did not load", waitFor(() -> !copy.devices.isEmpty() && copy.scene.getId() == 0, 15000));
        copy.tvName.performClick();
        AppHost.enterText("Evening");
        copy.findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue("a name in use was taken", waitFor(() -> AppHost.latestDialog(
                d -> AppHost.showsText(d, text(R.string.err_scene_add_exist_name))) != null, 15000));
        // The refusal dialog must be closed before the name can be entered again.
        AppHost.confirmDialogTitled(text(R.string.err_scene_add_save_config_title));
        copy.tvName.performClick();
        AppHost.enterText("Evening 2");
        copy.findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue("the copy was not saved", waitFor(() -> stubs.gateway.sceneNamed("Evening 2") != null, 15000));
        assertEquals(1, stubs.gateway.sceneNamed("Evening 2").optInt("codeFormat"));
        copy.finish();
        list.onRefresh();
        // Both must be listed, so the copy did not replace the original.
        assertTrue("both scenes are not listed", waitFor(() -> AppHost.rowWithText(list.recyclerView, "Evening 2") != null
                && AppHost.rowWithText(list.recyclerView, "Evening") != null, 15000));
    }

    /** Taps the scene row's run button, which is enabled for an enabled scene, and confirms. */
    private static void run(SceneMgmtActivity list, String scene) {
        // Fails with the scene's name if its run button is disabled, instead of clicking a button
        // that does nothing.
        View button = AppHost.rowWithText(list.recyclerView, scene).findViewById(R.id.btn_exec);
        assertTrue(scene + ": the run button is disabled", button.isEnabled());
        button.performClick();
        AppHost.confirmDialogTitled(text(R.string.scene_mgmt_exec));
    }
}
