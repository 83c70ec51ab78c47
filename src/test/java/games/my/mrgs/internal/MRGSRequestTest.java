/*
 * Tests the map that MRGSRequest.BankCheckReceipt builds, split into GET, POST and SENDING_PARAMS
 * sections.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSMap;

import org.junit.Test;

public class MRGSRequestTest {

    @Test
    public void bankCheckReceiptBuildsItsSections() {
        // The true argument marks a stat-only receipt: stat_only is 1 in POST, and
        // PAYMENT_STAT_ONLY and NOT_STORE are set.
        MRGSMap map = new MRGSRequest.BankCheckReceipt(true)
                .setProductSku("gold_100")
                .setPrice(1.99, "en_US")
                .setPromoCode("SPRING")
                .setPromoCode("")
                .build();

        MRGSMap get = (MRGSMap) map.get("GET");
        MRGSMap post = (MRGSMap) map.get("POST");
        MRGSMap sending = (MRGSMap) map.get("SENDING_PARAMS");
        assertEquals("BankCheckReceipt", get.get("action"));
        assertEquals("gold_100", get.get("sq"));
        assertEquals(1, post.get("stat_only"));
        assertEquals("SPRING", post.get("promocode"));
        assertEquals("gold_100", map.getFromPath("POST", "product", "productIdentifier"));
        assertEquals(1.99, map.getFromPath("POST", "product", "price"));
        assertEquals(true, sending.get("PAYMENT_STAT_ONLY"));
        assertEquals(true, sending.get("NOT_STORE"));
    }

    @Test
    public void aStoredReceiptHasNoNotStoreFlag() {
        // With false and true there is no NOT_STORE flag, and SEND_NOW is true.
        MRGSMap sending = (MRGSMap) new MRGSRequest.BankCheckReceipt(false, true).build().get("SENDING_PARAMS");
        assertFalse(sending.containsKey("NOT_STORE"));
        assertTrue((Boolean) sending.get("SEND_NOW"));
    }
}
