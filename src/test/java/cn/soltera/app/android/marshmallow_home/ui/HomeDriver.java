package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;

/** What the Home and Quick job tests do as a user: log in to Main, wait for the Home tab's sync, tap by text. */
final class HomeDriver {
    private HomeDriver() {
    }

    /** Logs in as the seeded user (MQTT served as the host would) and opens Main; its Home tab syncs with the gateway. */
    static MainActivity logInToMain() {
        AppHost.serveMqttBinding();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        if (!((CheckBox) login.findViewById(R.id.cb_agree)).isChecked()) {
            login.findViewById(R.id.cb_agree).performClick();
        }
        ((EditText) login.findViewById(R.id.et_user)).setText(StandIns.USER);
        ((EditText) login.findViewById(R.id.et_password)).setText(StandIns.PASSWORD);
        login.findViewById(R.id.btn_submit).performClick();
        assertTrue("log-in did not finish", waitFor(login::isFinishing, 10000));
        return AppHost.follow(login, MainActivity.class).get();
    }

    /** Main with the Home tab synchronized: the gateway's rooms are shown as tabs. */
    static HomeFragment syncedHome(MainActivity main) {
        assertTrue("the Home tab did not show the gateway's rooms",
                waitFor(() -> AppHost.showsText(main, "Living room"), 20000));
        return (HomeFragment) main.fragments.get(0);
    }

    /** Selects a room tab of the Home tab by its name, as a tap on it does. */
    static void selectRoomTab(TabLayout tabs, String name) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (name.contentEquals(tab.getText())) {
                tab.view.performClick();
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no room tab " + name);
    }

    /** The view under root that shows exactly the text (or null). */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the main looper's clock run on a little, so that pending layout passes (frames) happen. */
    static void settle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** All texts shown under root, for assertion messages. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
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
        View v = findText(root, text);
        if (v == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppHost.waitFor(() -> true, 0);
    }

    static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    /** The card of that name in the Home tab's card list, tapped. */
    static void tapCard(MainActivity main, String name) {
        tapText(main.findViewById(R.id.recycler_view), name);
    }

    /** The dialog of that type shown last (it must be showing). */
    static <T extends Dialog> T latestDialog(Class<T> type) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
                return type.cast(shown.get(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " is showing");
    }

    /** The showing dialog, shown last, that shows the text. */
    static Dialog dialogShowing(String text) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        throw new AssertionError("no dialog shows \"" + text + "\"");
    }

    /** The dialog shown last (it must be showing). */
    static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog is showing", d != null && d.isShowing());
        return d;
    }
}
