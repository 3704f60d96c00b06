package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.showsText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CardDialog;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;

import org.junit.Test;

/** C3: the Whole-home tab's + card opens CardDialog; the curtain group picked in a room becomes a card of the Whole-home tab. */
public class HomeCardsTest extends JobTestBase {
    @Test
    public void cardDialogAddsThePickedGroupToWholeHome() {
        MainActivity main = AppHost.logInToMain();
        HomeFragment home = HomeDriver.syncedHome(main);
        assertTrue(showsText(main, "Tap + to add cards"));
        // The + card is always the last child of the card list.
        View add = home.cardRecycler.getChildAt(home.cardRecycler.getChildCount() - 1);
        add.performClick();
        CardDialog dialog = AppHost.latestDialog(CardDialog.class);
        View root = dialog.getWindow().getDecorView();
        Spinner rooms = dialog.findViewById(R.id.sp_room);
        // No bound on the search: "Living room" must be among the spinner's rooms, or the loop
        // runs past the end.
        int living = 0;
        while (!rooms.getItemAtPosition(living).toString().equals("Living room")) {
            living++;
        }
        rooms.setSelection(living);
        // Lets the pick relayout the dialog so the room's groups are shown before they are
        // searched.
        HomeDriver.settle();
        assertTrue(HomeDriver.texts(root), waitFor(() -> AppHost.viewWithText(root, "Window") != null, 2000));
        HomeDriver.tapText(root, "Window");
        dialog.findViewById(R.id.btn_ok).performClick();

        assertTrue(HomeDriver.texts(main), waitFor(() -> showsText(main, "Window")
                && showsText(main, "Long-press a card for more options"), 5000));
        // Exactly one card is kept, so the pick is added once, not twice.
        assertEquals("the card is kept", 1, home.cardList.size());
        // The card is also stored under "homeCard", not only shown.
        assertTrue(AppStorage.getString("homeCard").contains("Window"));
    }
}
