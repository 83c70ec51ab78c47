package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.testing.Sdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.MRGSServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceStartTest {

    private MRGSServerStandIn server;

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void startSendsTheDeviceDictionaryAndTheDelegateGetsTheAnswer() throws Exception {
        server = new MRGSServerStandIn("app-secret");
        MRGService.getInstance().setHost(server.getHost());
        List<MRGSMap> answers = new ArrayList<>();

        MRGService.service(RuntimeEnvironment.getApplication(), "1234", "app-secret", answers::add);

        MRGSServerStandIn.Request request = server.await("registerDevice", 20000);
        assertEquals("1234", request.get.get("appId"));
        assertEquals("Android", request.post.get("platform"));
        assertNotNull(request.post.get("openUDID"));
        Sdk.waitFor(() -> !answers.isEmpty(), 5000);
        assertEquals(request.post.get("openUDID"), answers.get(0).get("openUDID"));
        assertTrue(MRGService.getInstance().isInitialized());
    }
}
