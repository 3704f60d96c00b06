package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.Test;

/** D2: the Quick tab saves the room's current state as a one-key scene (format 3): named in its ConfigDialog, sent to
 * the gateway (q24) and confirmed through the task's status (q32). */
public class QuickSceneTest extends JobTestBase {
    @Test
    public void quickTabSavesTheRoomsStateAsAScene() {
        View canvas = HomeDriver.openQuickRoom("Living room");
        assertTrue(waitFor(() -> AppHost.viewWithText(canvas, "Ceiling light") != null, 5000));

        canvas.findViewById(R.id.tv_save_scene).performClick();
        // The dialog is picked by its title text, not as simply the latest one.
        Dialog config = AppHost.latestDialog(d -> AppHost.showsText(d, "Save as scene"));
        config.findViewById(R.id.tv_scene_name).performClick();
        AppHost.enterText("Evening");
        // The scene must be absent before OK, so finding it afterwards proves this save made it.
        assertNull(stubs.gateway.sceneNamed("Evening"));
        config.findViewById(R.id.tv_ok).performClick();

        // The toast is awaited first because the save completes only after the gateway's
        // confirmation.
        assertTrue(waitFor(() -> "The scene has been saved".equals(AppHost.latestToast()), 10000));
        JSONObject scene = stubs.gateway.sceneNamed("Evening");
        assertEquals(3, scene.optInt("codeFormat"));
        assertEquals(1, scene.optInt("room"));
        assertTrue(scene.toString(), scene.toString().contains("AC-0001"));
        JSONObject light = scene.optJSONArray("executers").optJSONObject(0);
        assertEquals("LT-0001", light.optString("sn"));
        // The light was on in the room's current state, so the saved instruction keeps it on (on =
        // 1).
        assertEquals("the light is kept on", 1, light.optJSONArray("instructs").optJSONObject(0).optInt("on"));
    }
}
