package cn.soltera.app.android.marshmallow_home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app in Robolectric: follows the screens it starts, creates the services it starts or
 * binds (MyMqttService, Paho's MqttService), and waits for answers from the stand-ins while the main looper runs.
 */
public final class AppHost {
    private AppHost() {
    }

    /**
     * The device as a fresh install has it. Robolectric makes a new Application for each test but keeps static
     * state: blankj's Utils learns the new one (on a device its provider does that before onCreate) and the stores
     * that the app reads through SPUtils start empty.
     */
    public static void freshStart() {
        Utils.init(RuntimeEnvironment.getApplication());
        SPUtils.getInstance("local.cache").clear(true);
        SPUtils.getInstance("login").clear(true);
        AppStorage.clearCache();
    }

    /** Runs the main looper until the condition holds; false when it did not within the time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets Paho's MqttAndroidClient bind to its service, as the host would. */
    public static void serveMqttBinding() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent().setClassName(app, MqttService.class.getName());
        MqttService service = Robolectric.buildService(MqttService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MqttService.class), service.onBind(bind));
    }

    /** Creates the services the app asked to start since the last call. */
    public static void startRequestedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (MyMqttService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(MyMqttService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The text of the last toast the app showed (its toasts carry a TextView of their own), or null. */
    public static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return toast.getView() instanceof android.widget.TextView
                ? ((android.widget.TextView) toast.getView()).getText().toString()
                : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Whether a TextView of the screen shows exactly the text. */
    public static boolean showsText(Activity activity, String text) {
        return containsText(activity.getWindow().getDecorView(), text);
    }

    /** The view under root that is a TextView showing exactly the text (a list row, a dialog button), or null. */
    public static android.view.View viewWithText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean containsText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the screen that {@code from} started last, leaving the services it asks for (MyMqttService on every
     * resume) unstarted: for jobs that need no MQTT.
     */
    public static <T extends Activity> ActivityController<T> followScreen(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Opens the screen that {@code from} started last, as the host would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        startRequestedServices();
        return controller;
    }

    /**
     * Opens the screen that {@code from} started last while the app's services already run: the start requests its
     * onResume makes reach the running services on a device (no new instance), so they are only taken off the queue.
     */
    public static <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedService() != null) {
            // already running
        }
        return activity;
    }
}
