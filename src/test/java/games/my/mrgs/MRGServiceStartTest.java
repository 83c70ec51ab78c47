package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.testing.Sdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.MRGSServerStandIn;

/** The SDK's start against the server stand-in, as a game joins it. */
@RunWith(RobolectricTestRunner.class)
public class MRGServiceStartTest {
    private static final String SECRET = "app-secret";
    private static final long WAIT = 20000;

    private MRGSServerStandIn server;

    private void start(String sdkSecret, boolean debuggable, MRGSServerData.MRGSServerDataDelegate delegate) throws Exception {
        server = new MRGSServerStandIn(SECRET);
        MRGService.getInstance().setHost(server.getHost());
        MRGServiceParams params = MRGServiceParams.init("1234", sdkSecret, MRGSPlatform.ANDROID);
        params.setDebuggable(debuggable);
        MRGService.service(RuntimeEnvironment.getApplication(), params, null, delegate);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void startSendsTheDeviceDictionaryAndTheDelegateGetsTheAnswer() throws Exception {
        List<MRGSMap> answers = new ArrayList<>();
        start(SECRET, false, answers::add);

        MRGSServerStandIn.Request request = server.await("registerDevice", WAIT);
        assertEquals("1234", request.get.get("appId"));
        assertEquals("Android", request.post.get("platform"));
        assertNotNull(request.post.get("openUDID"));
        Sdk.waitFor(() -> !answers.isEmpty(), 5000);
        assertEquals(request.post.get("openUDID"), answers.get(0).get("openUDID"));
        assertTrue(MRGService.getInstance().isInitialized());
    }

    @Test
    public void eachUsersCallArrivesWithItsValuesAndTheUserSurvivesARestart() throws Exception {
        start(SECRET, false, null);
        MRGSUsers users = MRGSUsers.getInstance();
        users.setUserId("player-1");
        users.sendUserJsonData("{\"level\":3}");
        users.setEmail("player@example.org");
        users.markUserAsCheater(5, 7, "{\"speed\":9}");

        assertEquals("player-1", server.await("userLogin", WAIT).post.get("userId"));
        assertEquals("{\"level\":3}", server.await("userData", WAIT).post.get("data"));
        assertEquals("player@example.org", server.await("userEmail", WAIT).post.get("email"));
        MRGSServerStandIn.Request cheater = server.await("userCheater", WAIT);
        assertEquals("5", cheater.post.get("mrgServiceId"));
        assertEquals("7", cheater.post.get("reasonId"));
        assertEquals("{\"speed\":9}", cheater.post.get("data"));
        assertEquals("player-1", cheater.post.get("userId"));

        assertEquals("player-1", new MRGSUsersImpl().getCurrentUserId());
        users.logoutCurrentUser();
        assertNull(users.getCurrentUser());
        assertTrue(users.generateUserIdentifier().matches("[0-9a-f]{32}"));
    }

    @Test
    public void aFailedRequestIsSentAgainWithTheEarlierIdAndReasonUnlessDontResend() throws Exception {
        start(SECRET, false, null);
        server.failNext("userEmail");
        MRGSUsers.getInstance().setEmail("retry@example.org");

        MRGSServerStandIn.Request first = server.await("userEmail", 1, WAIT);
        MRGSServerStandIn.Request second = server.await("userEmail", 2, WAIT);
        assertEquals(first.post.get("requestUniqueId"), second.post.get("previousRequestIdentifier"));
        assertTrue(second.post.get("previousRequestFailReason").startsWith("ResponseCode = 500"));

        server.failNext("userData");
        MRGSMap once = new MRGSMap("GET", new MRGSMap("action", "userData"));
        once.put("POST", new MRGSMap("data", "once"));
        once.put("SENDING_PARAMS", new MRGSMap("DONT_RESEND", true));
        MRGSTransferManager.addToSendingBuffer(once);
        server.await("userData", WAIT);
        MRGSUsers.getInstance().setEmail("marker@example.org");
        server.await("userEmail", 3, WAIT);
        assertEquals(1, server.getRequests().stream().filter(r -> "userData".equals(r.action)).count());
    }

    @Test
    public void aWrongAppSecretIsRefused() throws Exception {
        start("wrong-secret", false, null);
        Sdk.waitFor(() -> server.getRefusedCount() > 0, WAIT);
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void serverTimeFollowsTheAnswers() throws Exception {
        start(SECRET, false, null);
        server.setServerTime(1000);
        MRGSUsers.getInstance().setEmail("one@example.org");
        server.await("userEmail", WAIT);
        Sdk.waitFor(() -> MRGService.getInstance().getServerTime() == 1000, 5000);

        server.setServerTime(2000);
        MRGSUsers.getInstance().setEmail("two@example.org");
        server.await("userEmail", 2, WAIT);
        Sdk.waitFor(() -> MRGService.getInstance().getServerTime() == 2000, 5000);
    }

    @Test
    public void logToServerCarriesTheLogLinesWhileDebuggable() throws Exception {
        start(SECRET, true, null);
        MRGSLog.d("a line for the server");
        Sdk.waitFor(() -> server.getRequests().stream().anyMatch(r -> "LogToServer".equals(r.action)
                && r.post.get("log").contains("a line for the server")), 30000);
    }

    @Test
    public void theIntegrationCheckReportsOnTheMainThread() throws Exception {
        start(SECRET, false, null);
        List<MRGSIntegrationCheckResult> results = new ArrayList<>();
        MRGService.getInstance().checkIntegration(result -> {
            assertTrue(games.my.mrgs.internal.utils.ThreadUtils.isMainThread());
            results.add(result);
        });
        server.await("checkIntegration", WAIT);
        Sdk.waitFor(() -> !results.isEmpty(), 5000);
        assertTrue(results.get(0).getIntegrationResult().contains("isNetworkRequestCompleted: true"));
    }
}
