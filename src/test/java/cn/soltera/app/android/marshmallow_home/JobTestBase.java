package cn.soltera.app.android.marshmallow_home;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandIns;

/**
 * What each job test runs in: the stand-ins start and the app starts as a fresh install; when the test ends, the
 * app's process ends and the stand-ins stop.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected StandIns stubs;

    @Before
    public void startStandIns() throws Exception {
        stubs = StandIns.start();
        AppHost.freshStart();
    }

    @After
    public void stopStandIns() {
        AppHost.endApp();
        stubs.stop();
    }
}
