/*
 * Converts JSON text to MRGSMap and MRGSList and back, checks toJSON on plain Java maps and lists,
 * and checks what unparseable input gives.
 */
package games.my.mrgs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MRGSJsonTest {

    @Test
    public void mapsAndListsGoBothWaysWithNestingAndNull() throws Exception {
        // A JSON null keeps its key, so containsKey is true while get is null; nested objects and
        // arrays become MRGSMap and MRGSList.
        MRGSMap map = MRGSJson.mapWithString("{\"user\":{\"id\":7,\"tags\":[\"a\",{\"b\":true}]},\"gone\":null}");
        assertTrue(map.containsKey("gone"));
        assertNull(map.get("gone"));
        // getFromPath walks one key per level; the number comes back equal to Integer 7.
        assertEquals(7, map.getFromPath("user", "id"));
        MRGSList tags = (MRGSList) map.getFromPath("user", "tags");
        assertEquals("a", tags.get(0));
        assertEquals(true, ((MRGSMap) tags.get(1)).get("b"));

        JSONObject back = new JSONObject(MRGSJson.stringWithMap(map));
        assertEquals(true, back.getJSONObject("user").getJSONArray("tags").getJSONObject(1).getBoolean("b"));
        // Map.of with one entry keeps the output order fixed, so the whole string can be compared.
        assertEquals("[{\"b\":true},[1]]", MRGSJson.toJSON(List.of(Map.of("b", true), List.of(1))).toString());
        // Invalid and empty text both give null instead of throwing.
        assertNull(MRGSJson.mapWithString("not json"));
        assertNull(MRGSJson.mapWithString(""));
    }
}
