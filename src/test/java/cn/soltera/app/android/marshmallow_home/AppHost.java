package cn.soltera.app.android.marshmallow_home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.ui.LoginActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.ui.MyActivity;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.server.StandIns;

/**
 * Does the host's part for the app in Robolectric: follows the screens it starts, creates the services it starts or
 * binds (MyMqttService, Paho's MqttService), and waits for answers from the stand-ins while the main looper runs.
 */
public final class AppHost {
    /** Whether this test's app has its MyMqttService (the host creates it at the first start). */
    private static boolean serviceRunning;

    /**
     * Static-only helper; no instances.
     */
    private AppHost() {
    }

    /**
     * The device as a fresh install has it. Robolectric makes a new Application for each test but keeps static
     * state: blankj's Utils learns the new one (on a device its provider does that before onCreate) and the stores
     * that the app reads through SPUtils start empty. Its Wi-Fi has its DHCP info: the router is this machine.
     */
    public static void freshStart() {
        // Every test gets a new Application while static state stays, so Utils must be pointed at
        // this one before anything reads SPUtils.
        Utils.init(RuntimeEnvironment.getApplication());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, lowest byte first as Android keeps it
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        // Both stores are cleared with commit=true, so the files are empty before the app reads
        // them.
        SPUtils.getInstance("local.cache").clear(true);
        SPUtils.getInstance("login").clear(true);
        AppStorage.clearCache();
    }

    /**
     * The app's process ends, as when the host stops it after a run: the threads of its MyMqttService end with it
     * and its MQTT links close, so that the next run starts a new service with no state left over. Each job test ends
     * with it (JobTestBase), before the stand-ins stop.
     */
    @SuppressWarnings("removal")
    public static void endApp() {
        // Nothing to end when no MyMqttService was created in this test, e.g. a test that stayed
        // on Login.
        if (!serviceRunning) {
            return;
        }
        // The threads stop before the clients close. Each join waits at most 5 s, so this loop can
        // take up to 15 s.
        for (Thread thread : new Thread[] {MyMqttService.localThread, MyMqttService.serverThread, MyMqttService.timeoutThread}) {
            if (thread != null) {
                thread.stop();
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Both links close even if their threads were null. serviceRunning resets so the next
        // test's first start creates a new service.
        MyMqttService.closeClient(MyMqttService.localClient, true);
        MyMqttService.closeClient(MyMqttService.serverClient, true);
        serviceRunning = false;
    }

    /**
     * Runs the main looper until the condition holds; false when it did not within the time. As on a device, the
     * looper's clock runs on with the real time, and the alarms that fall due go off (Paho's ping keeps an idle MQTT
     * link alive through them: the broker drops it after 1.5 keep-alives of silence).
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // last trails now by one pass, so each pass moves the looper's clock by the real time that
        // has passed, about 20 ms.
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        while (true) {
            long now = System.currentTimeMillis();
            // The looper runs before the condition is checked, so work the app posted counts on
            // this pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            fireDueAlarms(now);
            // The condition is checked once more on the pass that reaches end, so a timeout of 0
            // still checks once.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (now >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait as a timeout and keeps the thread's flag set.
                return false;
            }
        }
    }

    private static void fireDueAlarms(long now) {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // This loops over a copy because cancel removes entries from the scheduled list. An alarm
        // the app sets while its alarm is sent is not in the copy and goes off on a later pass.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
            // Only alarms with a PendingIntent are fired. Cancelling first means a fired alarm is
            // not sent again on the next pass.
            if (alarm.operation != null && alarm.triggerAtTime <= now) {
                alarms.cancel(alarm.operation);
                try {
                    alarm.operation.send();
                } catch (PendingIntent.CanceledException ignored) {
                    // the app cancelled it meanwhile
                }
            }
        }
    }

    /** The phone joins a Wi-Fi network, as its user does in the system's Wi-Fi settings: Wi-Fi is the active network. */
    public static void joinWifi() {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Lets Paho's MqttAndroidClient bind to its service, as the host would. */
    private static void serveMqttBinding() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent().setClassName(app, MqttService.class.getName());
        // Each call creates a new MqttService and replaces the binding that was served before.
        MqttService service = Robolectric.buildService(MqttService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MqttService.class), service.onBind(bind));
    }

    /** The text of the last toast the app showed (its toasts carry a TextView of their own), or null. */
    public static String latestToast() {
        // Toasts the app posted to the main looper show only after it runs.
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with its own TextView is read from that view; otherwise Robolectric's recorded
        // text is used.
        return toast.getView() instanceof TextView
                ? ((TextView) toast.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    /** Whether a TextView of the dialog shows exactly the text. */
    public static boolean showsText(Dialog dialog, String text) {
        return dialog != null && dialog.getWindow() != null && viewWithText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Whether a TextView of the screen shows exactly the text. */
    public static boolean showsText(Activity activity, String text) {
        return viewWithText(activity.getWindow().getDecorView(), text) != null;
    }

    /** The view under root that is a TextView showing exactly the text (a list row, a dialog button), or null. */
    public static View viewWithText(View root, String text) {
        // Search is depth-first: the root first, then children in order. The first match wins.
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

    /** Opens LoginActivity as the launcher does, with Paho's binding served, and accepts the agreement. */
    public static LoginActivity openLogin() {
        serveMqttBinding();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The latest dialog after setup is taken to be the agreement dialog, and its positive
        // button accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        CheckBox agree = login.findViewById(R.id.cb_agree);
        // A click toggles the box, so it is clicked only when unchecked.
        if (!agree.isChecked()) agree.performClick();
        return login;
    }

    /** Types the account and password into LoginActivity and submits them. */
    public static void logIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.et_user)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_submit).performClick();
    }

    /** Logs in as the stand-ins' user through LoginActivity, opens MainActivity and waits for its cloud MQTT link. */
    public static MainActivity logInToMain() {
        LoginActivity login = openLogin();
        logIn(login, StandIns.USER, StandIns.PASSWORD);
        if (!waitFor(login::isFinishing, 20000)) throw new AssertionError("log-in did not finish");
        // open also creates MyMqttService if the log-in started it. The wait below needs that
        // service.
        MainActivity main = open(login, MainActivity.class);
        if (!waitFor(MyMqttService::isServerConnected, 20000)) throw new AssertionError("no cloud MQTT link");
        return main;
    }

    /** Shows MainActivity's tab of that bottom-bar item, as a tap on it does. */
    public static MainActivity showTab(MainActivity main, int navItem) {
        main.navView.setSelectedItemId(navItem);
        // Runs the fragment switch that the selection posted.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Shows MainActivity's Mgmt tab, clicks the entry {@code entryId} and opens the screen it starts. */
    public static <T extends Activity> T openFromMgmt(MainActivity main, int entryId, Class<T> screen) {
        showTab(main, R.id.navigation_mgmt);
        // This drains every pending start, so the open below sees only the screen the entry click
        // starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the Home tab asked for before are not followed
        }
        // The Mgmt tab's fragment must sit at index 2 of fragments.
        main.fragments.get(2).requireView().findViewById(entryId).performClick();
        return open(main, screen);
    }

    /**
     * Opens the screen that {@code from} started last, as the host does: the first start of MyMqttService creates
     * it; later starts go to the running service (which does nothing on a start), not to a new one.
     */
    public static <T extends Activity> T open(Activity from, Class<T> expected) {
        return openController(from, expected).get();
    }

    /** Like open, with the screen's controller, for a test that moves the screen through its life cycle. */
    public static <T extends Activity> ActivityController<T> openController(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the intent, so each started screen can be opened once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        ActivityController<T> screen = Robolectric.buildActivity(expected, next).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // All pending service starts are consumed. Only the first MyMqttService start creates a
        // service; any other start is dropped.
        for (Intent start; (start = app.getNextStartedService()) != null; ) {
            if (!serviceRunning && MyMqttService.class.getName().equals(start.getComponent().getClassName())) {
                Robolectric.buildService(MyMqttService.class, start).create();
                serviceRunning = true;
            }
        }
        return screen;
    }

    /**
     * Measures and lays out the views at a phone's width, tall enough that a list binds all its rows, as a frame
     * would.
     */
    public static void layOut(View view) {
        // 100000 px exact height, so a RecyclerView lays out and binds every row that fits, not
        // just a screenful.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 100000);
    }

    /** The row of a list (RecyclerView) that shows the text, after laying the list out; null when none does. */
    public static View rowWithText(RecyclerView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the list's direct child (the whole row), not the TextView that matched.
            if (viewWithText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** The dialog shown last, among those still showing, that passes the test; null when none does. */
    public static Dialog latestDialog(Predicate<Dialog> test) {
        // Dismissed dialogs stay in this list in the order shown, hence the reverse walk and the
        // isShowing check.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && test.test(shown.get(i))) return shown.get(i);
        }
        return null;
    }

    /** The dialog of that type shown last, among those still showing; null when none is. */
    public static <T extends Dialog> T latestDialog(Class<T> type) {
        // A null from the search casts to null.
        return type.cast(latestDialog(type::isInstance));
    }

    /** The showing dialog (CommonDialog) of that title, shown last; null when none. */
    public static Dialog dialogTitled(String title) {
        // The instanceof check also rejects a dialog with no title view (null).
        return latestDialog(d -> d.findViewById(R.id.tv_dialog_title) instanceof TextView
                && title.contentEquals(((TextView) d.findViewById(R.id.tv_dialog_title)).getText()));
    }

    /** Waits for the dialog of that title (CommonDialog) and confirms it; the dialog. */
    public static Dialog confirmDialogTitled(String title) {
        if (!waitFor(() -> dialogTitled(title) != null, 10000)) throw new AssertionError("no dialog " + title);
        // Looked up again because the lambda above cannot hand its result out.
        Dialog d = dialogTitled(title);
        d.findViewById(R.id.btn_dialog_positive).performClick();
        return d;
    }

    /** Waits for the edit-text dialog (CommonEditTextDialog), types the text into it and confirms it. */
    public static void enterText(String text) {
        Predicate<Dialog> editText = d -> d.findViewById(R.id.et_dialog_input) != null;
        if (!waitFor(() -> latestDialog(editText) != null, 5000)) throw new AssertionError("no edit-text dialog");
        Dialog d = latestDialog(editText);
        ((EditText) d.findViewById(R.id.et_dialog_input)).setText(text);
        d.findViewById(R.id.btn_dialog_positive).performClick();
        // Runs what the confirm posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the screen's loading dialog has been shown and is gone again. */
    public static boolean loaded(MyActivity screen) {
        // False until the screen has created its loading dialog, so a screen that has not started
        // loading is not taken as loaded.
        return screen.loadingDialog != null && !screen.loadingDialog.isShowing();
    }

    /** Waits for the app to start a screen (from any of its contexts) whose intent passes the test; that intent. */
    public static Intent appStarted(Predicate<Intent> test) {
        // One-slot array as a holder the lambda can write to.
        Intent[] found = new Intent[1];
        if (!waitFor(() -> {
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // Started intents that fail the test are consumed and lost. Polling stops consuming
            // once a match is found.
            for (Intent i; found[0] == null && (i = app.getNextStartedActivity()) != null; ) {
                if (test.test(i)) found[0] = i;
            }
            return found[0] != null;
        }, 10000)) throw new AssertionError("the screen was not started");
        return found[0];
    }
}
