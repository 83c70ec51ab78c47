/*
 * Static helpers for tracker event parameters and payloads. They copy non-null values into
 * parameter maps, read typed values back out, and parse JSON text into maps before passing events,
 * ad revenue and default parameters to MRGSTracker. They also measure JSON events by UTF-8 byte
 * length and split them into batches. Parse failures are logged through MRGSLog, and the affected
 * data is skipped rather than thrown.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackerUtils {

    /**
     * Ignore param with null value
     */
    public static void optParam(Map<String, Object> params, String paramName, Object value) {
        // A null name or value leaves params unchanged, so a key that is already present keeps its
        // earlier value instead of being cleared.
        if (paramName == null || value == null) {
            return;
        }

        params.put(paramName, value);
    }

    /**
     * Ignore null params
     */
    public static void optParams(Map<String, Object> src, Map<String, Object> dst) {
        if (dst == null || dst.isEmpty()) {
            return;
        }

        // Entries flow from the second map into the first, whatever the parameter names suggest,
        // and each goes through optParam so null keys and values are dropped.
        for(Map.Entry<String, Object> entry : dst.entrySet()) {
            optParam(src, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Ignore null params
     */
    public static void optParams(Map<String, Object> src, String jsonString) {
        if (MRGSStringUtils.isEmpty(jsonString)) {
            return;
        }

        JSONObject jsonMap;
        try {
            // Malformed text is logged and ends the call without touching src.
            jsonMap = new JSONObject(jsonString);
        }
        catch (JSONException exception) {
            MRGSLog.error("MRGSTracker optParams, failed: " + exception);
            jsonMap = null;
        }

        if (jsonMap == null) {
            return;
        }

        Iterator<String> keys = jsonMap.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // A JSON null comes back from get as JSONObject.NULL, which is not Java null, so
                // optParam stores it rather than skipping it.
                optParam(src, key, jsonMap.get(key));
            } catch (JSONException exception) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + exception) ;
            }

        }
    }

    public static String getString(Map<String, Object> src, String name) {
        String result = null;

        try {
            // The result is null both when the key is missing and when the value has another type,
            // because the cast failure is swallowed.
            result = (String) src.get(name);
        } catch (ClassCastException exception) {
            // skip
        }

        return result;
    }

    public static Integer getInt(Map<String, Object> src, String name) {
        Integer result = null;

        try {
            // Only a boxed Integer passes the cast; a Long or Double stored under the name yields
            // null.
            result = (Integer) src.get(name);
        } catch (ClassCastException exception) {
            // skip
        }

        return result;
    }

    public static Float getFloat(Map<String, Object> src, String name) {
        Float result = null;

        try {
            // Only a boxed Float passes the cast; a Double under the name yields null.
            result = (Float) src.get(name);
        } catch (ClassCastException exception) {
            // skip
        }

        return result;
    }

    private static void trackEvent(String name, String jsonString) {
        // Null or empty text sends the event with no parameters, while text that fails to parse
        // sends nothing and is only logged.
        if (MRGSStringUtils.isEmpty(jsonString)) {
            MRGSTracker.trackEvent(name, null);

            return;
        }

        try {
            Map<String, Object> map = MRGSJson.toHashMap(new JSONObject(jsonString));
            MRGSTracker.trackEvent(name, map);
        } catch (JSONException exception) {
            MRGSLog.error("MRGSTracker#trackEvent failed, cause: " + exception);
        }
    }

    private static void trackAdRevenue(String source, String country, String currency, double amount, String jsonString) {
        if (MRGSStringUtils.isEmpty(jsonString)) {
            // MRGSTracker takes amount before currency, so the arguments are reordered; when
            // parameters are present the parsed map is passed as a fifth argument. Throwable is
            // caught, so a failure inside the tracker call is logged as well.
            MRGSTracker.trackAdRevenue(source, country, amount, currency);

            return;
        }

        try {
            Map<String, Object> paramsMap = MRGSJson.toHashMap(new JSONObject(jsonString));

            MRGSTracker.trackAdRevenue(source, country, amount, currency, paramsMap);
        }
        catch (Throwable exception) {
            MRGSLog.error("MRGSTracker#trackAdRevenue failed, cause: " + exception);
        }
    }

    private static void setDefaultEventParameters(String params) {
        // {"k": "v", "int": 1, "null": null, "boolean": true}

        try {
            // There is no empty check here, and text that fails to parse is logged without calling
            // MRGSTracker.
            MRGSTracker.setDefaultEventParameters(MRGSJson.toHashMap(new JSONObject(params)));
        } catch (JSONException exception) {
            MRGSLog.error("MRGSTracker#setDefaultEventParameters failed, cause: " + exception);
        }
    }

    public static String fixEndpoint(String endpoint) {
        if (MRGSStringUtils.isEmpty(endpoint)) {
            return endpoint;
        }

        String result = endpoint;
        // Both checks look at the original string. "events" becomes "/events/", "/events" becomes
        // "/events/", and "/" stays "/".
        if (!endpoint.startsWith("/")) {
            result = "/" + endpoint;
        }

        if (!endpoint.endsWith("/")) {
            result += "/";
        }

        return result;
    }

    public static int getEventSize(JSONObject event) {
        Charset UTF_8 = Charset.forName("utf-8");
        // Size is the UTF-8 byte count of the serialized JSON text, not its character count.
        return event.toString().getBytes(UTF_8).length;
    }

    public static JSONObject eventParamsToJson(Map<String, Object> params) throws JSONException {
        JSONObject result = new JSONObject();

        for (Map.Entry<String, Object> entry: params.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Greedy batching keeps events in their original order and starts a new batch once the running
     * byte total plus the current batch's event count would exceed chunkSize. The result always
     * contains at least one list, which may be empty.
     */
    public static List<List<JSONObject>> separateEventsByBytes(List<JSONObject> src, int chunkSize) {
        List<List<JSONObject>> result = new ArrayList<>();

        List<JSONObject> chunk = new ArrayList<>();
        result.add(chunk);

        int totalSize = 0;
        int eventSize = 0;

        for (JSONObject event : src) {
            try {
                eventSize = getEventSize(event);
                totalSize += eventSize;
                // With chunkSize 100 and 40-byte events: 0+40 and 1+80 fit, but 2+120 exceeds the
                // limit, so the third event opens a new batch whose total restarts at 40. If the
                // first event alone exceeds the limit, the initial list is left empty.
                if (chunk.size() + totalSize > chunkSize) {
                    chunk = new ArrayList<>();
                    result.add(chunk);
                    totalSize = eventSize;
                }
                chunk.add(event);
            } catch (Throwable th) {
                // An event that fails to serialize is logged and left out of every batch.
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + th);
            }
        }

        return result;
    }
}
