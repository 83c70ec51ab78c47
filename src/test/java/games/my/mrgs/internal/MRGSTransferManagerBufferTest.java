/*
 * Checks that MRGSTransferManager's sending buffer, once saved to disk, cleared and reopened,
 * brings back the queued items except a receipt marked not to be stored. Every network is removed
 * first so nothing is sent and the requests stay queued; the case then waits for them, saves
 * synchronously, clears and reloads.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MRGSTransferManagerBufferTest {

    @Test
    public void theSavedSendingBufferIsRestoredWithoutNotStoreItems() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no networks the SDK cannot send, so registration, the email and the receipt all
        // stay in the buffer.
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity).removeNetwork(network);
        }
        MRGService.getInstance().setHost("http://127.0.0.1:9");
        MRGService.service(app, MRGServiceParams.init("1234", "app-secret", MRGSPlatform.ANDROID));
        MRGSUsers.getInstance().setEmail("kept@example.org");
        MRGSTransferManager.addToSendingBuffer(new MRGSRequest.BankCheckReceipt(false).setTransactionId("not-kept"));
        // Queuing happens off the calling thread, so the case waits until all three actions are in
        // the buffer before saving.
        Sdk.waitFor(() -> actions(MRGSTransferManager.getItemsFromSendingBuffer()).containsAll(
                List.of("registerDevice", "userEmail", "BankCheckReceipt")), 10000);

        // Not paused, the sending thread saves nothing: the file holds this save alone.
        MRGSTransferManager.saveSendingBufferSync();
        // Clearing empties the buffer in memory, so whatever openSendingBuffer returns has to come
        // from the saved file.
        MRGSTransferManager.clearSendingBuffer();
        MRGSTransferManager.openSendingBuffer();

        List<MRGSMap> restored = MRGSTransferManager.getItemsFromSendingBuffer();
        List<Object> actions = actions(restored);
        assertTrue(actions.containsAll(List.of("registerDevice", "userEmail")));
        // The receipt built with false is not restored, while registration and the email are.
        assertFalse(actions.contains("BankCheckReceipt"));
        // The stored item keeps its request under params, so the email is read from
        // params/POST/email.
        assertEquals("kept@example.org", restored.get(actions.indexOf("userEmail")).getFromPath("params", "POST", "email"));
    }

    /**
     * Reads params/GET/action from each item, in buffer order, so indexes line up with the item
     * list.
     */
    private static List<Object> actions(List<MRGSMap> items) {
        List<Object> actions = new ArrayList<>();
        for (MRGSMap item : items) {
            actions.add(item.getFromPath("params", "GET", "action"));
        }
        return actions;
    }
}
