package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.wiget.HumanVerificationDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import stubs.server.StandIns;

/** A3 register, A4 recover a forgotten password, A6 read the agreement: the jobs a user reaches from Login. */
public class AccountJobsTest extends JobTestBase {
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The session the cloud keeps for this app (its cookie). */
    private String session() {
        // The app's own OkHttp cookie jar is read for the cloud's base URL. The cloud keys the
        // image code by this SESSION value.
        for (Cookie c : HttpRequest.getClient().cookieJar().loadForRequest(HttpUrl.get(stubs.cloud.getBaseUrl()))) {
            if (c.name().equals("SESSION")) return c.value();
        }
        return null;
    }

    /** Reads the image code the open human verification shows and confirms it. */
    private void passHumanVerification() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HumanVerificationDialog && dialog.isShowing());
        HumanVerificationDialog verification = (HumanVerificationDialog) dialog;
        // A shown image means the cloud has issued a code for this session, so imageCode can
        // answer.
        assertTrue("no image code shown", waitFor(() -> verification.codeImage.getDrawable() != null, 10000));
        verification.codeInput.setText(stubs.cloud.imageCode(session()));
        verification.findViewById(R.id.tv_ok).performClick();
    }

    /** Logs in on the Login screen the job ended on, pre-filled with the account; the screen it opens. */
    private String logInAgain(LoginActivity login, String account, String password) {
        assertEquals(account, ((EditText) login.findViewById(R.id.et_user)).getText().toString());
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_submit).performClick();
        assertTrue("log-in did not finish: " + AppHost.latestToast(), waitFor(login::isFinishing, 10000));
        assertNotNull(LoginUtils.getLoginSession());
        // A short class name relative to the package, e.g. ".ui.MainActivity".
        return shadowOf(login).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void registerByPhoneWithTheSmsCodeThenLogInWithTheNewAccount() {
        String phone = "13900000001";
        LoginActivity login = AppHost.openLogin();
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity register = AppHost.open(login, RegisterActivity.class);
        type(register, R.id.et_phone, phone);
        register.findViewById(R.id.btn_sms_code).performClick();
        passHumanVerification();
        assertTrue("no SMS code sent", waitFor(() -> stubs.cloud.outbox(phone) != null, 10000));
        // The disabled button shows the app took the send as successful and started its countdown.
        assertTrue(waitFor(() -> !register.findViewById(R.id.btn_sms_code).isEnabled(), 5000));

        type(register, R.id.et_phone_verification_code, stubs.cloud.outbox(phone));
        type(register, R.id.et_phone_password, "secret1");
        type(register, R.id.et_phone_password_confirm, "secret1");
        register.findViewById(R.id.btn_phone).performClick();
        AppHost.confirmDialogTitled(register.getString(R.string.register_success_title));
        assertNotNull(stubs.cloud.user(phone));

        // a new account has no place yet: log-in leads to creating one
        assertEquals(".ui.PlaceMgmtActivity", logInAgain(AppHost.open(register, LoginActivity.class), phone, "secret1"));
    }

    @Test
    public void codesForAnAccountAlreadyHeldAreRefusedWithTheServersMessage() {
        LoginActivity login = AppHost.openLogin();
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity register = AppHost.open(login, RegisterActivity.class);
        type(register, R.id.et_phone, StandIns.PHONE);
        register.findViewById(R.id.btn_sms_code).performClick();
        passHumanVerification();
        assertTrue(waitFor(() -> "account already registered".equals(AppHost.latestToast()), 10000));
        // The verification dialog is gone and the button is enabled again, so the user can retry
        // after a refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(register.findViewById(R.id.btn_sms_code).isEnabled());
        assertNull(stubs.cloud.outbox(StandIns.PHONE));
    }

    @Test
    public void recoverAForgottenPasswordByMailCodeThenLogInWithIt() {
        LoginActivity login = AppHost.openLogin();
        login.findViewById(R.id.tv_forget_password).performClick();
        FindPasswordActivity find = AppHost.open(login, FindPasswordActivity.class);
        find.findViewById(R.id.tv_mail_tab).performClick();
        type(find, R.id.et_mail, StandIns.EMAIL);
        find.findViewById(R.id.btn_mail_code).performClick();
        passHumanVerification();
        assertTrue("no mail code sent", waitFor(() -> stubs.cloud.outbox(StandIns.EMAIL) != null, 10000));

        type(find, R.id.et_mail_verification_code, stubs.cloud.outbox(StandIns.EMAIL));
        type(find, R.id.et_mail_password, "newpass1");
        type(find, R.id.et_mail_password_confirm, "newpass1");
        find.findViewById(R.id.btn_mail).performClick();
        AppHost.confirmDialogTitled(find.getString(R.string.find_password_success_title));
        // The cloud holds the new password, checked before the app logs in with it.
        assertEquals("newpass1", stubs.cloud.user(StandIns.USER).password);

        assertEquals(".ui.MainActivity", logInAgain(AppHost.open(find, LoginActivity.class), StandIns.EMAIL, "newpass1"));
    }

    @Test
    public void aWrongCodeIsRefusedWithTheServersMessageAndThePasswordKept() {
        LoginActivity login = AppHost.openLogin();
        login.findViewById(R.id.tv_forget_password).performClick();
        FindPasswordActivity find = AppHost.open(login, FindPasswordActivity.class);
        type(find, R.id.et_phone, StandIns.PHONE);
        find.findViewById(R.id.btn_sms_code).performClick();
        passHumanVerification();
        // the app has the answer (its toast, then the wrong code's, follow in that order) once its countdown runs
        assertTrue(waitFor(() -> stubs.cloud.outbox(StandIns.PHONE) != null
                && !find.findViewById(R.id.btn_sms_code).isEnabled(), 10000));
        type(find, R.id.et_phone_verification_code, "0000");
        type(find, R.id.et_phone_password, "newpass1");
        type(find, R.id.et_phone_password_confirm, "newpass1");
        find.findViewById(R.id.btn_phone).performClick();
        assertTrue("the last toast: " + AppHost.latestToast(),
                waitFor(() -> "wrong verification code".equals(AppHost.latestToast()), 10000));
        assertEquals(StandIns.PASSWORD, stubs.cloud.user(StandIns.USER).password);
        assertFalse(find.isFinishing());
    }

    @Test
    public void theAgreementAndPrivacyLinksLoadThePagesFromTheApiHost() {
        LoginActivity login = AppHost.openLogin();
        login.findViewById(R.id.tv_agreement).performClick();
        AgreementActivity agreement = AppHost.open(login, AgreementActivity.class);
        assertEquals(stubs.cloud.getBaseUrl() + "/agreement?manufacturer=ExampleVendor&language=en-US",
                shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl().replaceAll("&appOs=.*", ""));

        login.findViewById(R.id.tv_privacy).performClick();
        AgreementActivity privacy = AppHost.open(login, AgreementActivity.class);
        // Only the prefix is checked here; the language value is not fixed.
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl()
                .startsWith(stubs.cloud.getBaseUrl() + "/privacy?manufacturer=ExampleVendor&language="));
    }
}
