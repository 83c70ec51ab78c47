/*
 * Reads the advertising id and its tracking limit from the secure settings and keeps the last
 * result in its single enum instance. getId and hasId only read what the last successful getInfo
 * stored, so they report nothing until getInfo has run. isAvailable checks the same setting
 * without storing anything.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.identifier.IdClient;

/**
 * Fire OS keeps the advertising id in Settings.Secure "advertising_id" and its limit in
 * "limit_ad_tracking".
 */
public enum AmazonAdvertisingIdClient implements IdClient {
    INSTANCE;

    private static final String ADVERTISING_ID = "advertising_id";
    private static final String LIMIT_AD_TRACKING = "limit_ad_tracking";

    /**
     * Written only by getInfo; volatile so getId on another thread sees the newest Info.
     */
    private volatile Info info;

    @Override
    public boolean isAvailable(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), ADVERTISING_ID) != null;
    }

    @Nullable
    @Override
    public String getId() {
        Info localInfo = info;
        return localInfo != null ? localInfo.getId() : null;
    }

    @Override
    public boolean hasId() {
        return getId() != null;
    }

    @Nullable
    @Override
    public Info getInfo(@NonNull Context context) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        final String id = Settings.Secure.getString(resolver, ADVERTISING_ID);
        // A missing id throws instead of returning null and leaves any earlier cached Info in
        // place.
        if (id == null) {
            throw new IllegalStateException("Amazon advertising id is not available");
        }
        // Any nonzero value counts as limited, and a missing setting defaults to 0: a stored 1
        // gives true, an absent setting gives false.
        final boolean limited = Settings.Secure.getInt(resolver, LIMIT_AD_TRACKING, 0) != 0;
        Info localInfo = new Info() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return limited;
            }
        };
        info = localInfo;
        return localInfo;
    }
}
