package cn.soltera.app.android.marshmallow_home;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.ui.LoginActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandIns;

/**
 * The README's start command: starts the stand-ins, runs the app in Robolectric from LoginActivity behind the
 * integrity check, accepts the agreement, logs in with the stand-ins' user and prints the texts of each screen shown.
 * Not a test (no *Test name): run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        StandIns stubs = StandIns.start();
        try {
            AppHost.freshStart();
            LoginActivity login = AppHost.openLogin();
            // The agreement dialog is still the latest one after openLogin clicked it, so its
            // views can be printed.
            print("LoginActivity, agreement dialog (accepted)", ShadowDialog.getLatestDialog().getWindow().getDecorView());
            print("LoginActivity", login);
            AppHost.logIn(login, StandIns.USER, StandIns.PASSWORD);
            if (!waitFor(login::isFinishing, 20000)) {
                print("LoginActivity, log-in did not finish", login);
                return;
            }
            MainActivity main = AppHost.open(login, MainActivity.class);
            // The result is ignored: after 20 s the Home tab is printed as it is, whether or not
            // the text appeared.
            waitFor(() -> AppHost.showsText(main, "Living room"), 20000);
            print("MainActivity, Home tab", main);
        } finally {
            stubs.stop();
        }
    }

    private static void print(String title, Activity activity) {
        print(title, activity.getWindow().getDecorView());
    }

    private static void print(String title, View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("=== " + title + " ===");
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        // INVISIBLE and GONE views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // An empty EditText prints its hint, so empty fields still show what they are for.
            CharSequence text = view instanceof EditText && ((EditText) view).getText().length() == 0
                    ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
