package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.MusicDialog;
import cn.soltera.app.android.marshmallow_home.wiget.PlayListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/** C9: the music player's card opens MusicDialog (its play list from the gateway, q55); play starts it and
 * a pick in PlayListDialog plays that item at the gateway (q56). */
@RunWith(RobolectricTestRunner.class)
public class HomeMusicTest {
    private StandIns stubs;

    @Before
    public void setUp() throws Exception {
        stubs = StandIns.start();
        AppHost.freshStart();
    }

    @After
    public void tearDown() {
        stubs.stop();
    }

    /** Main, synchronized, on the room's tab and the type's button, with the card shown. */
    private MainActivity openCard(String room, int typeButton, String card) {
        MainActivity main = HomeDriver.logInToMain();
        HomeFragment home = HomeDriver.syncedHome(main);
        HomeDriver.selectRoomTab(home.roomTabs, room);
        main.findViewById(typeButton).performClick();
        assertTrue(HomeDriver.texts(main), waitFor(() -> showsText(main, card), 2000));
        return main;
    }

    @Test
    public void musicDialogPlaysAndPlaysTheItemPickedFromThePlayList() {
        MainActivity main = openCard("Living room", R.id.btn_music, "Music");
        HomeDriver.tapCard(main, "Music");
        Dialog dialog = HomeDriver.latestDialog(MusicDialog.class);
        assertTrue("the play list was not loaded", waitFor(() ->
                HomeDriver.findText(dialog.getWindow().getDecorView(), "Morning") != null, 5000));
        dialog.findViewById(R.id.btn_play).performClick();
        assertTrue("the gateway's player did not start",
                waitFor(() -> stubs.gateway.deviceBySn("MU-0001").optInt("playState") == 1, 5000));

        dialog.findViewById(R.id.btn_play_list).performClick();
        Dialog list = HomeDriver.latestDialog(PlayListDialog.class);
        assertTrue(waitFor(() -> HomeDriver.findText(list.getWindow().getDecorView(), "Rain") != null, 2000));
        HomeDriver.tapText(list.getWindow().getDecorView(), "Rain");
        assertTrue("the gateway does not play the picked item",
                waitFor(() -> stubs.gateway.deviceBySn("MU-0001").optInt("playingId") == 2, 5000));
    }
}
