package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import com.blankj.utilcode.util.LanguageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.HttpUrl;
import stubs.server.StandIns;

/** The account jobs of the Me tab: A5 password, A7 sessions, A8 log out, A9 delete / withdraw, A10 feedback, A11 language. */
public class AccountMeJobsTest extends JobTestBase {
    /** Logs in through Login and opens Main's Me tab; its root view. */
    private View openMe() {
        MainActivity main = AppHost.showTab(AppHost.logInToMain(), R.id.navigation_me);
        // Index 3 of Main's fragments is cast to PersonalFragment, so a change in the tab order
        // fails this cast first.
        View me = ((PersonalFragment) main.fragments.get(3)).rootView;
        assertTrue(me.isShown());
        return me;
    }

    /**
     * The view's context must be an Activity, or the cast fails. After the tap, the activity the
     * tap started from it is opened and returned.
     */
    private static <T extends Activity> T click(View view, Class<T> opens) {
        view.performClick();
        return AppHost.open((Activity) view.getContext(), opens);
    }

    /**
     * Login is shown (the app opens it from its own context, on a new task), the session is cleared here (cookies
     * too) and ended on the cloud.
     */
    private Intent assertBackAtLogin(String session) {
        // Only the component's class name is matched, so the start counts whatever flags or
        // context the app uses.
        Intent login = AppHost.appStarted(i -> i.getComponent() != null
                && LoginActivity.class.getName().equals(i.getComponent().getClassName()));
        assertNull(LoginUtils.getLoginSession());
        // The cookies go with the session: the app's cookie jar must hold nothing for the cloud's
        // base URL.
        assertTrue(MyApplication.cookieJar.loadForRequest(HttpUrl.get(stubs.cloud.getBaseUrl())).isEmpty());
        // This is checked on the stub cloud, so a log-out that clears only local state fails here.
        assertFalse(stubs.cloud.loggedIn(session));
        return login;
    }

    /** Another phone of the same user logs in (plain HTTP, as that phone's app would). */
    private void logInElsewhere() throws Exception {
        // This goes round the app's client and its cookie jar, so the app's own session stays as
        // it was. "Tablet" is the clientInfo the sessions test later finds as "Android/Tablet".
        HttpURLConnection c = (HttpURLConnection) new URL(stubs.cloud.getBaseUrl() + "/loginPassword").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + StandIns.USER + "&password=" + StandIns.PASSWORD + "&clientType=1&clientInfo=Tablet")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        // The body is read to the end so the login is finished on the stub before the app lists
        // the sessions.
        c.getInputStream().readAllBytes();
    }

    @Test
    public void changeThePasswordWithTheOldOneThenLogInAgain() {
        PrivacyActivity privacy = click(openMe().findViewById(R.id.tv_privacy), PrivacyActivity.class);
        ModifyPasswordActivity modify = click(privacy.findViewById(R.id.tv_password), ModifyPasswordActivity.class);
        ((EditText) modify.findViewById(R.id.et_password_old)).setText("wrong99");
        ((EditText) modify.findViewById(R.id.et_password)).setText("changed1");
        ((EditText) modify.findViewById(R.id.et_password_confirm)).setText("changed1");
        modify.findViewById(R.id.btn_submit).performClick();
        // A wrong old password is refused with a toast and leaves the stub user's password
        // unchanged.
        assertTrue(waitFor(() -> "wrong password".equals(AppHost.latestToast()), 10000));
        assertEquals(StandIns.PASSWORD, stubs.user.password);

        ((EditText) modify.findViewById(R.id.et_password_old)).setText(StandIns.PASSWORD);
        modify.findViewById(R.id.btn_submit).performClick();
        // The app goes to Login only once the success dialog is confirmed. Login shows the
        // username already filled in.
        AppHost.confirmDialogTitled(modify.getString(R.string.find_password_success_title));
        assertEquals("changed1", stubs.user.password);
        LoginActivity login = AppHost.open(modify, LoginActivity.class);
        assertEquals(StandIns.USER, ((EditText) login.findViewById(R.id.et_user)).getText().toString());
    }

    @Test
    public void endAnotherSessionThenSeeTheLoginHistory() throws Exception {
        logInElsewhere();
        SessionActivity sessions = click(openMe().findViewById(R.id.tv_session), SessionActivity.class);
        RecyclerView list = sessions.findViewById(R.id.recycler_view);
        assertTrue("sessions not listed", waitFor(() -> AppHost.viewWithText(list, "Android/Tablet") != null
                && AppHost.viewWithText(list, sessions.getString(R.string.session_current)) != null, 10000));
        // The city comes from the stub cloud for the session's IP. It can arrive after the rows,
        // so it gets its own wait.
        assertTrue("no city for the IP", waitFor(() -> AppHost.viewWithText(list, stubs.cloud.city) != null, 10000));

        View other = AppHost.rowWithText(list, "Android/Tablet");
        other.findViewById(R.id.btn_delete).performClick();
        // Ending a session asks first, in a dialog titled with R.string.tips.
        AppHost.confirmDialogTitled(sessions.getString(R.string.tips));
        assertTrue("the other session is still listed",
                waitFor(() -> AppHost.viewWithText(list, "Android/Tablet") == null, 10000));
        assertEquals("ok", AppHost.latestToast());
        // Ending another session must leave this phone logged in.
        assertTrue(LoginUtils.getLoginSession() != null);

        sessions.findViewById(R.id.btn_title_bar_action).performClick();
        HistoryActivity history = AppHost.open(sessions, HistoryActivity.class);
        View log = history.findViewById(R.id.recycler_view);
        assertTrue("the ended session is not in the history", waitFor(() -> AppHost.viewWithText(log, "Android/Tablet") != null
                && AppHost.viewWithText(log, stubs.cloud.city + "/127.0.0.1") != null, 10000));
    }

    @Test
    public void logOutFromMeClearsTheSessionAndShowsLogin() {
        View me = openMe();
        String session = LoginUtils.getSessionToken();
        me.findViewById(R.id.tv_logout).performClick();
        AppHost.confirmDialogTitled(RuntimeEnvironment.getApplication().getString(R.string.personal_logout_title));
        assertBackAtLogin(session);
    }

    @Test
    public void deleteTheAccountFromPrivacy() {
        PrivacyActivity privacy = click(openMe().findViewById(R.id.tv_privacy), PrivacyActivity.class);
        String session = LoginUtils.getSessionToken();
        privacy.findViewById(R.id.tv_delete).performClick();
        AppHost.confirmDialogTitled(privacy.getString(R.string.privacy_delete_title));
        assertBackAtLogin(session);
        // Deleting removes the user from the stub cloud as well as ending the session.
        assertNull(stubs.cloud.user(StandIns.USER));
    }

    @Test
    public void withdrawConsentLogsOutAndTheAgreementIsAskedAgain() {
        PrivacyActivity privacy = click(openMe().findViewById(R.id.tv_privacy), PrivacyActivity.class);
        RevokeActivity revoke = click(privacy.findViewById(R.id.tv_revoke), RevokeActivity.class);
        String session = LoginUtils.getSessionToken();
        revoke.findViewById(R.id.btn_revoke).performClick();
        AppHost.confirmDialogTitled(revoke.getString(R.string.revoke_confirm_title));
        Intent login = assertBackAtLogin(session);
        // Withdrawing consent clears the accepted agreement, so Login asks for it again.
        assertFalse(AppStorage.isAgreementAccepted());
        // Robolectric records the start but does not launch it, so Login is built here from the
        // very intent the app started.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertEquals(revoke.getString(R.string.splash_agreement_title),
                ((TextView) asked.findViewById(R.id.tv_dialog_title)).getText().toString());
    }

    @Test
    public void feedbackShowsTheVendorsContacts() {
        PrivacyActivity privacy = click(openMe().findViewById(R.id.tv_privacy), PrivacyActivity.class);
        FeedbackActivity feedback = click(privacy.findViewById(R.id.tv_feedback), FeedbackActivity.class);
        assertTrue(AppHost.showsText(feedback, feedback.getString(R.string.oem_phone)));
        assertTrue(AppHost.showsText(feedback, feedback.getString(R.string.oem_mail)));
        assertTrue(AppHost.showsText(feedback, feedback.getString(R.string.oem_web)));
    }

    /** Me -> Language: picks the language named; Main as it opens after the switch, on its Me tab. */
    private static View chooseLanguage(View me, String language, Locale locale) {
        me.findViewById(R.id.tv_language).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        RecyclerView list = choice.findViewById(R.id.recycler_view);
        assertTrue("no languages listed", waitFor(() -> AppHost.rowWithText(list, language) != null, 5000));
        AppHost.rowWithText(list, language).performClick();
        choice.findViewById(R.id.btn_ok).performClick();
        // The chosen locale must be the one the library applied.
        assertEquals(locale, LanguageUtils.getAppliedLanguage());

        // the library recreates the open screens (which Robolectric does not follow): Main as it opens now
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(locale.getLanguage(), main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        main.findViewById(R.id.navigation_me).performClick();
        // Idling the main looper runs the tab switch, so rootView is the Me tab now shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ((PersonalFragment) main.fragments.get(3)).rootView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void switchToChineseThenThePoliciesAreAskedInChineseAndBackToEnglish() {
        View me = openMe();
        assertEquals(StandIns.USER, text(me, R.id.tv_name));
        // This must match the build's version name. The agreement URL below carries it as
        // appVersionNum 33902, that is 3×10000 + 39×100 + 2.
        assertEquals("3.39.2", text(me, R.id.tv_version));
        assertEquals("Log out", text(me, R.id.tv_logout));

        me = chooseLanguage(me, RuntimeEnvironment.getApplication().getString(R.string.language_zh), Locale.SIMPLIFIED_CHINESE);
        assertEquals("退出登录", text(me, R.id.tv_logout));
        assertEquals("语言", text(me, R.id.tv_language));
        PrivacyActivity privacy = click(me.findViewById(R.id.tv_privacy), PrivacyActivity.class);
        AgreementActivity page = click(privacy.findViewById(R.id.tv_agreement), AgreementActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // After the switch, the agreement is asked of the cloud with language=zh-CN.
        assertTrue(url, url.startsWith(stubs.cloud.getBaseUrl() + "/agreement?manufacturer=ExampleVendor&language=zh-CN"));
        assertTrue(url, url.contains("&appVersion=3.39.2&appVersionNum=33902"));

        // The row is found by its literal name "English", as the list shows it while the app is in
        // Chinese.
        me = chooseLanguage(me, "English", Locale.ENGLISH);
        assertEquals("Log out", text(me, R.id.tv_logout));
        assertEquals(StandIns.USER, text(me, R.id.tv_name));
    }
}
