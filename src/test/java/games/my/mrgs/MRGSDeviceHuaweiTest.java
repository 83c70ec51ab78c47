/*
 * Fakes HMS Core by installing its package and writes Huawei's OAID and ODID into the global
 * settings. It then checks that the advertising and vendor id callbacks and DeviceUtils all report
 * those values, and that the device counts as having HMS but not Google services.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A device with HMS Core and no Google Play services. */
@RunWith(RobolectricTestRunner.class)
public class MRGSDeviceHuaweiTest {

    @Test
    public void advertisingAndVendorIdsComeFromHuaweisServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        // Only a package entry is installed, which is enough for deviceHasHms to read true below.
        shadowOf(app.getPackageManager()).installPackage(hmsCore);
        Settings.Global.putString(app.getContentResolver(), "pps_oaid", "huawei-oaid");
        Settings.Global.putString(app.getContentResolver(), "hms_odid", "huawei-odid");
        MRGService.service(app, "1234", "app-secret");
        // Failures go in as exception text, so a failed assertion shows the cause.
        List<String> ids = new ArrayList<>();

        MRGSDevice.getInstance().getAdvertisingId(app, new MRGSDevice.AdvertisingIdCallback() {
            @Override
            public void onSuccess(String advertisingId) {
                ids.add(advertisingId);
            }

            @Override
            public void onFailure(Exception exception) {
                ids.add(String.valueOf(exception));
            }
        });
        MRGSDevice.getInstance().getVendorId(app, new MRGSDevice.OnVendorIdCallback() {
            @Override
            public void onSuccess(String vendorId) {
                ids.add(vendorId);
            }

            @Override
            public void onFailure(Exception exception) {
                ids.add(String.valueOf(exception));
            }
        });
        // Each callback adds once, so two entries mean both have ended; waits up to 10 s.
        Sdk.waitFor(() -> ids.size() == 2, 10000);

        // Sorted because the two callbacks may finish in either order; "huawei-oaid" sorts before
        // "huawei-odid".
        assertEquals(List.of("huawei-oaid", "huawei-odid"), ids.stream().sorted().toList());
        Map<String, Object> collected = DeviceUtils.collectAdvertisingIds();
        assertEquals(false, collected.get("deviceHasGms"));
        assertEquals(true, collected.get("deviceHasHms"));
        assertEquals("huawei-oaid", collected.get("oaid"));
        // No tracking limit was written, and the status reads false.
        assertEquals(false, collected.get("oaidLatStatus"));
        assertEquals("huawei-odid", collected.get("odid"));
        // Agrees with VendorIdClientWrapper, which falls back to the Huawei client where Google
        // services are missing.
        assertEquals("huawei-odid", DeviceUtils.getVendorId());
    }
}
