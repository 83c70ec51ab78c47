/*
 * Stand-in for Huawei's open device client (not served by the registry). The ODID comes from the
 * device's settings (Settings.Global "hms_odid"), so a run can set it; without HMS Core or an id,
 * the task fails.
 */
package com.huawei.hms.opendevice;

import android.content.Context;
import android.provider.Settings;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.support.api.opendevice.OdidResult;

public class OpenDevice {

    public static Client getOpenDeviceClient(Context context) {
        return new Client(context);
    }

    public static final class Client {
        private final Context context;

        Client(Context context) {
            this.context = context;
        }

        /**
         * The task comes back finished, where Huawei's completes later, once HMS Core answers.
         */
        public Task<OdidResult> getOdid() {
            if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) != 0) {
                return new Task<>(null, new IllegalStateException("HMS Core is not installed"));
            }
            String id = Settings.Global.getString(context.getContentResolver(), "hms_odid");
            if (id == null) {
                return new Task<>(null, new IllegalStateException("ODID is not available"));
            }
            return new Task<>(new OdidResult(id), null);
        }
    }
}
