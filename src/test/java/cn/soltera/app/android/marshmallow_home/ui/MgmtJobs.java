package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertNotNull;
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
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;

/** What the Mgmt-tab job tests share: log in, open the Mgmt tab, open one of its entries; find and click rows. */
final class MgmtJobs {
    private MgmtJobs() {
    }

    /** Logs in as the seeded user, waits for the cloud MQTT link, and shows MainActivity's Mgmt tab. */
    static MainActivity openMgmtTab() {
        AppHost.serveMqttBinding();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        if (!((CheckBox) login.findViewById(R.id.cb_agree)).isChecked()) {
            login.findViewById(R.id.cb_agree).performClick();
        }
        ((EditText) login.findViewById(R.id.et_user)).setText(StandIns.USER);
        ((EditText) login.findViewById(R.id.et_password)).setText(StandIns.PASSWORD);
        login.findViewById(R.id.btn_submit).performClick();
        assertTrue("log-in did not finish", await(login::isFinishing, 20000));
        MainActivity main = AppHost.follow(login, MainActivity.class).get();
        assertTrue("no MQTT link", await(MyMqttService::isConnected, 20000));
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_mgmt);
        await(() -> main.findViewById(R.id.tv_scene) != null, 5000);
        return main;
    }

    /** Logs in, opens the Mgmt tab and clicks the entry; returns the screen it opens. */
    static <T extends Activity> T openFromMgmt(int entryId, Class<T> screen) {
        MainActivity main = openMgmtTab();
        main.findViewById(entryId).performClick();
        return AppHost.open(main, screen);
    }

    /**
     * Like AppHost.waitFor, and meanwhile fires the alarms the app set, as the host's clock would: Paho's ping
     * sender keeps the MQTT link alive through them (else the broker drops it after 1.5 keep-alives of silence).
     */
    static boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (waitFor(condition, Math.min(2000, Math.max(1, end - System.currentTimeMillis())))) {
                return true;
            }
            android.app.AlarmManager alarms = org.robolectric.RuntimeEnvironment.getApplication()
                    .getSystemService(android.app.AlarmManager.class);
            for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                    : new java.util.ArrayList<>(org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms())) {
                if (alarm.operation != null && alarm.triggerAtTime <= System.currentTimeMillis()) {
                    alarms.cancel(alarm.operation);
                    try {
                        alarm.operation.send();
                    } catch (android.app.PendingIntent.CanceledException ignored) {
                        // the app cancelled it meanwhile
                    }
                }
            }
        }
        return condition.getAsBoolean();
    }

    /** The view under root that is a TextView showing exactly the text, or null. */
    static View viewWithText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row that shows the text in the latest showing dialog that has one. */
    static void clickInDialog(String text) {
        await(() -> rowInDialogs(text) != null, 10000);
        View row = rowInDialogs(text);
        if (row == null) {
            StringBuilder shown = new StringBuilder();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) shown.append(d.getClass().getSimpleName()).append(texts(d.getWindow().getDecorView()));
            }
            throw new AssertionError("no dialog shows \"" + text + "\"; showing: " + shown);
        }
        clickRow(row);
    }

    /** Measures and lays out a window's views on a phone-sized screen, as a frame would (lists then bind rows). */
    static void layOut(View decor) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 2200);
    }

    /** The view of that id in the latest showing dialog that has it, or null. */
    static View inDialog(int id) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
            if (v != null) return v;
        }
        return null;
    }

    /** Clicks the view of that id in the latest showing dialog that has it. */
    static void clickInDialog(int id) {
        await(() -> inDialog(id) != null, 5000);
        View v = inDialog(id);
        assertNotNull("no dialog has the view", v);
        v.performClick();
    }

    /** Types into the dialog's text field and confirms (CommonEditTextDialog). */
    static void enterInDialog(String value) {
        await(() -> inDialog(R.id.et_dialog_input) != null, 5000);
        ((EditText) inDialog(R.id.et_dialog_input)).setText(value);
        clickInDialog(R.id.btn_dialog_positive);
    }

    /** The texts of the showing dialogs, for failure messages. */
    static String dialogTexts() {
        StringBuilder shown = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) shown.append(d.getClass().getSimpleName()).append(texts(d.getWindow().getDecorView()));
        }
        return shown.toString();
    }

    /** The latest showing dialog. */
    static Dialog latestDialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private static View rowInDialogs(String text) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing()) layOut(d.getWindow().getDecorView());
            View v = d.isShowing() ? viewWithText(d.getWindow().getDecorView(), text) : null;
            if (v != null) return v;
        }
        return null;
    }

    /** The texts the view shows, for failure messages. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView) {
            out.append('[').append(((TextView) root).getText()).append(']');
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Clicks a list row: the view itself when clickable, else the nearest clickable parent. */
    static void clickRow(View view) {
        View v = view;
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Long-clicks the list row that holds the view. */
    static void longClickRow(View view) {
        View v = view;
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performLongClick();
    }

    static String text(int resId, Object... args) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(resId, args);
    }
}
