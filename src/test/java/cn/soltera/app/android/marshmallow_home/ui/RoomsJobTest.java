package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** E5: Mgmt → Rooms adds, renames and deletes the gateway's rooms. */
public class RoomsJobTest extends JobTestBase {
    @Test
    public void roomsAreAddedRenamedAndDeletedOnTheGateway() {
        RoomMgmtActivity rooms = AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_room, RoomMgmtActivity.class);
        RecyclerView list = rooms.findViewById(R.id.recycler_view);
        assertTrue("rooms not listed", waitFor(() -> rowWithText(list, "Bedroom") != null, 10000));

        // add: a name the gateway already has is refused with its message, a new one is listed
        rooms.findViewById(R.id.btn_title_bar_action).performClick();
        Dialog config = ShadowDialog.getLatestDialog();
        config.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Bedroom");
        config.findViewById(R.id.tv_ok).performClick();
        String taken = rooms.getString(R.string.room_mgmt_add_message_101);
        assertTrue("name in use not told", waitFor(() -> showsText(ShadowDialog.getLatestDialog(), taken), 10000));
        ShadowDialog.getLatestDialog().dismiss();
        config.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Study");
        config.findViewById(R.id.tv_ok).performClick();
        assertTrue("added room not listed", waitFor(() -> rowWithText(list, "Study") != null, 10000));

        // rename; a name entered and then cancelled is not kept
        rowWithText(list, "Study").findViewById(R.id.btn_modify).performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Den");
        cancelled.onBackPressed();
        rowWithText(list, "Study").findViewById(R.id.btn_modify).performClick();
        Dialog modify = ShadowDialog.getLatestDialog();
        assertEquals("Study", ((TextView) modify.findViewById(R.id.tv_name)).getText().toString());
        modify.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Office");
        modify.findViewById(R.id.tv_ok).performClick();
        assertTrue("renamed room not listed", waitFor(() -> rowWithText(list, "Office") != null && rowWithText(list, "Study") == null, 10000));

        // delete, after confirming
        rowWithText(list, "Office").findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue("deleted room still listed", waitFor(() -> rowWithText(list, "Office") == null && rowWithText(list, "Bedroom") != null, 10000));
    }
}
