/*
 * Stand-in for Huawei's advertising id client (not served by the registry). The OAID and its
 * limit come from the device's settings (Settings.Global "pps_oaid" and "pps_track_limit"), so a
 * run can set them; without HMS Core or an id, the call fails as the real one does.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import com.huawei.hms.api.HuaweiApiAvailability;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) != 0) {
            throw new IOException("HMS Core is not installed");
        }
        String id = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
        if (id == null) {
            throw new IOException("OAID is not available");
        }
        boolean limited = Settings.Global.getInt(context.getContentResolver(), "pps_track_limit", 0) != 0;
        return new Info(id, limited);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
