/*
 * Runs the SDK's start and its user, payment, cookie, log and integration calls against a local
 * MRGSServerStandIn that records each request it accepts. start makes a new server holding SECRET,
 * points the SDK's host at it, and calls service with params built from the given secret, so a
 * different secret can be tried. Each case then uses the SDK's public calls and waits until the
 * server has seen requests whose action and POST values match. stopServer closes the server after
 * every case, which relies on each case having called start.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.testing.Sdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.MRGSServerStandIn;

/**
 * The SDK's start against the server stand-in, as a game joins it. The cases share the process's
 * sending thread, so a request of an earlier case may reach a later case's stand-in: each case
 * waits on its own values.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGServiceStartTest {
    /**
     * Secret the server checks against; start passes the SDK its own secret so that a mismatch can
     * be tested.
     */
    private static final String SECRET = "app-secret";
    /**
     * Timeout handed to each wait for a request to arrive.
     */
    private static final long WAIT = 20000;

    private MRGSServerStandIn server;

    private void start(String sdkSecret, boolean debuggable, MRGSServerData.MRGSServerDataDelegate delegate) throws Exception {
        server = new MRGSServerStandIn(SECRET);
        // Set before service so that device registration already goes to this server.
        MRGService.getInstance().setHost(server.getHost());
        MRGServiceParams params = MRGServiceParams.init("1234", sdkSecret, MRGSPlatform.ANDROID);
        params.setDebuggable(debuggable);
        MRGService.service(RuntimeEnvironment.getApplication(), params, null, delegate);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The n-th (from 1) request with the action whose POST part has the value under the key. */
    private MRGSServerStandIn.Request await(String action, String key, String value, int n) throws InterruptedException {
        // Matching on a POST value as well as the action keeps requests left over from earlier
        // cases from counting; n lets a case wait for a second copy of the same request.
        return server.await(r -> action.equals(r.action) && value.equals(r.post.get(key)), n, WAIT);
    }

    @Test
    public void startSendsTheDeviceDictionaryAndTheDelegateGetsTheAnswer() throws Exception {
        List<MRGSMap> answers = new ArrayList<>();
        start(SECRET, false, answers::add);

        // Registration puts appId in the GET part, and platform and openUDID in the POST part.
        MRGSServerStandIn.Request request = server.await("registerDevice", WAIT);
        assertEquals("1234", request.get.get("appId"));
        assertEquals("Android", request.post.get("platform"));
        assertNotNull(request.post.get("openUDID"));
        Sdk.waitFor(() -> !answers.isEmpty(), 5000);
        // The delegate receives the server's answer, which carries the same openUDID that was
        // sent.
        assertEquals(request.post.get("openUDID"), answers.get(0).get("openUDID"));
    }

    @Test
    public void eachUsersCallArrivesWithItsValues() throws Exception {
        start(SECRET, false, null);
        MRGSUsers users = MRGSUsers.getInstance();
        users.setUserId("player-1");
        users.sendUserJsonData("{\"level\":3}");
        users.setEmail("player@example.org");
        users.markUserAsCheater(5, 7, "{\"speed\":9}");

        // Each call becomes its own request, and each is awaited on its own value, so their order
        // of arrival does not matter.
        await("userLogin", "userId", "player-1", 1);
        await("userData", "data", "{\"level\":3}", 1);
        await("userEmail", "email", "player@example.org", 1);
        MRGSServerStandIn.Request cheater = await("userCheater", "data", "{\"speed\":9}", 1);
        // The numeric ids are sent as strings, and the user id set earlier is attached to the
        // cheater report.
        assertEquals("5", cheater.post.get("mrgServiceId"));
        assertEquals("7", cheater.post.get("reasonId"));
        assertEquals("player-1", cheater.post.get("userId"));

        users.logoutCurrentUser();
        assertNull(users.getCurrentUser());
    }

    @Test
    public void aFailedRequestIsSentAgainWithTheEarlierIdAndReasonUnlessDontResend() throws Exception {
        start(SECRET, false, null);
        // The next matching request is failed; the reason the SDK records starts with
        // "ResponseCode = 500".
        server.failNext(r -> "retry@example.org".equals(r.post.get("email")));
        MRGSUsers.getInstance().setEmail("retry@example.org");

        MRGSServerStandIn.Request first = await("userEmail", "email", "retry@example.org", 1);
        MRGSServerStandIn.Request second = await("userEmail", "email", "retry@example.org", 2);
        // The resent request points back to the failed one through previousRequestIdentifier,
        // whose value is the failed request's requestUniqueId.
        assertEquals(first.post.get("requestUniqueId"), second.post.get("previousRequestIdentifier"));
        assertTrue(second.post.get("previousRequestFailReason").startsWith("ResponseCode = 500"));

        server.failNext(r -> "once".equals(r.post.get("data")));
        // A hand-built buffer item with GET, POST and SENDING_PARAMS sections; DONT_RESEND is
        // meant to stop it from being sent again after the failure.
        MRGSMap once = new MRGSMap("GET", new MRGSMap("action", "userData"));
        once.put("POST", new MRGSMap("data", "once"));
        once.put("SENDING_PARAMS", new MRGSMap("DONT_RESEND", true));
        MRGSTransferManager.addToSendingBuffer(once);
        await("userData", "data", "once", 1);
        // The marker is queued after the failed item, and the count is checked only once the
        // marker has arrived.
        MRGSUsers.getInstance().setEmail("marker@example.org");
        await("userEmail", "email", "marker@example.org", 1);
        assertEquals(1, server.getRequests().stream().filter(r -> "once".equals(r.post.get("data"))).count());
    }

    @Test
    public void aWrongAppSecretIsRefused() throws Exception {
        start("wrong-secret", false, null);
        // With a wrong secret the server only counts refusals and records no request.
        Sdk.waitFor(() -> server.getRefusedCount() > 0, WAIT);
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void serverTimeFollowsTheAnswers() throws Exception {
        start(SECRET, false, null);
        // The server's answers now carry time 1000, and getServerTime follows once a request has
        // been answered.
        server.setServerTime(1000);
        MRGSUsers.getInstance().setEmail("one@example.org");
        await("userEmail", "email", "one@example.org", 1);
        Sdk.waitFor(() -> MRGService.getInstance().getServerTime() == 1000, 5000);
    }

    @Test
    public void theReceiptCheckAndTheCookiesReachTheServerWithTheirValues() throws Exception {
        start(SECRET, false, null);
        // BankCheckReceipt(false) puts the SKU both in the GET part as sq and in the POST part as
        // product[productIdentifier].
        MRGSTransferManager.addToSendingBuffer(new MRGSRequest.BankCheckReceipt(false)
                .setTransactionId("order-1").setProductSku("gold_100"));
        // The cookie array is flattened into cookies[0] and cookies[1] in order.
        MRGService.mmCookieSend(new String[]{"session=abc", "lang=en"});

        MRGSServerStandIn.Request receipt = await("BankCheckReceipt", "transactionId", "order-1", 1);
        assertEquals("gold_100", receipt.get.get("sq"));
        assertEquals("gold_100", receipt.post.get("product[productIdentifier]"));
        assertEquals("lang=en", await("mmCookie", "cookies[0]", "session=abc", 1).post.get("cookies[1]"));
    }

    @Test
    public void logToServerCarriesTheLogLinesWhileDebuggable() throws Exception {
        // Debuggable is turned on here, and with it a line logged through MRGSLog reaches the
        // server in the log field of a LogToServer request; the wait is longer than in the other
        // cases.
        start(SECRET, true, null);
        MRGSLog.d("a line for the server");
        Sdk.waitFor(() -> server.getRequests().stream().anyMatch(r -> "LogToServer".equals(r.action)
                && r.post.get("log").contains("a line for the server")), 30000);
    }

    @Test
    public void theIntegrationCheckReportsOnTheMainThread() throws Exception {
        start(SECRET, false, null);
        List<MRGSIntegrationCheckResult> results = new ArrayList<>();
        // The assertion inside the callback checks that the result is delivered on the main
        // thread.
        MRGService.getInstance().checkIntegration(result -> {
            assertTrue(games.my.mrgs.internal.utils.ThreadUtils.isMainThread());
            results.add(result);
        });
        server.await("checkIntegration", WAIT);
        Sdk.waitFor(() -> !results.isEmpty(), 5000);
        // The report says the network request completed, which needs the checkIntegration request
        // to have been answered.
        assertTrue(results.get(0).getIntegrationResult().contains("isNetworkRequestCompleted: true"));
    }
}
