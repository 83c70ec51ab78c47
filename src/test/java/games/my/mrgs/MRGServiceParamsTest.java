/*
 * Tests of MRGServiceParams: the checks made by init, a round trip through toJson and from, the
 * checks made when reading JSON, and that copy gives an independent object. Each case builds its
 * own params, so no state is shared between cases.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceParamsTest {

    @Test
    public void initRefusesAMissingIdSecretOrPlatform() {
        // An empty id or a null secret raises IllegalArgumentException, while a null platform
        // surfaces as NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> MRGServiceParams.init("", "secret", MRGSPlatform.ANDROID));
        assertThrows(IllegalArgumentException.class, () -> MRGServiceParams.init("1", null, MRGSPlatform.ANDROID));
        assertThrows(NullPointerException.class, () -> MRGServiceParams.init("1", "secret", null));
    }

    @Test
    public void jsonRoundTripKeepsTheSettings() throws JSONException {
        MRGServiceParams params = MRGServiceParams.init("1234", "app-secret", MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        params.setUtmSource("campaign");
        params.setCrashReportEnabled(true);
        params.setUserAnonymizationEnabled(true);
        params.setDeferredPushStart(true);
        // Turning clearing of the notification tray off checks that a false value survives the
        // round trip as well as the true ones.
        params.setClearNotificationTrayEnabled(false);

        JSONObject json = params.toJson();
        // The platform is written by its display name, "Android", and push_icon is left out
        // entirely when it was never set.
        assertEquals("Android", json.getString("platform"));
        assertFalse(json.has("push_icon"));

        MRGServiceParams read = MRGServiceParams.from(json);
        assertEquals("1234", read.getAppId());
        assertEquals("app-secret", read.getAppSecret());
        assertEquals(MRGSPlatform.ANDROID, read.getPlatform());
        assertTrue(read.isDebuggable());
        assertEquals("campaign", read.getUtmSource());
        assertTrue(read.isCrashReportEnabled());
        assertTrue(read.isUserAnonymizationEnabled());
        assertTrue(read.isDeferredPushStart());
        assertFalse(read.isClearNotificationTrayEnabled());
        // toString masks the secret: here the ten-character "app-secret" keeps its first four
        // characters and shows six asterisks.
        assertTrue(read.toString().contains("appSecret='app-******'"));

        // JSON with only app_id, app_secret and platform is enough, and automatic payment tracking
        // then defaults to true.
        MRGServiceParams minimal = MRGServiceParams.from(new JSONObject("{\"app_id\":\"1\",\"app_secret\":\"s\",\"platform\":\"Android\"}"));
        assertTrue(minimal.isAutomaticPaymentTracking());
    }

    @Test
    public void fromJsonRefusesMissingValuesAndAnUnknownPlatform() {
        // Leaving out app_id, leaving out app_secret, or naming a platform that is not known each
        // make from throw JSONException.
        assertThrows(JSONException.class, () -> MRGServiceParams.from(new JSONObject("{\"app_secret\":\"s\",\"platform\":\"Android\"}")));
        assertThrows(JSONException.class, () -> MRGServiceParams.from(new JSONObject("{\"app_id\":\"1\",\"platform\":\"Android\"}")));
        assertThrows(JSONException.class, () -> MRGServiceParams.from(new JSONObject("{\"app_id\":\"1\",\"app_secret\":\"s\",\"platform\":\"Symbian\"}")));
    }

    @Test
    public void copyIsIndependent() {
        MRGServiceParams params = MRGServiceParams.init("1", "secret", MRGSPlatform.ANDROID);
        params.setTestDevice(true);
        params.setUtmSource("original");
        // The copy carries the test-device flag over, and a later change to the copy's UTM source
        // leaves the original unchanged.
        MRGServiceParams copy = params.copy();
        copy.setUtmSource("copy");

        assertTrue(copy.isTestDevice());
        assertEquals("original", params.getUtmSource());
        assertEquals("copy", copy.getUtmSource());
    }
}
