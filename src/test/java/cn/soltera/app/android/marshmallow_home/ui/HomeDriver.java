package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.RoomDialog;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

/** What the Home and Quick job tests do as a user: log in to Main, wait for the Home tab's sync, tap by text. */
final class HomeDriver {
    private HomeDriver() {
    }

    /** Main with the Home tab synchronized: the gateway's rooms are shown as tabs. */
    static HomeFragment syncedHome(MainActivity main) {
        assertTrue("the Home tab did not show the gateway's rooms",
                waitFor(() -> AppHost.showsText(main, "Living room"), 20000));
        // The Home tab is always the first of Main's fragments.
        return (HomeFragment) main.fragments.get(0);
    }

    /** Logs in to Main, synchronized, on the room's tab and the type's button, with the card shown. */
    static MainActivity openCard(String room, int typeButton, String card) {
        MainActivity main = AppHost.logInToMain();
        selectRoomTab(syncedHome(main).roomTabs, room);
        main.findViewById(typeButton).performClick();
        assertTrue(texts(main), waitFor(() -> AppHost.showsText(main, card), 2000));
        return main;
    }

    /** Logs in to Main, synchronized, and shows the Quick tab on the room chosen in its room dialog. */
    static View openQuickRoom(String room) {
        MainActivity main = AppHost.logInToMain();
        syncedHome(main);
        main.findViewById(R.id.navigation_quick).performClick();
        settle();
        // The Quick tab is the second of Main's fragments.
        QuickFragment quick = (QuickFragment) main.fragments.get(1);
        // The room dialog is built from the Quick tab's settings and devices, so both must be
        // loaded before it opens.
        assertTrue(waitFor(() -> quick.placeSettings != null && !quick.allDevices.isEmpty(), 10000));
        quick.getView().findViewById(R.id.btn_room).performClick();
        settle();
        tapText(AppHost.latestDialog(RoomDialog.class).getWindow().getDecorView(), room);
        settle();
        return quick.getView();
    }

    /** Selects a room tab of the Home tab by its name, as a tap on it does. */
    static void selectRoomTab(TabLayout tabs, String name) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // The tab's text is a CharSequence, hence contentEquals rather than equals.
            if (name.contentEquals(tab.getText())) {
                tab.view.performClick();
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        // A wrong room name fails here, not later as a missing card.
        throw new AssertionError("no room tab " + name);
    }

    /** Lets the main looper's clock run on a little, so that pending layout passes (frames) happen. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Drags the bar's thumb to that fraction of its track, as a finger does: down on the bar, then up there. */
    static void drag(SeekBar bar, double fraction) {
        // A fixed 1000 px wide, 50 px high layout makes the touch point computable without a real
        // screen.
        bar.layout(0, 0, 1000, 50);
        // The track is the width less both paddings; with no padding, a fraction of 0.8 gives x =
        // 800.
        float x = (float) (bar.getPaddingLeft() + fraction * (1000 - bar.getPaddingLeft() - bar.getPaddingRight()));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events hit the bar's vertical middle, y = 25 of its 50 px.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 25, 0));
        }
        AppHost.waitFor(() -> true, 0);
    }

    /** All texts shown under root, for assertion messages. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // Only shown TextViews count, so hidden texts do not clutter the message.
        if (root instanceof TextView && root.isShown()) {
            out.append('[').append(((TextView) root).getText()).append(']');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Taps the view that shows the text, or the nearest clickable view holding it (a list item, a card). */
    static void tapText(View root, String text) {
        View v = AppHost.viewWithText(root, text);
        if (v == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        MgmtJobs.clickRow(v);
        AppHost.waitFor(() -> true, 0);
    }

    static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    /** The card of that name in the Home tab's card list, tapped. */
    static void tapCard(MainActivity main, String name) {
        tapText(main.findViewById(R.id.recycler_view), name);
    }
}
