package cn.soltera.app.android.marshmallow_home.ui;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/** E6: Mgmt → Light subgroups adds, renames and deletes the gateway's light subgroups. */
@RunWith(RobolectricTestRunner.class)
public class LightSubgroupsJobTest {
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
    public void lightSubgroupsAreAddedRenamedAndDeletedOnTheGateway() {
        LightSubgroupMgmtActivity screen =
                AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_light_subgroup, LightSubgroupMgmtActivity.class);
        MgmtJobs.addRenameAndDeleteSubgroups(screen, "Ceiling");
    }
}
