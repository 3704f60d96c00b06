package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.latestDialog;
import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the Mgmt-tab job tests share: find and click rows and dialogs. */
final class MgmtJobs {
    private MgmtJobs() {
    }

    /** On a subgroup screen (light or curtain), adds Hall, renames the subgroup {@code existing} Main (a rename
     * cancelled first is not kept) and deletes Hall. */
    static void addRenameAndDeleteSubgroups(Activity screen, String existing) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertTrue("subgroups not listed", waitFor(() -> rowWithText(list, existing) != null, 10000));

        screen.findViewById(R.id.btn_title_bar_action).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Hall");
        add.findViewById(R.id.tv_ok).performClick();
        assertTrue("added subgroup not listed", waitFor(() -> rowWithText(list, "Hall") != null, 10000));

        rowWithText(list, existing).findViewById(R.id.btn_modify).performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Main");
        cancelled.onBackPressed();
        rowWithText(list, existing).findViewById(R.id.btn_modify).performClick();
        Dialog modify = ShadowDialog.getLatestDialog();
        assertEquals("a cancelled name is kept", existing, ((TextView) modify.findViewById(R.id.tv_name)).getText().toString());
        modify.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Main");
        modify.findViewById(R.id.tv_ok).performClick();
        assertTrue("renamed subgroup not listed",
                waitFor(() -> rowWithText(list, "Main") != null && rowWithText(list, existing) == null, 10000));

        rowWithText(list, "Hall").findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue("deleted subgroup still listed",
                waitFor(() -> rowWithText(list, "Hall") == null && rowWithText(list, "Main") != null, 10000));
    }

    /** Clicks the row that shows the text in the latest showing dialog that has one. */
    static void clickInDialog(String text) {
        waitFor(() -> rowInDialogs(text) != null, 10000);
        View row = rowInDialogs(text);
        if (row == null) {
            throw new AssertionError("no dialog shows \"" + text + "\"; showing: " + dialogTexts());
        }
        clickRow(row);
    }

    /** The view of that id in the latest showing dialog that has it, or null. */
    static View inDialog(int id) {
        Dialog d = latestDialog(x -> x.findViewById(id) != null);
        return d == null ? null : d.findViewById(id);
    }

    /** Clicks the view of that id in the latest showing dialog that has it. */
    static void clickInDialog(int id) {
        waitFor(() -> inDialog(id) != null, 5000);
        View v = inDialog(id);
        assertNotNull("no dialog has the view", v);
        v.performClick();
    }

    /** The texts of the showing dialogs, for failure messages. */
    static String dialogTexts() {
        StringBuilder shown = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) shown.append(d.getClass().getSimpleName()).append(HomeDriver.texts(d.getWindow().getDecorView()));
        }
        return shown.toString();
    }

    private static View rowInDialogs(String text) {
        Dialog d = latestDialog(x -> {
            AppHost.layOut(x.getWindow().getDecorView());
            return AppHost.showsText(x, text);
        });
        return d == null ? null : AppHost.viewWithText(d.getWindow().getDecorView(), text);
    }

    /** Clicks a list row: the view itself when clickable, else the nearest clickable parent. */
    static void clickRow(View view) {
        View v = view;
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Long-clicks the list row that holds the view. */
    static void longClickRow(View view) {
        View v = view;
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performLongClick();
    }

    static String text(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }
}
