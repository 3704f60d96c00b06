package cn.soltera.app.android.marshmallow_home;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's part: SystemClock.sleep blocks the calling thread for that long, as on a device. Robolectric's returns
 * at once and moves the clock on, so the app's waiting loops (MyMqttService) would spin and push the clock ahead.
 */
@Implements(SystemClock.class)
public class ShadowBlockingSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        // The deadline is fixed once, so wake-ups and interrupts do not lengthen the total sleep.
        long end = System.nanoTime() + ms * 1_000_000L;
        boolean interrupted = false;
        // Left is recomputed from the deadline. For 1500 ms interrupted after 400 ms, the next
        // sleep is about 1100 ms. A remainder under 1 ms rounds to 0 and ends the loop. ms <= 0
        // returns at once.
        for (long left = ms; left > 0; left = (end - System.nanoTime()) / 1_000_000L) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // The interrupt is held back until the full time has passed, then restored for the caller.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
