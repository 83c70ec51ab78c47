/*
 * Wraps the Google Play services advertising identifier behind IdClient and keeps two per-instance
 * caches: the availability answer and the fetched info. getClient hands out one shared instance.
 * isAvailable reports whether a lookup can work. getInfo does the blocking lookup once, after
 * which getId and hasId answer from the cached info without needing a Context. Both caches are
 * filled under the instance lock and read without it through volatile fields, and a failed lookup
 * leaves the info cache empty so a later getInfo tries again.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

public final class GoogleAdvertisingIdClient implements IdClient {

    private static final String CLASS_NAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * Built lazily by getClient; volatile so a thread that reads it outside the lock sees a fully
     * constructed client.
     */
    private static volatile IdClient instance;

    public static IdClient getClient() {
        IdClient localInstance = instance;
        if (localInstance == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                // Second read inside the class lock stops two racing first callers from each
                // creating a client.
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new GoogleAdvertisingIdClient();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private volatile Info info = null;
    /**
     * Null means not yet checked; once true or false is stored it is never recomputed, so a
     * failure on the first call holds for the life of the instance.
     */
    private volatile Boolean isAvailable = null;

    /**
     * Package-private, so code in this package can build clients separate from the shared one.
     */
    GoogleAdvertisingIdClient() {
    }

    @Override
    public boolean isAvailable(@NonNull final Context context) {
        Boolean localIsAvailable = isAvailable;
        if (null == localIsAvailable) {
            synchronized (this) {
                localIsAvailable = isAvailable;
                if (null == localIsAvailable) {
                    try {
                        // The && short-circuits: the Play services check runs only when the
                        // reflection check on CLASS_NAME passes.
                        localIsAvailable = MRGSReflection.isClassExists(CLASS_NAME)
                                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                        isAvailable = localIsAvailable;
                    } catch (Throwable e) {
                        MRGSLog.warning("GAID is not available: cause: " + e);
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
        // Reads only the cache, so this is null until getInfo has succeeded, and also null when
        // the fetched info has no id.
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
                    // Runs while the instance lock is held, so concurrent callers wait for it; if
                    // it throws, info stays null and the next call repeats the lookup.
                    final AdvertisingIdClient.Info googleAdvertiseInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    localInfo = new GoogleInfo(googleAdvertiseInfo);
                    info = localInfo;
                }
            }
        }
        return localInfo;
    }

    /**
     * Immutable copy of the two values taken from the library result, so the cache holds no
     * reference to the library object.
     */
    private static final class GoogleInfo implements IdClient.Info {

        @Nullable
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private GoogleInfo(@NonNull final AdvertisingIdClient.Info googleAdvertiseInfo) {
            advertisingId = googleAdvertiseInfo.getId();
            isLimitAdTrackingEnabled = googleAdvertiseInfo.isLimitAdTrackingEnabled();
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
            return "GoogleAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
