package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.viewWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static cn.soltera.app.android.marshmallow_home.ui.MgmtJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.Test;

/**
 * E14: the automation list (delete one the gateway holds), then a new time-triggered automation that runs a scene; the
 * trigger reads its time.
 */
public class AutomationJobTest extends JobTestBase {
    @Test
    public void deleteAnAutomationAndAddATimedOne() {
        AutomationMgmtActivity list = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_automation, AutomationMgmtActivity.class);
        View root = list.getWindow().getDecorView();
        // The list is read from the gateway, so the wait allows up to 30 s.
        assertTrue("the gateway's automation is not listed", waitFor(() -> viewWithText(root, "Wake up") != null, 30000));
        ((View) viewWithText(root, "Wake up").getParent()).findViewById(R.id.btn_delete).performClick();
        // Delete asks first, and its positive button confirms.
        MgmtJobs.clickInDialog(R.id.btn_dialog_positive);
        assertTrue(waitFor(() -> text(R.string.automation_mgmt_del_success).equals(AppHost.latestToast()), 10000));
        // Automation 1 must be gone from the stub gateway, not just from the list.
        assertNull(stubs.gateway.automation(1));

        list.addButton.performClick();
        AutomationAddActivity editor = AppHost.open(list, AutomationAddActivity.class);
        // The scene choice below needs the scenes loaded. On a timeout, the message shows what the
        // dialogs held.
        boolean loaded = waitFor(() -> !editor.scenes.isEmpty(), 20000);
        assertTrue("the scenes did not load: " + MgmtJobs.dialogTexts(), loaded);
        ((EditText) editor.findViewById(R.id.et_name)).setText("Evening");
        editor.findViewById(R.id.btn_trigger_add).performClick();
        // These are the trigger dialog's steps: the time kind, the time picker, its OK, then the
        // trigger dialog's own save.
        MgmtJobs.clickInDialog(R.id.rb_cron_time);
        MgmtJobs.clickInDialog(R.id.tv_time);
        MgmtJobs.clickInDialog(R.id.tv_ok);
        MgmtJobs.clickInDialog(R.id.btn_title_bar_action);
        editor.findViewById(R.id.tv_scene).performClick();
        MgmtJobs.clickInDialog("All off");

        editor.findViewById(R.id.btn_title_bar_action).performClick();
        assertTrue("no save success", waitFor(() -> text(R.string.automation_add_save_success).equals(AppHost.latestToast()), 10000));
        // The new automation is read under id 1, the id the deleted one had.
        JSONObject saved = stubs.gateway.automation(1);
        assertNotNull("the gateway holds no new automation", saved);
        assertEquals("Evening", saved.optString("name"));
        assertEquals(1, saved.optInt("s"));
        JSONObject trigger = saved.optJSONArray("t").optJSONObject(0);
        assertEquals(1, trigger.optInt("t"));
        // the trigger reads its day, then its hour and minute as the gateway holds them
        JSONObject at = trigger.optJSONObject("s");
        // The editor is laid out so triggerList has a child row to read.
        AppHost.layOut(editor.getWindow().getDecorView());
        String shown = ((TextView) editor.triggerList.getChildAt(0).findViewById(R.id.tv_name)).getText().toString();
        // The hour and minute are compared zero-padded, as the gateway holds them: h 7 and m 5
        // read " at 07:05".
        assertTrue(shown, shown.endsWith(" at " + String.format("%02d:%02d", at.optInt("h"), at.optInt("m"))));
    }
}
