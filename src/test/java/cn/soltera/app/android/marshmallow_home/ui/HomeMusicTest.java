package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.MusicDialog;
import cn.soltera.app.android.marshmallow_home.wiget.PlayListDialog;

import org.junit.Test;

/** C9: the music player's card opens MusicDialog (its play list from the gateway, q55); play starts it and
 * a pick in PlayListDialog plays that item at the gateway (q56). */
public class HomeMusicTest extends JobTestBase {
    @Test
    public void musicDialogPlaysAndPlaysTheItemPickedFromThePlayList() {
        MainActivity main = HomeDriver.openCard("Living room", R.id.btn_music, "Music");
        HomeDriver.tapCard(main, "Music");
        Dialog dialog = AppHost.latestDialog(MusicDialog.class);
        assertTrue("the play list was not loaded", waitFor(() ->
                AppHost.viewWithText(dialog.getWindow().getDecorView(), "Morning") != null, 5000));
        dialog.findViewById(R.id.btn_play).performClick();
        assertTrue("the gateway's player did not start",
                waitFor(() -> stubs.gateway.deviceBySn("MU-0001").optInt("playState") == 1, 5000));

        dialog.findViewById(R.id.btn_play_list).performClick();
        Dialog list = AppHost.latestDialog(PlayListDialog.class);
        assertTrue(waitFor(() -> AppHost.viewWithText(list.getWindow().getDecorView(), "Rain") != null, 2000));
        HomeDriver.tapText(list.getWindow().getDecorView(), "Rain");
        assertTrue("the gateway does not play the picked item",
                waitFor(() -> stubs.gateway.deviceBySn("MU-0001").optInt("playingId") == 2, 5000));
    }
}
