package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** E8: Mgmt → Voice lists the voice devices; a disabled one can't be edited; an enabled one's commands are edited. */
public class VoiceJobTest extends JobTestBase {
    /**
     * Returns false while the row is not listed, so it can be polled in waitFor before the list
     * loads.
     */
    private static boolean switchOn(RecyclerView list, String row, boolean on) {
        View r = rowWithText(list, row);
        return r != null && ((Switch) r.findViewById(R.id.sw_enable)).isChecked() == on;
    }

    /** Flips the row's switch (the switch turns at once; the list is read again once the gateway took it) and confirms. */
    private static void flip(RecyclerView list, String row) {
        // The click turns the switch at once. The change applies only after the dialog is
        // confirmed and the gateway has taken it.
        rowWithText(list, row).findViewById(R.id.sw_enable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
    }

    @Test
    public void voiceDevicesAreSwitchedAndTheirCommandsEdited() {
        VoiceDeviceActivity devices = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_voice, VoiceDeviceActivity.class);
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        assertTrue("voice device not listed", waitFor(() -> switchOn(list, "Music", true), 10000));

        // disabled on the gateway: its commands can't be opened
        flip(list, "Music");
        // Music is the first device in the model. Both the model and the switch must show it
        // disabled.
        assertTrue("device not disabled", waitFor(() -> !devices.devices.get(0).isEnabled() && switchOn(list, "Music", false), 10000));
        rowWithText(list, "Music").performClick();
        String enableFirst = devices.getString(R.string.voice_device_enable_edit);
        assertTrue("no hint to enable first", showsText(ShadowDialog.getLatestDialog(), enableFirst));
        ShadowDialog.getLatestDialog().dismiss();
        // A disabled device's tap shows only the hint and starts no commands screen.
        assertNull(shadowOf(devices).getNextStartedActivity());

        flip(list, "Music");
        // Enabling is awaited before opening the commands, which the disabled state refused.
        assertTrue("device not enabled", waitFor(() -> devices.devices.get(0).isEnabled() && switchOn(list, "Music", true), 10000));
        rowWithText(list, "Music").performClick();
        VoiceMgmtActivity commands = AppHost.open(devices, VoiceMgmtActivity.class);
        RecyclerView cmds = commands.findViewById(R.id.recycler_view);
        assertTrue("commands not listed", waitFor(() -> rowWithText(cmds, "Good morning to you") != null
                && switchOn(cmds, "All off", true), 10000));

        // the text of a command, then switching one off: each saved on the gateway and read back
        rowWithText(cmds, "Good morning").performClick();
        AppHost.enterText("Wake up");
        assertTrue("new text not listed", waitFor(() -> rowWithText(cmds, "Wake up") != null
                && rowWithText(cmds, "Good morning") == null, 10000));
        rowWithText(cmds, "All off").findViewById(R.id.sw_enable).performClick();
        // All off is the first command in the model. "Wake up" must still be listed, so switching
        // the command off did not lose the earlier text edit.
        assertTrue("command not switched off", waitFor(() -> !commands.voices.get(0).isEnabled() && switchOn(cmds, "All off", false)
                && rowWithText(cmds, "Wake up") != null, 10000));
    }
}
