/*
 * Tests that ThreadUtils.invokeInBackground runs a task off the main thread and hands its outcome
 * to the callback on the main thread, as an Optional.
 */
package games.my.mrgs.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.testing.Sdk;
import games.my.mrgs.utils.optional.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    private final List<Optional<String>> results = new ArrayList<>();
    private final List<Boolean> onMainThread = new ArrayList<>();

    @Test
    public void theResultReachesTheMainThreadAndAnExceptionGivesEmpty() throws Exception {
        ThreadUtils.invokeInBackground(() -> "done", this::record);
        // A task that throws still calls the callback, with an empty Optional.
        ThreadUtils.invokeInBackground(() -> {
            throw new IllegalStateException("failed");
        }, this::record);

        // The two tasks may finish in either order, so the checks below use anyMatch instead of
        // positions.
        Sdk.waitFor(() -> results.size() == 2, 5000);
        assertEquals(List.of(true, true), onMainThread);
        assertTrue(results.stream().anyMatch(r -> r.isPresent() && r.get().equals("done")));
        assertTrue(results.stream().anyMatch(r -> !r.isPresent()));
    }

    private void record(Optional<String> result) {
        // Recorded inside the callback, so the thread checked is the one that delivers the result.
        onMainThread.add(ThreadUtils.isMainThread());
        results.add(result);
    }
}
