package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.CloudServer;
import stubs.server.StandIns;

/** Jobs B1, B3, B4: places, kept through the cloud's REST API. */
public class PlaceJobTest extends JobTestBase {
    /** PlaceMgmt as Home's place name opens it, once its list is loaded. */
    private PlaceMgmtActivity openPlaces() {
        MainActivity main = AppHost.logInToMain();
        main.findViewById(R.id.tv_place).performClick();
        PlaceMgmtActivity places = AppHost.open(main, PlaceMgmtActivity.class);
        // Home is the stub's place. Its row must be bound, not just the list filled.
        assertTrue(waitFor(() -> !places.placeList.isEmpty() && AppHost.rowWithText(places.recyclerView, "Home") != null, 15000));
        return places;
    }

    /** Picks an entry of the ChoiceDialog shown last. */
    private static void choose(String text) {
        // Throws NullPointerException if no row shows the text.
        AppHost.rowWithText(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view), text).performClick();
    }

    private static String dialogTitle() {
        TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title);
        // Returns null when the latest dialog has no title view, as with a choice list.
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void placeWithoutAPlaceLogsInToPlaceMgmtAndCreatesItsFirstPlace() {
        // A new account with no place, so log-in lands on PlaceMgmt instead of Main.
        stubs.cloud.addUser("newbie", "newbie123", "13900000000", "newbie@example.com");
        LoginActivity login = AppHost.openLogin();
        AppHost.logIn(login, "newbie", "newbie123");
        assertTrue("log-in did not finish", waitFor(login::isFinishing, 15000));
        PlaceMgmtActivity places = AppHost.open(login, PlaceMgmtActivity.class);
        assertTrue(waitFor(() -> AppHost.loaded(places), 15000));

        places.findViewById(R.id.tv_title_bar_back).performClick();
        // Back is refused and an error dialog is shown instead.
        assertFalse("Back must be blocked while there is no place", places.isFinishing());
        assertEquals(places.getString(R.string.error), dialogTitle());

        places.addButton.performClick();
        assertEquals(places.getString(R.string.place_mgmt_add), dialogTitle());
        // The name is typed into the add dialog. After creating the place, the app asks about
        // adding devices.
        AppHost.enterText("Cottage");
        assertTrue(waitFor(() -> AppHost.dialogTitled(places.getString(R.string.place_mgmt_add_devices_title)) != null, 15000));
        assertTrue(waitFor(() -> AppHost.rowWithText(places.recyclerView, "Cottage") != null, 15000));
        assertEquals("the new place becomes current", "Cottage", LoginUtils.getCurrentPlace().getEnvName());
    }

    @Test
    public void placeIsRenamedItsKeyCopiedAndItIsDeleted() {
        PlaceMgmtActivity places = openPlaces();
        String key = stubs.place.envKey;

        AppHost.rowWithText(places.recyclerView, "Home").findViewById(R.id.tv_copy).performClick();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the place key, not its name, on the clipboard.
        assertEquals(key, cm.getPrimaryClip().getItemAt(0).getText().toString());

        AppHost.rowWithText(places.recyclerView, "Home").findViewById(R.id.tv_name).performClick();
        choose(places.getString(R.string.rename));
        AppHost.enterText("Flat");
        assertTrue(waitFor(() -> AppHost.rowWithText(places.recyclerView, "Flat") != null, 15000));
        // The rename must reach the cloud stub, not only the list.
        assertEquals("Flat", stubs.place.envName);

        AppHost.rowWithText(places.recyclerView, "Flat").findViewById(R.id.tv_name).performClick();
        choose(places.getString(R.string.del));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        // Deleting the only place leaves the list empty once it reloads.
        assertTrue(waitFor(() -> places.placeList.isEmpty() && AppHost.loaded(places), 15000));
        assertNull("deleting the current place clears it", LoginUtils.getCurrentPlace());
    }

    @Test
    public void placeIsHandedOverWithTheImageCodeAndTheCodeSentToTheOtherAccount() {
        // The other account is reached by its phone number, and the code is sent there.
        CloudServer.User other = stubs.cloud.addUser("other", "other123", "13900000001", "other@example.com");
        PlaceMgmtActivity places = openPlaces();
        AppHost.rowWithText(places.recyclerView, "Home").findViewById(R.id.tv_name).performClick();
        choose(places.getString(R.string.handover));
        PlaceHandoverActivity handover = AppHost.open(places, PlaceHandoverActivity.class);

        handover.accountEditText.setText(other.phone);
        handover.codeButton.performClick();
        Dialog captcha = ShadowDialog.getLatestDialog();
        String session = LoginUtils.getSessionToken();
        // Image codes are kept per session token, so the code is read back from the stub for this
        // session.
        assertTrue("no image code drawn", waitFor(() -> stubs.cloud.imageCode(session) != null, 15000));
        ((EditText) captcha.findViewById(R.id.et_image_code)).setText(stubs.cloud.imageCode(session));
        captcha.findViewById(R.id.tv_ok).performClick();
        assertTrue(waitFor(() -> stubs.cloud.outbox(other.phone) != null, 15000));
        assertTrue(waitFor(() -> handover.getString(R.string.place_handover_send_code_success).equals(AppHost.latestToast()), 15000));

        // The outbox holds the code the cloud sent to the other phone.
        handover.codeEditText.setText(stubs.cloud.outbox(other.phone));
        handover.submitButton.performClick();
        assertTrue(waitFor(() -> AppHost.dialogTitled(handover.getString(R.string.success)) != null, 15000));
        // Admin moves to the other user, and the place stops being current for this one.
        assertEquals(other, stubs.place.admin);
        assertNull("the handed-over place was current", LoginUtils.getCurrentPlace());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(handover.isFinishing());
    }

    @Test
    public void placeHandoverToAnUnknownAccountClosesTheCaptchaAndShowsTheServersMessage() {
        PlaceMgmtActivity places = openPlaces();
        AppHost.rowWithText(places.recyclerView, "Home").findViewById(R.id.tv_name).performClick();
        choose(places.getString(R.string.handover));
        PlaceHandoverActivity handover = AppHost.open(places, PlaceHandoverActivity.class);
        handover.accountEditText.setText("nobody@example.com");
        handover.codeButton.performClick();
        Dialog captcha = ShadowDialog.getLatestDialog();
        String session = LoginUtils.getSessionToken();
        assertTrue(waitFor(() -> stubs.cloud.imageCode(session) != null, 15000));
        ((EditText) captcha.findViewById(R.id.et_image_code)).setText(stubs.cloud.imageCode(session));
        captcha.findViewById(R.id.tv_ok).performClick();
        assertTrue(waitFor(() -> "account not registered".equals(AppHost.latestToast()), 15000));
        // On the server's refusal the captcha closes, and admin stays with the original user.
        assertFalse(captcha.isShowing());
        assertEquals(StandIns.USER, stubs.place.admin.username);
    }
}
