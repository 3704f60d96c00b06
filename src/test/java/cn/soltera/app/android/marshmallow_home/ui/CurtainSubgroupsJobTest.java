package cn.soltera.app.android.marshmallow_home.ui;

import cn.soltera.app.android.marshmallow_home.AppHost;
import cn.soltera.app.android.marshmallow_home.JobTestBase;
import cn.soltera.app.android.marshmallow_home.R;

import org.junit.Test;

/** E7: Mgmt → Curtain subgroups adds, renames and deletes the gateway's curtain subgroups. */
public class CurtainSubgroupsJobTest extends JobTestBase {
    @Test
    public void curtainSubgroupsAreAddedRenamedAndDeletedOnTheGateway() {
        // The subgroups screen is opened from the Mgmt tab after logging in; MgmtJobs then adds,
        // renames and deletes on it, using the name "Window".
        CurtainSubgroupMgmtActivity screen =
                AppHost.openFromMgmt(AppHost.logInToMain(), R.id.tv_curtain_subgroup, CurtainSubgroupMgmtActivity.class);
        MgmtJobs.addRenameAndDeleteSubgroups(screen, "Window");
    }
}
