package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;

public class LoginActivityTest extends JobTestBase {
    @Test
    public void agreementIsAskedOnFirstLaunchOnly() {
        // On a fresh launch, before acceptance, the agreement is the latest dialog.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        assertEquals(login.getString(R.string.splash_agreement_title),
                ((TextView) agreement.findViewById(R.id.tv_dialog_title)).getText().toString());
        agreement.findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(AppStorage.isAgreementAccepted());

        // Resetting ensures a dialog left from the first launch cannot be taken for one from the
        // second.
        ShadowDialog.reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog next = ShadowDialog.getLatestDialog();
        // Passes if the second launch shows no dialog, a dialog with no title view, or one with
        // another title.
        assertTrue(next == null || next.findViewById(R.id.tv_dialog_title) == null
                || !login.getString(R.string.splash_agreement_title).equals(
                ((TextView) next.findViewById(R.id.tv_dialog_title)).getText().toString()));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = AppHost.openLogin();
        AppHost.logIn(login, StandIns.USER, "wrong");
        assertTrue(waitFor(() -> AppHost.latestToast() != null, 10000));
        // The toast is the server's message as sent, not a string resource.
        assertEquals("wrong user name or password", AppHost.latestToast());
        assertFalse(login.isFinishing());
        assertFalse(LoginUtils.isLoggedIn());
    }

    @Test
    public void emptyFieldsAreStoppedBeforeAnyRequest() {
        LoginActivity login = AppHost.openLogin();
        AppHost.logIn(login, "", StandIns.PASSWORD);
        // There is no wait: the toast must already be set when logIn returns, so no request went
        // out.
        assertEquals(login.getString(R.string.err_user_null), AppHost.latestToast());
        AppHost.logIn(login, StandIns.USER, "");
        assertEquals(login.getString(R.string.err_password_null), AppHost.latestToast());
        assertNotNull(login.findViewById(R.id.btn_submit));
        assertFalse(login.isFinishing());
        assertFalse(LoginUtils.isLoggedIn());
    }

    /** The saved accounts drop down from the account field's arrow: picked, an account fills both fields; deleted, it is gone. */
    @Test
    public void savedAccountsAreListedPickedAndDeleted() {
        LoginActivity login = AppHost.openLogin();
        EditText user = login.findViewById(R.id.et_user);
        EditText password = login.findViewById(R.id.et_password);
        tapArrow(user);
        assertEquals(login.getString(R.string.login_no_record), AppHost.latestToast());

        ((CheckBox) login.findViewById(R.id.cb_remember_password)).setChecked(true);
        AppHost.logIn(login, StandIns.USER, "wrong");
        assertTrue(waitFor(() -> "wrong user name or password".equals(AppHost.latestToast()), 10000));
        // Both fields are cleared, so whatever fills them can come only from the picked record.
        user.setText("");
        password.setText("");
        tapArrow(user);
        AppHost.rowWithText(savedAccounts(login), StandIns.USER).performClick();
        assertEquals(StandIns.USER, user.getText().toString());
        assertEquals("wrong", password.getText().toString());

        tapArrow(user);
        AppHost.rowWithText(savedAccounts(login), StandIns.USER).findViewById(R.id.iv_login_record_delete).performClick();
        // Deleting removes the stored record, not just its row.
        assertTrue(LoginUtils.loadLoginRecords().isEmpty());
        tapArrow(user);
        assertEquals(login.getString(R.string.login_no_record), AppHost.latestToast());
    }

    /** The list of the saved-accounts pop-up shown last. */
    private static RecyclerView savedAccounts(LoginActivity login) {
        // Takes the latest popup. This throws if no popup was shown.
        return shadowOf(login.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.recycler_view);
    }

    /** A finger lifted over the end of the field, where its arrow is. */
    private static void tapArrow(EditText field) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_UP is sent, 4 px inside the end padding and at half height. For a width of
        // 400 and end padding of 20, x is 376.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getWidth() - field.getPaddingEnd() - 4, field.getHeight() / 2f, 0);
        field.dispatchTouchEvent(up);
        up.recycle();
    }
}
