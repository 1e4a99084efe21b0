/*
 * Polls every 20 ms for up to 20 seconds, draining queued main-looper tasks before each check so
 * posted callbacks run; if the condition never holds, it throws AssertionError.
 */
package ws.chief.food.tasty.video;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds: Graph requests finish on background threads. */
public class Idle {
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }
}
