package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;

import org.robolectric.RuntimeEnvironment;

/** C12: a scene's card, confirmed in its pop-up, runs the scene at the gateway (q30): Scene executed. */
public class HomeSceneTest extends JobTestBase {
    @Test
    public void sceneCardRunsTheSceneAfterConfirming() {
        MainActivity main = AppHost.logInToMain();
        HomeFragment home = HomeDriver.syncedHome(main);
        HomeDriver.selectRoomTab(home.roomTabs, "All rooms");
        // The scene card shows only once the All rooms tab is filled from the gateway. If it never
        // shows, the message lists the texts on screen.
        assertTrue(HomeDriver.texts(main), waitFor(() -> showsText(main, "All off"), 2000));
        HomeDriver.tapCard(main, "All off");
        // The confirmation is a PopupWindow, not a Dialog, so it is looked up through the
        // application's shadow.
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(confirm != null && confirm.isShowing());
        // The light starts on, so reading 0 later can come only from the confirmed scene.
        assertEquals("nothing runs before the confirmation", 1, stubs.gateway.deviceBySn("LT-0001").optInt("on"));
        confirm.getContentView().findViewById(R.id.btn_confirm).performClick();
        assertTrue(waitFor(() -> "Scene executed".equals(AppHost.latestToast()), 5000));
        assertEquals("the scene turned the light off", 0, stubs.gateway.deviceBySn("LT-0001").optInt("on"));
    }
}
