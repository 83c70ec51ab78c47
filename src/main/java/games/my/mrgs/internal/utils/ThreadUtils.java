/*
 * Thread helpers: a single-thread serial executor, a shared internal pool, a separate pool exposed
 * to app code, and a main-looper Handler that passes results back to the UI thread.
 * invokeInBackground wraps a Callable in MainThreadResult, which runs it on a pool thread and
 * posts the outcome as an Optional to the main thread. The executors and the Handler live in
 * holder classes, so they are created on first use.
 */
package games.my.mrgs.internal.utils;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSAction;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {

    private static final int POOL_ALIVE_TIME_SEC = 5;
    private static final int CORE_COUNT = Runtime.getRuntime().availableProcessors();

    private ThreadUtils() {}

    public static Executor getSerialExecutor() {
        return Internal.SINGLE_THREAD_EXECUTOR;
    }

    /**
     * Runs inline when already on the main thread, so the runnable may finish before this returns;
     * otherwise it is queued on the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            Internal.uiHandler.post(runnable);
        }
    }

    public static <T> void invokeInBackground(Callable<T> callable, MRGSAction<T> onResult) {
        invokeInBackground(new MainThreadResult<>(callable, onResult));
    }

    public static void invokeInBackground(Runnable runnable) {
        Internal.EXECUTOR.execute(runnable);
    }

    public static boolean isMainThread() {
        return UtilHolder.MAIN_THREAD == Thread.currentThread();
    }

    static final class Internal {
        static final Executor SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();
        /**
         * Because the work queue is unbounded, the pool never grows past CORE_COUNT threads, and
         * extra tasks wait in the queue.
         */
        static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
                CORE_COUNT,
                Integer.MAX_VALUE,
                POOL_ALIVE_TIME_SEC, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new MRGSThreadFactory("MRGS internal thread")
        );

        static final Handler uiHandler = new Handler(Looper.getMainLooper());
    }

    private static final class MainThreadResult<T> implements Runnable {

        private final Callable<T> task;
        private final MRGSAction<T> result;

        MainThreadResult(Callable<T> task, MRGSAction<T> result) {
            this.task = task;
            this.result = result;
        }

        /**
         * A null result becomes an empty Optional, as does a thrown exception, so the callback
         * cannot tell the two apart; in either case the callback runs on the main thread.
         */
        @Override
        public void run() {
            try {
                T data = task.call();
                Internal.uiHandler.post(() -> result.execute(Optional.ofNullable(data)));
            } catch (Exception e) {
                MRGSLog.error("MRGSThreadUtil error", e);
                Internal.uiHandler.post(() -> result.execute(Optional.empty()));
            }
        }
    }

    static final class UtilHolder{
        /**
         * The main looper's thread; isMainThread compares the current thread against it by
         * identity.
         */
        static final Thread MAIN_THREAD = Looper.getMainLooper().getThread();
    }

    private static final class MRGSThreadFactory implements ThreadFactory {

        private final String name;

        private MRGSThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, name);
        }
    }

    /**
     * Separate pool whose threads carry an app-specific name, so tasks here never occupy the
     * internal pool's threads; its invokeInBackground posts results to the main thread in the same
     * way.
     */
    public static final class Exposed {
        public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
                CORE_COUNT,
                Integer.MAX_VALUE,
                POOL_ALIVE_TIME_SEC, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new MRGSThreadFactory("MRGS app thread")
        );

        public static <T> void invokeInBackground(Callable<T> callable, MRGSAction<T> onResult) {
            EXECUTOR.execute(new MainThreadResult<>(callable, onResult));
        }
    }
}
