package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.LightLevelUtils;

import org.junit.Test;

/** D1: the Quick tab shows the chosen room's devices on its canvas; a selected light's level is dragged and the light
 * is switched off from the bottom controls (q20 at the gateway); after a curtain's travel is dragged, device events still
 * reload the tab. */
public class QuickCanvasTest extends JobTestBase {
    @Test
    public void quickTabSwitchesTheSelectedLightOffInTheChosenRoom() throws Exception {
        View canvas = HomeDriver.openQuickRoom("Living room");
        // Both devices of the room must be drawn before one is tapped. The failure message lists
        // all texts on the canvas.
        assertTrue(HomeDriver.texts(canvas), waitFor(() -> AppHost.viewWithText(canvas, "Ceiling light") != null
                && AppHost.viewWithText(canvas, "Air conditioner") != null, 5000));

        HomeDriver.tapText(canvas, "Ceiling light");
        // Lets the UI work queued by the tap run before the light controls are read.
        HomeDriver.settle();
        CheckedTextView lightOn = canvas.findViewById(R.id.btn_light_on);
        assertEquals(View.VISIBLE, canvas.findViewById(R.id.layout_light).getVisibility());
        assertTrue("the light is on", lightOn.isChecked());
        HomeDriver.drag(canvas.findViewById(R.id.sb_level), 0.3);
        String shown = ((TextView) canvas.findViewById(R.id.tv_level)).getText().toString();
        // A drag to 0.3 of the bar may land just under 30 %, so "29.9…" is accepted too.
        assertTrue(shown, shown.startsWith("30") || shown.startsWith("29.9"));
        assertTrue("the gateway's level is not the one shown " + shown, waitFor(() ->
                LightLevelUtils.formatPercent(stubs.gateway.deviceBySn("LT-0001").optDouble("level")).equals(shown), 5000));
        // The light was checked on above, so this click switches it off.
        lightOn.performClick();
        assertTrue("the gateway's light is still on",
                waitFor(() -> stubs.gateway.deviceBySn("LT-0001").optInt("on") == 0, 5000));

        HomeDriver.tapText(canvas, "Curtain");
        HomeDriver.settle();
        // The rename is made at the gateway only. The new name can appear on the canvas only if
        // the tab reloads after the drag's event.
        stubs.gateway.addDevice(stubs.gateway.deviceBySn("CT-0001").put("name", "Window curtain")); // renamed elsewhere
        HomeDriver.drag(canvas.findViewById(R.id.sb_travel), 0.5); // the gateway tells the change: the tab reloads
        assertTrue(HomeDriver.texts(canvas), waitFor(() -> AppHost.viewWithText(canvas, "Window curtain") != null, 5000));
    }
}
