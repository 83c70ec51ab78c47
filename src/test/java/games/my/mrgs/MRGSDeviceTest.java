/*
 * Drives MRGSDevice in a Robolectric app with shadowed system services and a local server that
 * each test starts fresh and closes afterward. Callback results collect in one shared list and are
 * read by index in arrival order. The letter prefixes order the tests whose outcome depends on
 * what the device and advertising client cached in earlier tests.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.MRGSServerStandIn;

/** In name order: the device and the advertising id client keep what they found first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MRGSDeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh list per test, since JUnit makes a new instance for each test; it holds ids,
     * exceptions, maps and strings alike.
     */
    private final List<Object> results = new ArrayList<>();
    private MRGSServerStandIn server;

    @Before
    public void start() throws Exception {
        server = new MRGSServerStandIn("app-secret");
        // The host is set before service starts, so the device's requests go to this test's
        // server.
        MRGService.getInstance().setHost(server.getHost());
        MRGService.service(app, "1234", "app-secret");
    }

    @After
    public void stop() {
        // Closed after each test so the next test starts with a fresh server.
        server.close();
    }

    /**
     * Records either the id or the exception in results, whichever arrives.
     */
    private MRGSDevice.AdvertisingIdCallback advertisingCallback() {
        return new MRGSDevice.AdvertisingIdCallback() {
            @Override
            public void onSuccess(String advertisingId) {
                results.add(advertisingId);
            }

            @Override
            public void onFailure(Exception exception) {
                results.add(exception);
            }
        };
    }

    @Test
    public void b_advertisingIdFailsWhereNoServiceHasOne() throws Exception {
        // Runs before c_ writes any advertising id into the settings, so the callback gets an
        // exception and nothing is stored.
        MRGSDevice.getInstance().getAdvertisingId(app, advertisingCallback());
        Sdk.waitFor(() -> !results.isEmpty(), 5000);
        assertTrue(results.get(0) instanceof Exception);
        assertFalse(MRGSDevice.getInstance().isAdvertisingIdSet());
    }

    @Test
    public void c_amazonsSettingGivesTheAdvertisingIdAndInvalidIdsAreDropped() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "amazon-ad-id");
        // 1 marks tracking as limited, which is read back as amazonLatStatus true.
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        MRGSDevice.getInstance().getAdvertisingId(app, advertisingCallback());
        Sdk.waitFor(() -> !results.isEmpty(), 5000);
        assertEquals("amazon-ad-id", results.get(0));
        // DeviceUtils sees the same id the callback got.
        assertEquals("amazon-ad-id", DeviceUtils.getAdvertisingId());
        assertEquals(true, DeviceUtils.collectAdvertisingIds().get("amazonLatStatus"));

        // An id made only of zeros counts as invalid: collecting again clears the stored id, so
        // hasAdvertisingId turns false and getAdvertisingId returns null.
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "00000000-0000-0000-0000-000000000000");
        DeviceUtils.collectAdvertisingIds();
        assertFalse(DeviceUtils.hasAdvertisingId());
        assertNull(DeviceUtils.getAdvertisingId());
    }

    @Test
    public void a_sendDictionaryHasTheDeviceKeysAndAStableOpenUdid() throws Exception {
        MRGSDevice.getInstance().getSendDictionary(results::add);
        MRGSDevice.getInstance().getSendDictionary(results::add);
        // Indexed right after the calls, so the test relies on both dictionaries arriving before
        // getSendDictionary returns.
        MRGSMap first = (MRGSMap) results.get(0);
        for (String key : new String[]{"openUDID", "udid", "language", "country", "systemVersion", "model",
                "systemName", "screenWidth", "screenHeight", "timeZone", "platform", "reachability", "jailbreak"}) {
            assertTrue(key, first.containsKey(key));
        }
        assertEquals(first.get("openUDID"), ((MRGSMap) results.get(1)).get("openUDID"));
        // A new DeviceImpl gives the same openUDID, so the value outlives the instance that made
        // it.
        new DeviceImpl().getOpenUDID(results::add);
        assertEquals(first.get("openUDID"), results.get(2));
    }

    @Test
    public void reachabilityIsOfflineOnlineOrWifiWhereverTheWifiStands() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivity.getAllNetworks()) {
            // With every network removed, reachability is 0.
            shadowOf(connectivity).removeNetwork(network);
        }
        assertEquals(0, MRGSDevice.getInstance().getReachability());

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(2), mobile);
        // Mobile data alone gives 1.
        assertEquals(1, MRGSDevice.getInstance().getReachability());

        // Wi-Fi and mobile data both connected, the mobile network last.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
        Network[] networks = connectivity.getAllNetworks();
        // Confirms Wi-Fi isn't simply the last network in the list, so the 2 below shows Wi-Fi
        // wins whatever the order.
        assertEquals(mobile, connectivity.getNetworkInfo(networks[networks.length - 1]));
        assertEquals(2, MRGSDevice.getInstance().getReachability());
    }

    @Test
    public void theLogNamesTheCallingMethod() {
        ShadowLog.clear();
        MRGSDevice.getInstance().getLanguage();
        // Logged under the tag MRGService; the message is the calling class's full name, a dot and
        // the method name.
        assertTrue(ShadowLog.getLogsForTag("MRGService").stream()
                .anyMatch(log -> log.msg.equals(DeviceImpl.class.getName() + ".getLanguage")));
    }

    @Test
    public void timeZoneIsSignedHoursAndMinutes() {
        // The default zone is process-wide, so it is restored in finally.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            // Sign, two-digit hours and two-digit minutes: GMT+05:30 gives "+0530" and GMT-03:00
            // gives "-0300".
            assertEquals("+0530", MRGSDevice.getInstance().getTimeZone());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
            assertEquals("-0300", MRGSDevice.getInstance().getTimeZone());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void countryComesFromTheNetworkThenTheSimThenTheLocale() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The locale gives the last fallback, DE.
        Locale.setDefault(Locale.GERMANY);
        shadowOf(telephony).setNetworkCountryIso("fr");
        shadowOf(telephony).setSimCountryIso("it");
        // The network beats the SIM, and the lower-case "fr" comes back in upper case.
        assertEquals("FR", MRGSDevice.getInstance().getCountry());
        shadowOf(telephony).setNetworkCountryIso("");
        // An empty network country falls through to the SIM.
        assertEquals("IT", MRGSDevice.getInstance().getCountry());
        shadowOf(telephony).setSimCountryIso("");
        // With both empty, the country falls through to the default locale.
        assertEquals("DE", MRGSDevice.getInstance().getCountry());
    }

    @Test
    public void geoIpInfoComesFromTheServerOrGivesAnError() throws Exception {
        // The server is told to report FR for 127.0.0.1.
        server.setCountry("127.0.0.1", "FR");
        MRGSDevice.getInstance().getGeoIpInfo((info, error) -> results.add(info != null ? info : error));
        Sdk.waitFor(() -> results.size() == 1, 10000);
        assertEquals("127.0.0.1", ((MRGSGeoIpInfo) results.get(0)).getIp());
        assertEquals("FR", ((MRGSGeoIpInfo) results.get(0)).getCountryCode());

        // With the server closed, the second request ends in an MRGSError.
        server.close();
        MRGSDevice.getInstance().getGeoIpInfo((info, error) -> results.add(info != null ? info : error));
        Sdk.waitFor(() -> results.size() == 2, 10000);
        assertTrue(results.get(1) instanceof MRGSError);
    }

    @Test
    public void googleAccountIsTheChosenOneOrEmptyOnCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSDevice.getInstance().getGoogleAccountAsync(activity, results::add);
        // The chooser is started for a result, so the answer comes back through onActivityResult.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(chooser);
        MRGService.onActivityResult(activity, 10012, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@gmail.com"));

        MRGSDevice.getInstance().getGoogleAccountAsync(activity, results::add);
        // Cancel gives an empty string; the OK that arrives after it adds nothing, so the list
        // holds only two entries.
        MRGService.onActivityResult(activity, 10012, Activity.RESULT_CANCELED, null);
        MRGService.onActivityResult(activity, 10012, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "late@gmail.com"));
        assertEquals(List.of("player@gmail.com", ""), results);
    }

    @Test
    public void applicationDetailsSettingsOpenForThisPackage() {
        MRGSDevice.getInstance().openApplicationDetailsSettings(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        // Started from the application rather than an activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
