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

/**
 * E12b: a new light-effect scene (format 2: speed, interval, loops) from the scene list; the gateway then holds it, and
 * the scene reopens from the list with its loops and interval.
 */
public class SceneTemplateJobTest extends JobTestBase {
    @Test
    public void addAndReopenALightEffectSceneOfOneLight() {
        SceneMgmtActivity list = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_scene, SceneMgmtActivity.class);
        assertTrue(waitFor(() -> viewWithText(list.getWindow().getDecorView(), "All off") != null, 30000));
        list.addButton.performClick();
        MgmtJobs.clickInDialog(text(R.string.scene_mgmt_add1));
        SceneAddTemplate1Activity editor = AppHost.open(list, SceneAddTemplate1Activity.class);
        // The light picker needs the devices loaded first.
        assertTrue("the lights did not load", waitFor(() -> !editor.devices.isEmpty(), 15000));

        editor.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Party");
        editor.findViewById(R.id.tv_speed).performClick();
        // The third speed choice is expected to be stored as speed 3.
        MgmtJobs.clickInDialog(text(R.string.scene_add1_speed3));
        editor.findViewById(R.id.tv_interval).performClick();
        // Entered in the editor as 500, stored as loopInterval 500. The loop count of 3 below is
        // stored as loopTimes 3.
        AppHost.enterText("500");
        editor.findViewById(R.id.tv_loop).performClick();
        AppHost.enterText("3");
        editor.findViewById(R.id.btn_executer_add).performClick();
        MgmtJobs.clickInDialog("Bedside light");
        MgmtJobs.clickInDialog(R.id.btn_ok);

        editor.findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue("no save success", waitFor(() -> text(R.string.scene_add_save_success).equals(AppHost.latestToast()), 15000));
        // The new scene is expected at id 2, after All off at 1.
        JSONObject saved = stubs.gateway.scene(2);
        assertNotNull("the gateway holds no new scene", saved);
        assertEquals("Party", saved.optString("name"));
        assertEquals(2, saved.optInt("codeFormat"));
        assertEquals("a new scene is enabled", 1, saved.optInt("enable"));
        JSONObject template = saved.optJSONObject("template");
        assertNotNull(saved.toString(), template);
        assertEquals(3, template.optInt("speed"));
        assertEquals(500, template.optInt("loopInterval"));
        assertEquals(3, template.optInt("loopTimes"));
        // The Bedside light picked above is expected as LT-0002 in the saved scene.
        assertTrue(saved.toString(), saved.toString().contains("LT-0002"));

        editor.finish();
        list.onRefresh();
        assertTrue("the new scene is not listed", waitFor(() -> AppHost.rowWithText(list.recyclerView, "Party") != null, 15000));
        // Tapping a listed format-2 scene reopens it in the same editor.
        AppHost.rowWithText(list.recyclerView, "Party").performClick();
        SceneAddTemplate1Activity again = AppHost.open(list, SceneAddTemplate1Activity.class);
        assertTrue("the scene did not load", waitFor(() -> !again.devices.isEmpty(), 15000));
        assertEquals("3", again.loopView.getText().toString());
        // The interval is shown through the scene_add1_interval_value format with 500, not as the
        // bare number.
        assertEquals(again.getString(R.string.scene_add1_interval_value, 500), again.intervalView.getText().toString());
    }
}
