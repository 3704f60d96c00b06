package cn.soltera.app.android.marshmallow_home.ui;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        MgmtJobs.addRenameAndDeleteSubgroups(screen, "Window");
    }
}
