package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.CloudServer;
import stubs.server.StandIns;

/** Jobs B1, B3, B4: places on the cloud (HTTP only; no MQTT service is created). */
public class PlaceJobTest extends JobTestBase {
    /** PlaceMgmt as Home's place name opens it, once its list is loaded. */
    private PlaceMgmtActivity openPlaces() {
        MainActivity main = AppHost.logInToMain();
        main.findViewById(R.id.tv_place).performClick();
        PlaceMgmtActivity places = AppHost.open(main, PlaceMgmtActivity.class);
        assertTrue(waitFor(() -> !places.placeList.isEmpty() && AppHost.rowWithText(places.recyclerView, "Home") != null, 15000));
        return places;
    }

    private static Dialog typeInto(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_dialog_input)).setText(text);
        d.findViewById(R.id.btn_dialog_positive).performClick();
        return d;
    }

    /** Picks an entry of the ChoiceDialog shown last. */
    private static void choose(String text) {
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.tv_name);
            if (tv.getText().toString().equals(text)) {
                rv.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    private static boolean loading(Activity a) {
        return ((cn.soltera.app.android.marshmallow_home.ui.MyActivity) a).loadingDialog != null
                && ((cn.soltera.app.android.marshmallow_home.ui.MyActivity) a).loadingDialog.isShowing();
    }

    /** Whether a dialog with this title is showing. */
    private static boolean shown(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.tv_dialog_title);
            if (d.isShowing() && t != null && title.contentEquals(t.getText())) {
                return true;
            }
        }
        return false;
    }

    private static String dialogTitle() {
        TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void placeWithoutAPlaceLogsInToPlaceMgmtAndCreatesItsFirstPlace() {
        stubs.cloud.addUser("newbie", "newbie123", "13900000000", "newbie@example.com");
        LoginActivity login = AppHost.openLogin();
        AppHost.logIn(login, "newbie", "newbie123");
        assertTrue("log-in did not finish", waitFor(login::isFinishing, 15000));
        PlaceMgmtActivity places = AppHost.open(login, PlaceMgmtActivity.class);
        assertTrue(waitFor(() -> !loading(places), 15000));

        places.findViewById(R.id.tv_title_bar_back).performClick();
        assertFalse("Back must be blocked while there is no place", places.isFinishing());
        assertEquals(places.getString(R.string.error), dialogTitle());

        places.addButton.performClick();
        assertEquals(places.getString(R.string.place_mgmt_add), dialogTitle());
        typeInto("Cottage");
        assertTrue(waitFor(() -> shown(places.getString(R.string.place_mgmt_add_devices_title)), 15000));
        assertTrue(waitFor(() -> AppHost.rowWithText(places.recyclerView, "Cottage") != null, 15000));
        assertEquals("the new place becomes current", "Cottage", LoginUtils.getCurrentPlace().getEnvName());
    }

    @Test
    public void placeIsRenamedItsKeyCopiedAndItIsDeleted() {
        PlaceMgmtActivity places = openPlaces();
        String key = stubs.place.envKey;

        AppHost.rowWithText(places.recyclerView, "Home").findViewById(R.id.tv_copy).performClick();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(key, cm.getPrimaryClip().getItemAt(0).getText().toString());

        AppHost.rowWithText(places.recyclerView, "Home").findViewById(R.id.tv_name).performClick();
        choose(places.getString(R.string.rename));
        typeInto("Flat");
        assertTrue(waitFor(() -> AppHost.rowWithText(places.recyclerView, "Flat") != null, 15000));
        assertEquals("Flat", stubs.place.envName);

        AppHost.rowWithText(places.recyclerView, "Flat").findViewById(R.id.tv_name).performClick();
        choose(places.getString(R.string.del));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue(waitFor(() -> places.placeList.isEmpty() && !loading(places), 15000));
        assertNull("deleting the current place clears it", LoginUtils.getCurrentPlace());
    }

    @Test
    public void placeIsHandedOverWithTheImageCodeAndTheCodeSentToTheOtherAccount() {
        CloudServer.User other = stubs.cloud.addUser("other", "other123", "13900000001", "other@example.com");
        PlaceMgmtActivity places = openPlaces();
        AppHost.rowWithText(places.recyclerView, "Home").findViewById(R.id.tv_name).performClick();
        choose(places.getString(R.string.handover));
        PlaceHandoverActivity handover = AppHost.open(places, PlaceHandoverActivity.class);

        handover.accountEditText.setText(other.phone);
        handover.codeButton.performClick();
        Dialog captcha = ShadowDialog.getLatestDialog();
        String session = LoginUtils.getSessionToken();
        assertTrue("no image code drawn", waitFor(() -> stubs.cloud.imageCode(session) != null, 15000));
        ((EditText) captcha.findViewById(R.id.et_image_code)).setText(stubs.cloud.imageCode(session));
        captcha.findViewById(R.id.tv_ok).performClick();
        assertTrue(waitFor(() -> stubs.cloud.outbox(other.phone) != null, 15000));
        assertTrue(waitFor(() -> handover.getString(R.string.place_handover_send_code_success).equals(AppHost.latestToast()), 15000));

        handover.codeEditText.setText(stubs.cloud.outbox(other.phone));
        handover.submitButton.performClick();
        assertTrue(waitFor(() -> shown(handover.getString(R.string.success)), 15000));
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
        assertFalse(captcha.isShowing());
        assertEquals(StandIns.USER, stubs.place.admin.username);
    }
}
