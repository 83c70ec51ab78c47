package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.internal.utils.ThreadUtils;

import java.util.concurrent.Callable;

/**
 * The public face of ThreadUtils: background work runs on the app pool (ThreadUtils.Exposed).
 */
public final class MRGSThreadUtil {

    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private MRGSThreadUtil() {}

    public static void invokeInBackground(Runnable runnable) {
        ThreadUtils.Exposed.EXECUTOR.execute(runnable);
    }

    public static <T> void invokeInBackground(Callable<T> callable, MRGSAction<T> onResult) {
        ThreadUtils.Exposed.invokeInBackground(callable, onResult);
    }

    /**
     * Always posts to the main thread, also when called on it.
     */
    public static void invokeInUiThread(Runnable runnable) {
        UI_HANDLER.post(runnable);
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        ThreadUtils.runOnUiThread(runnable);
    }
}
