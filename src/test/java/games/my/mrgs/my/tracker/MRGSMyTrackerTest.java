package games.my.mrgs.my.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.my.tracker.MyTracker;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.MRGSServerStandIn;

/** In name order: the module starts once per process, and what the tracker is told stays told. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MRGSMyTrackerTest {
    private static final String TRACKER_APP_ID = "55555";

    private final Application app = RuntimeEnvironment.getApplication();
    private MRGSServerStandIn server;

    private void start() throws Exception {
        if (server == null) {
            server = new MRGSServerStandIn("app-secret");
        }
        server.setConfig(new JSONObject().put("mytrackerProxyHost", "update.proxy.example"));
        MRGService.getInstance().setHost(server.getHost());
        MRGSMyTrackerParams trackerParams = MRGSMyTrackerParams.init(TRACKER_APP_ID);
        trackerParams.setDebuggable(true);
        List<MRGSModuleParams> modules = new ArrayList<>();
        modules.add(trackerParams);
        MRGService.service(app, MRGServiceParams.init("1234", "app-secret", MRGSPlatform.ANDROID), modules);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * getTracked returns a copy, so the sublist is a stable snapshot; from must not exceed the
     * current size, which holds because the list only grows.
     */
    private static List<String> trackedSince(int from) {
        List<String> tracked = MyTracker.getTracked();
        return tracked.subList(from, tracked.size());
    }

    /**
     * Passes only while no earlier test has started the module, since the stub's list is static
     * and never cleared.
     */
    @Test
    public void a_beforeTheModuleStartsCallsReachTheFakeAndDoNothing() {
        MRGSMyTracker.getInstance().trackEvent("early", null);
        MRGSMyTracker.getInstance().flush();
        assertTrue(MyTracker.getTracked().isEmpty());
    }

    @Test
    public void b_theStartInitsTheTrackerWithTheProxyHostFromTheKeptConfigThenTheUpdate() throws Exception {
        // Stores a kept remote config whose proxy host differs from the server's, so the
        // assertions can tell which source reached the tracker.
        app.getSharedPreferences("MRGService", Context.MODE_PRIVATE).edit()
                .putString("MRGSRemoteConfig", "{\"mytrackerProxyHost\":\"init.proxy.example\"}").commit();
        // Clears any proxy host left on the static config so the check below sees only this
        // start's value.
        MyTracker.getTrackerConfig().setProxyHost(null);
        // The first start's config request fails, so only the kept config has reached the tracker.
        server = new MRGSServerStandIn("app-secret");
        server.failNext(request -> "config".equals(request.action));
        start();
        // Waits until the failing config request has been made, so the kept host is checked after
        // the server was tried.
        server.await("config", 20000);

        assertEquals(TRACKER_APP_ID, MyTracker.getAppId());
        assertEquals("1234", MyTracker.getTrackerParams().getMrgsAppId());
        assertTrue(MyTracker.isDebugMode());
        assertEquals(32, MyTracker.getTrackerParams().getMrgsId().length());
        assertEquals("init.proxy.example", MyTracker.getTrackerConfig().getProxyHost());
        // failNext matched once and was removed, so this start's config answer arrives and its
        // host, update.proxy.example, replaces the kept one.
        start();
        Sdk.waitFor(() -> "update.proxy.example".equals(MyTracker.getTrackerConfig().getProxyHost()), 15000);
    }

    /**
     * Expected lines traced: the event records once. Login and registration record nothing, as no
     * user id is set yet. Of the three purchases, only the one with parseable SKU details records.
     * The second manual launch adds nothing, and "flush" appears twice though flush is called once
     * here.
     */
    @Test
    public void c_eventsPurchasesLaunchAndFlushReachTheTracker() throws Exception {
        start();
        int from = MyTracker.getTracked().size();
        MRGSMyTracker tracker = MRGSMyTracker.getInstance();
        tracker.trackEvent("level_up", Map.of("level", "3"));
        tracker.trackLoginEvent();
        tracker.trackRegistrationEvent();
        tracker.trackPurchaseEvent("{\"productId\":\"gold\"}", "{\"productId\":\"gold\"}", "signature");
        tracker.trackPurchaseEvent("", "{\"productId\":\"gold\"}", "signature");
        tracker.trackPurchaseEvent("not json", "{\"productId\":\"gold\"}", "signature");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tracker.trackLaunchManually(activity);
        tracker.trackLaunchManually(activity);
        tracker.flush();

        assertEquals(List.of("event level_up {level=3}", "purchase gold signature", "launch", "flush", "flush"),
                trackedSince(from));
    }

    /**
     * Expected lines traced: setUserId records authorizeUser and a flush. Login records with the
     * user id, then a flush. Registration records with the user id, then a registerUser event.
     */
    @Test
    public void d_setUserIdSetsTheTrackersIdsAndAuthorizesTheUserThenLoginAndRegistrationGoOut() throws Exception {
        start();
        int from = MyTracker.getTracked().size();
        MRGSUsers.getInstance().setUserId("player-7");
        assertEquals("player-7", MyTracker.getTrackerParams().getMrgsUserId());
        assertEquals("player-7", MyTracker.getTrackerParams().getCustomUserId());
        MRGSMyTracker.getInstance().trackLoginEvent();
        MRGSMyTracker.getInstance().trackRegistrationEvent();

        assertEquals(List.of("event authorizeUser", "flush", "login player-7", "flush",
                "registration player-7", "event registerUser"), trackedSince(from));
    }

    @Test
    public void e_theIntegrationCheckCarriesTheAppIdAndReadsTheServersVerdict() throws Exception {
        start();
        List<MRGSIntegrationCheckResult> results = new ArrayList<>();
        MRGService.getInstance().checkIntegration(results::add);
        assertEquals(TRACKER_APP_ID, server.await("checkIntegration", 20000).post.get("mytracker_app_id"));
        Sdk.waitFor(() -> !results.isEmpty(), 5000);
        assertTrue(results.get(0).getIntegrationResult().contains("isAppIdValid: true"));
        assertTrue(results.get(0).getIntegrationResult().contains("IsAppIdAddedToMRGSConsole: false"));
        assertTrue(results.get(0).getRecommendations().contains("wasn't added to MRGS console"));

        server.setConsoleMyTrackerAppId(TRACKER_APP_ID);
        MRGService.getInstance().checkIntegration(results::add);
        Sdk.waitFor(() -> results.size() == 2, 20000);
        assertTrue(results.get(1).getIntegrationResult().contains("IsAppIdAddedToMRGSConsole: true"));
        assertEquals("", results.get(1).getRecommendations());
    }

    /**
     * A listener set after start still hears init with the module instance. An attribution that
     * comes while no attribution listener is set is kept and handed to the first one set, once, so
     * setting it again adds nothing. A later attribution goes straight through, which makes three
     * entries.
     */
    @Test
    public void f_lateListenersStillHearInitAndAnEarlierDeepLinkOnce() throws Exception {
        start();
        List<Object> heard = new ArrayList<>();
        MRGSMyTracker.getInstance().setMyTrackerListener(heard::add);
        // Fires before any attribution listener is set, so the module has to hold it until one is.
        MyTracker.onAttribution("game://reward/1");
        MRGSMyTracker.MRGSMyTrackerAttributionListener listener = heard::add;
        MRGSMyTracker.getInstance().setAttributionListener(listener);
        MRGSMyTracker.getInstance().setAttributionListener(listener);
        MyTracker.onAttribution("game://reward/2");
        MRGSMyTracker.getInstance().setAttributionListener(listener);

        assertEquals(3, heard.size());
        assertTrue(heard.get(0) instanceof MRGSMyTracker);
        assertEquals("game://reward/1", heard.get(1));
        assertEquals("game://reward/2", heard.get(2));
    }

    /**
     * Sorts last because the forced id stays: a later setUserId changes the MRGS user id but
     * leaves the custom id custom-9, and it records only authorizeUser and a flush.
     */
    @Test
    public void z_forceCustomUserIdReplacesTheCustomIdAndAuthorizes() throws Exception {
        start();
        int from = MyTracker.getTracked().size();
        MRGSMyTracker.forceCustomUserId("custom-9");
        MRGSUsers.getInstance().setUserId("player-8");

        assertEquals("custom-9", MyTracker.getTrackerParams().getCustomUserId());
        assertEquals("player-8", MyTracker.getTrackerParams().getMrgsUserId());
        assertEquals(List.of("event authorizeUser", "flush"), trackedSince(from));
    }
}
