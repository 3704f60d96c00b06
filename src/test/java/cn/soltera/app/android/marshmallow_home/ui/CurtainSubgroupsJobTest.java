package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.AppHost.rowWithText;
import static cn.soltera.app.android.marshmallow_home.AppHost.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;

/** E7: Mgmt → Curtain subgroups adds, renames and deletes the gateway's curtain subgroups. */
@RunWith(RobolectricTestRunner.class)
public class CurtainSubgroupsJobTest {
    private StandIns stubs;

    @Before
    public void setUp() throws Exception {
        stubs = StandIns.start();
        AppHost.freshStart();
    }

    @After
    public void tearDown() {
        stubs.stop();
    }

    @Test
    public void curtainSubgroupsAreAddedRenamedAndDeletedOnTheGateway() {
        CurtainSubgroupMgmtActivity screen =
                AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_curtain_subgroup, CurtainSubgroupMgmtActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertTrue("subgroups not listed", waitFor(() -> rowWithText(list, "Window") != null, 10000));

        screen.findViewById(R.id.btn_title_bar_action).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Hall");
        add.findViewById(R.id.tv_ok).performClick();
        assertTrue("added subgroup not listed", waitFor(() -> rowWithText(list, "Hall") != null, 10000));

        rowWithText(list, "Window").findViewById(R.id.btn_modify).performClick();
        Dialog modify = ShadowDialog.getLatestDialog();
        modify.findViewById(R.id.tv_name).performClick();
        AppHost.enterText("Main");
        modify.findViewById(R.id.tv_ok).performClick();
        assertTrue("renamed subgroup not listed",
                waitFor(() -> rowWithText(list, "Main") != null && rowWithText(list, "Window") == null, 10000));

        rowWithText(list, "Hall").findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        assertTrue("deleted subgroup still listed",
                waitFor(() -> rowWithText(list, "Hall") == null && rowWithText(list, "Main") != null, 10000));
    }
}
