/*
 * Test helper that polls a condition until it holds or the timeout passes.
 */
package games.my.mrgs.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the SDK's background work, running the main looper meanwhile. */
public final class Sdk {
    private Sdk() {}

    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Robolectric's main looper runs posted tasks only when idled, so SDK callbacks posted
            // there must run here for the condition to see them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Runs tasks posted during the last poll. The condition is checked before the deadline, so
        // one already true passes even with a timeout of 0.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
