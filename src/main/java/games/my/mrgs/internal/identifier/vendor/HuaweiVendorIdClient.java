/*
 * Fetches the Huawei open device identifier through OpenDevice and exposes it through IdClient,
 * caching availability and the fetched info per instance like the other identifier clients.
 * getInfo calls fetchOdidBlocking, which wraps the asynchronous Huawei Task in a TaskRunner inside
 * a FutureTask and runs it on this client's single worker thread. TaskRunner polls the Task until
 * it is complete. The caller waits at most 15 seconds and caches the id only when the fetch
 * succeeds. The limit-ad-tracking flag of the result is always false.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class HuaweiVendorIdClient implements IdClient {

    private static final String CLASS_NAME = "com.huawei.hms.opendevice.OpenDevice";

    /**
     * Volatile so a thread skipping the lock in getClient still sees a fully built client.
     */
    private static volatile IdClient instance;

    public static IdClient getClient() {
        IdClient localInstance = instance;
        if (localInstance == null) {
            synchronized (HuaweiVendorIdClient.class) {
                // Second read under the class lock keeps racing first callers from creating two
                // clients.
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new HuaweiVendorIdClient();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * Own worker thread for the polling loop; getInfo fetches are serialized by the instance lock,
     * so the worker sees them one by one.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private volatile Info info = null;
    /**
     * Null means unchecked; the first answer, true or false, is kept and returned on every later
     * call.
     */
    private volatile Boolean isAvailable = null;

    HuaweiVendorIdClient() {
    }

    @Override
    public boolean isAvailable(@NonNull final Context context) {
        Boolean localIsAvailable = isAvailable;
        if (null == localIsAvailable) {
            synchronized (this) {
                localIsAvailable = isAvailable;
                if (null == localIsAvailable) {
                    try {
                        // The services status is queried only after the reflection check on
                        // CLASS_NAME passes, and only a status of zero counts as available.
                        localIsAvailable = MRGSReflection.isClassExists(CLASS_NAME)
                                && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
                        isAvailable = localIsAvailable;
                    } catch (Throwable e) {
                        MRGSLog.warning("ODID is not available, cause: " + e);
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
        // Answers from the cache alone, returning null before a successful getInfo.
        return null != info ? info.getId() : null;
    }

    @Override
    public boolean hasId() {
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
                    // Holds the instance lock for up to 15 seconds, so parallel callers queue
                    // behind it; if the fetch throws, info remains null and the next call retries.
                    final String vendorId = fetchOdidBlocking(context);
                    localInfo = new HuaweiInfo(vendorId);
                    info = localInfo;
                }
            }
        }
        return localInfo;
    }

    @Nullable
    /* package */String fetchOdidBlocking(@NonNull final Context context) throws Exception {
        // The ODID Task is requested on the calling thread; the worker only waits for it to
        // finish.
        final com.huawei.hmf.tasks.Task<OdidResult> task = OpenDevice.getOpenDeviceClient(context).getOdid();
        final FutureTask<OdidResult> future = new FutureTask<>(new TaskRunner(task));
        executorService.submit(future);
        // On a timeout the future is cancelled, so the polling loop stops and frees the single worker.
        try {
            // TaskRunner failures arrive wrapped in an ExecutionException; a wait past 15 seconds
            // throws TimeoutException, caught below.
            return future.get(15L, TimeUnit.SECONDS).getId();
        } catch (TimeoutException e) {
            future.cancel(true);
            throw e;
        }
    }

    private static final class HuaweiInfo implements IdClient.Info {

        private final String vendorId;
        private final boolean isLimitAdTrackingEnabled;

        /**
         * Only the id comes from the lookup and may be null; the tracking flag is always false.
         */
        private HuaweiInfo(final String vendorId) {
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
            return "HuaweiVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

    /**
     * Blocks until the Huawei Task completes by sleeping 500 ms between checks. For example, a
     * Task done at 0.7 s is noticed on the third check, at about 1.0 s.
     */
    private static class TaskRunner implements Callable<OdidResult> {

        @NonNull
        final com.huawei.hmf.tasks.Task<OdidResult> task;

        private TaskRunner(@NonNull final com.huawei.hmf.tasks.Task<OdidResult> task) {
            this.task = task;
        }

        @Override
        public OdidResult call() throws Exception {
            while (!task.isComplete()) {
                Thread.sleep(500L);
            }
            // Success returns the OdidResult; any other completed state is treated as a failure.
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                final Exception exception = task.getException();
                if (null != exception) {
                    throw exception;
                }
                // Reached when the failed Task recorded no exception, so a failure is never
                // returned as a null result.
                throw new IllegalStateException();
            }
        }
    }
}
