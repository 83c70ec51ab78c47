/*
 * Fetches the Google Play services app set identifier and exposes it through IdClient, caching
 * availability and the fetched info per instance as the advertising clients do. The library
 * returns an asynchronous Task, so getInfo calls fetchAppSetIdBlocking, which wraps the Task in a
 * TaskRunner inside a FutureTask and runs it on this client's single worker thread. TaskRunner
 * polls the Task until it completes, while the caller waits at most 15 seconds for the result.
 * Only a successful fetch is cached. The limit-ad-tracking flag of the result is fixed to false.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class GoogleVendorIdClient implements IdClient {

    private static final String CLASS_NAME = "com.google.android.gms.appset.AppSet";

    /**
     * Volatile so getClient's unlocked read sees a completed client.
     */
    private static volatile IdClient instance;

    public static IdClient getClient() {
        IdClient localInstance = instance;
        if (localInstance == null) {
            synchronized (GoogleVendorIdClient.class) {
                // Checked again under the class lock so racing first callers share one client.
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new GoogleVendorIdClient();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * Dedicated worker that runs the polling loops; fetches made through getInfo are serialized by
     * the instance lock, so they reach this worker one at a time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private volatile Info info = null;
    /**
     * Null until first checked; afterwards the stored answer is returned forever.
     */
    private volatile Boolean isAvailable = null;

    GoogleVendorIdClient() {
    }

    @Override
    public boolean isAvailable(@NonNull final Context context) {
        Boolean localIsAvailable = isAvailable;
        if (null == localIsAvailable) {
            synchronized (this) {
                localIsAvailable = isAvailable;
                if (null == localIsAvailable) {
                    try {
                        // Requires both the app set class found by reflection and a Play services
                        // check equal to ConnectionResult.SUCCESS; the class check runs first and
                        // short-circuits.
                        localIsAvailable = MRGSReflection.isClassExists(CLASS_NAME)
                                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                        isAvailable = localIsAvailable;
                    } catch (Throwable e) {
                        MRGSLog.warning("ASID is not available, cause: " + e);
                        localIsAvailable = false;
                        isAvailable = false;
                    }
                }
            }
        }
        return localIsAvailable;
    }

    @Nullable
    @Override
    public String getId() {
        return null != info ? info.getId() : null;
    }

    @Override
    public boolean hasId() {
        // Reflects only the cached info: false before a successful getInfo or when the fetched id
        // is null.
        return null != info && null != info.getId();
    }

    @Nullable
    @Override
    public Info getInfo(@NonNull final Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        Info localInfo = info;
        if (null == localInfo) {
            synchronized (this) {
                localInfo = info;
                if (null == localInfo) {
                    // Can block for up to 15 seconds while holding the instance lock, so other
                    // getInfo callers wait behind it; any exception leaves info null so the next
                    // call fetches again.
                    final String vendorId = fetchAppSetIdBlocking(context);
                    localInfo = new GoogleInfo(vendorId);
                    info = localInfo;
                }
            }
        }
        return localInfo;
    }

    @Nullable
    /* package */String fetchAppSetIdBlocking(@NonNull final Context context) throws Exception, NoClassDefFoundError {
        // The Task is requested on the calling thread; only waiting for its completion moves to
        // the worker.
        final Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();
        final FutureTask<AppSetIdInfo> future = new FutureTask<>(new TaskRunner(task));
        executorService.submit(future);
        // On a timeout the future is cancelled, so the polling loop stops and frees the single worker.
        try {
            // A failure thrown inside TaskRunner reaches the caller wrapped in an
            // ExecutionException; exceeding 15 seconds raises TimeoutException, handled below.
            return future.get(15L, TimeUnit.SECONDS).getId();
        } catch (TimeoutException e) {
            future.cancel(true);
            throw e;
        }
    }

    private static final class GoogleInfo implements IdClient.Info {

        private final String vendorId;
        private final boolean isLimitAdTrackingEnabled;

        /**
         * The id may be null if the result carried none; the tracking flag is always false for
         * this id type.
         */
        private GoogleInfo(final String vendorId) {
            this.vendorId = vendorId;
            isLimitAdTrackingEnabled = false;
        }

        @Nullable
        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "GoogleVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

    /**
     * Turns the Task into a blocking result by checking it and sleeping 500 ms between checks. A
     * Task that finishes at 1.2 s is seen at the check after the third sleep, about 1.5 s, and the
     * 15 s wait allows roughly 30 checks.
     */
    private static class TaskRunner implements Callable<AppSetIdInfo> {

        @NonNull
        final Task<AppSetIdInfo> task;

        private TaskRunner(@NonNull final Task<AppSetIdInfo> task) {
            this.task = task;
        }

        @Override
        public AppSetIdInfo call() throws Exception {
            while (!task.isComplete()) {
                Thread.sleep(500L);
            }
            // A completed Task is either successful or failed; only success yields a result.
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                final Exception exception = task.getException();
                if (null != exception) {
                    throw exception;
                }
                // A failed Task with no recorded exception still ends in an exception, so call
                // never returns null for a failure.
                throw new IllegalStateException();
            }
        }
    }
}
