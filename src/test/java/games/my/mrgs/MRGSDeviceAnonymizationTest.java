/*
 * Starts the service with user anonymization on, against a local MRGSServerStandIn and a known
 * ANDROID_ID. It then checks that the id shows up nowhere: DeviceUtils returns null, the send
 * dictionary's udid differs, and so does the udid in the registerDevice request the server
 * receives.
 */
package games.my.mrgs;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import games.my.mrgs.internal.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.MRGSServerStandIn;

/** A start with user anonymization on, in a process of its own: the device keeps the first id it reads. */
@RunWith(RobolectricTestRunner.class)
public class MRGSDeviceAnonymizationTest {

    @Test
    public void theAndroidIdReachesNeitherTheServerNorTheSendDictionary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the service starts, so a leak would show this exact value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        try (MRGSServerStandIn server = new MRGSServerStandIn("app-secret")) {
            // The host is set before service, so registerDevice reaches this server.
            MRGService.getInstance().setHost(server.getHost());
            MRGServiceParams params = MRGServiceParams.init("1234", "app-secret", MRGSPlatform.ANDROID);
            params.setUserAnonymizationEnabled(true);
            MRGService.service(app, params, null, null);

            assertNull(DeviceUtils.getAndroidId());
            List<MRGSMap> dictionaries = new ArrayList<>();
            // get(0) follows at once, so the test relies on the dictionary arriving before the
            // call returns.
            MRGSDevice.getInstance().getSendDictionary(dictionaries::add);
            assertNotEquals("android-id-1", dictionaries.get(0).get("udid"));
            // Waits up to 20000 ms for the registerDevice request.
            assertNotEquals("android-id-1", server.await("registerDevice", 20000).post.get("udid"));
        }
    }
}
