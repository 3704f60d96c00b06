package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.viewWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.Test;

/** E12a: a new snapshot scene (format 1) from the scene list: name, time, one light; the gateway then holds it. */
public class SceneSnapshotJobTest extends JobTestBase {
    @Test
    public void addASnapshotSceneOfOneLight() {
        SceneMgmtActivity list = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_scene, SceneMgmtActivity.class);
        assertTrue(waitFor(() -> viewWithText(list.getWindow().getDecorView(), "All off") != null, 30000));
        list.addButton.performClick();
        MgmtJobs.clickInDialog(text(R.string.scene_mgmt_add2));
        SceneAddSnapshotActivity editor = AppHost.open(list, SceneAddSnapshotActivity.class);
        assertTrue("the devices did not load", waitFor(() -> !editor.devices.isEmpty(), 15000));

        editor.tvName.performClick();
        AppHost.enterText("Evening");
        editor.tvTime.performClick();
        AppHost.enterText("20");

        editor.findViewById(R.id.btn_executer_add).performClick();
        MgmtJobs.clickInDialog("Ceiling light");
        MgmtJobs.clickInDialog(R.id.btn_ok);
        assertTrue(waitFor(() -> viewWithText(editor.rvExecuter, "Ceiling light") != null, 5000));

        editor.findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue("no save success", waitFor(() -> text(R.string.scene_add_save_success).equals(AppHost.latestToast()), 15000));
        JSONObject saved = stubs.gateway.scene(2);
        assertNotNull("the gateway holds no new scene", saved);
        assertEquals("Evening", saved.optString("name"));
        assertEquals(1, saved.optInt("codeFormat"));
        assertTrue(saved.toString(), saved.toString().contains("LT-0001") && saved.toString().contains("20"));
    }
}
