/*
 * Tests of two static helpers of MRGS: flattening a parameter map into an HTTP form string, and
 * the encode/decode pair used for stored data.
 */
package games.my.mrgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import games.my.mrgs.internal.MRGSDefine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MRGSTest {

    @Test
    public void formatForHttpNestsMapsAndEscapesValues() {
        // LinkedHashMap keeps insertion order, so the expected string can fix the order of the
        // pairs.
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("title", "Gold & gems");
        product.put("price", 1.5);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("action", "BankCheckReceipt");
        params.put("product", product);
        params.put("note", "a=b c");

        // The nested map becomes product[title] and product[price] keys; values are form-encoded,
        // so a space becomes + and & and = become %26 and %3D, while the brackets are left as they
        // are.
        assertEquals("action=BankCheckReceipt&product[title]=Gold+%26+gems&product[price]=1.5&note=a%3Db+c",
                MRGS.formatForHTTP(params, null));
    }

    @Test
    public void encodedDataReadsBackOnlyWithItsKey() {
        // The key is built the same way as the one the SDK uses for its buffer.
        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes(StandardCharsets.UTF_8);
        byte[] data = "buffered requests".getBytes(StandardCharsets.UTF_8);

        assertArrayEquals(data, MRGS.decode(MRGS.encode(data, key), key));
        // decode gives null, rather than throwing, both for a different key and for bytes that
        // encode never produced.
        assertNull(MRGS.decode(MRGS.encode(data, key), "another key".getBytes(StandardCharsets.UTF_8)));
        assertNull(MRGS.decode("not an encoded file".getBytes(StandardCharsets.UTF_8), key));
    }
}
