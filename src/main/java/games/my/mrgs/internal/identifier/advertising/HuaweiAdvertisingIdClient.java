/*
 * Exposes the Huawei Mobile Services advertising identifier through IdClient, with the same lazy
 * shared instance and the same two caches as the Google advertising client. isAvailable checks
 * once for the Huawei identifier class and a services status, then remembers the answer. getInfo
 * performs the blocking library lookup under the instance lock and stores the result. getId and
 * hasId only read that stored result and report nothing until a getInfo call has succeeded.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.HuaweiApiAvailability;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

public final class HuaweiAdvertisingIdClient implements IdClient {

    private static final String CLASS_NAME = "com.huawei.hms.ads.identifier.AdvertisingIdClient";

    /**
     * Volatile so the double-checked read in getClient never sees a half-built client.
     */
    private static volatile IdClient instance;

    public static IdClient getClient() {
        IdClient localInstance = instance;
        if (localInstance == null) {
            synchronized (HuaweiAdvertisingIdClient.class) {
                // Re-read under the class lock so only the first of several racing callers
                // constructs the client.
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new HuaweiAdvertisingIdClient();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private volatile Info info = null;
    /**
     * Tri-state cache: null until the first check, then a fixed true or false that later calls
     * return without touching Huawei services.
     */
    private volatile Boolean isAvailable = null;

    HuaweiAdvertisingIdClient() {
    }

    @Override
    public boolean isAvailable(@NonNull final Context context) {
        Boolean localIsAvailable = isAvailable;
        if (null == localIsAvailable) {
            synchronized (this) {
                localIsAvailable = isAvailable;
                if (null == localIsAvailable) {
                    try {
                        // Available only when the reflection check on CLASS_NAME passes and the
                        // services status equals zero; a failed class check skips the status call
                        // entirely.
                        localIsAvailable = MRGSReflection.isClassExists(CLASS_NAME)
                                && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
                        isAvailable = localIsAvailable;
                    } catch (Throwable e) {
                        MRGSLog.warning("OAID is not available, cause: " + e);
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
        // True only after a successful getInfo whose info carries a non-null id.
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
                    // Executed with the instance lock held, so other threads block until it
                    // finishes; an exception propagates and leaves info null for a retry.
                    final AdvertisingIdClient.Info huaweiAdvertiseInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    localInfo = new HuaweiInfo(huaweiAdvertiseInfo);
                    info = localInfo;
                }
            }
        }
        return localInfo;
    }

    /**
     * Snapshot of the id and tracking flag taken at construction; both fields are final and never
     * change.
     */
    private static final class HuaweiInfo implements IdClient.Info {

        @Nullable
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private HuaweiInfo(@NonNull final AdvertisingIdClient.Info huaweiAdvertiseInfo) {
            advertisingId = huaweiAdvertiseInfo.getId();
            isLimitAdTrackingEnabled = huaweiAdvertiseInfo.isLimitAdTrackingEnabled();
        }

        @Nullable
        @Override
        public String getId() {
            return advertisingId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "HuaweiAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
