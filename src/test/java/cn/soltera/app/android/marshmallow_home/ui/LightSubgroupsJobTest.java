package cn.soltera.app.android.marshmallow_home.ui;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;

/** E6: Mgmt → Light subgroups adds, renames and deletes the gateway's light subgroups. */
public class LightSubgroupsJobTest extends JobTestBase {
    @Test
    public void lightSubgroupsAreAddedRenamedAndDeletedOnTheGateway() {
        LightSubgroupMgmtActivity screen =
                AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_light_subgroup, LightSubgroupMgmtActivity.class);
        // Ceiling is a subgroup already listed on the gateway. It is renamed Main, while Hall is
        // added and then deleted.
        MgmtJobs.addRenameAndDeleteSubgroups(screen, "Ceiling");
    }
}
