/*
 * Converts between org.json values and collections. Incoming JSON objects and arrays become
 * MRGSMap and MRGSList recursively, with JSON null mapped to Java null. Outgoing conversion turns
 * maps and lists back into JSONObject or JSONArray and then into a string. The string-level entry
 * points catch parse and build errors, log them and return null.
 */
package games.my.mrgs.utils;

import android.util.Log;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Вспомогательный класс, для работы с JSON-файлом и преобразованием в MRGS-коллекции и обратно
 */

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "SameParameterValue"})
public class MRGSJson {
    // Any Map or Iterable is converted recursively, with keys turned into strings through
    // toString. All other values, including nulls and arrays, are returned unchanged for
    // JSONObject.put to handle.
    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            for (final Object key : map.keySet()) {
                json.put(key.toString(), toJSON(map.get(key)));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (final Object value : ((Iterable<?>)object)) {
                json.put(toJSON(value));
            }
            return json;
        } else {
            return object;
        }
    }

    public static boolean isEmptyObject(JSONObject object) {
        // org.json returns null from names() when an object has no keys, so this is true exactly
        // for "{}".
        return object.names() == null;
    }

    public static MRGSMap getMap(JSONObject object, String name) throws JSONException {
        // Throws JSONException when the key is missing or its value is not an object.
        return toMap(object.getJSONObject(name));
    }

    public static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // fromJson makes nested objects MRGSMap and nested arrays MRGSList, and turns JSON
            // null into Java null.
            Object value = fromJson(object.get(key));
            map.put(key, value);
        }

        return map;
    }

    public static Map<String, Object> toHashMap(JSONObject object) throws JSONException {

        // Only the top level is a HashMap. Nested values still come from fromJson, so
        // {"a":{"b":null}} gives a HashMap whose "a" entry is an MRGSMap mapping "b" to null.
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = fromJson(object.get(key));
            map.put(key, value);
        }

        return map;
    }

    public static MRGSList toList(JSONArray array) throws JSONException {
        MRGSList list = new MRGSList();

        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }

        return list;
    }

    private static Object fromJson(Object object) throws JSONException {
        // The identity check works because org.json represents every JSON null with the single
        // JSONObject.NULL sentinel.
        if (object == JSONObject.NULL) {
            return null;
        } else if (object instanceof JSONObject) {
            return toMap((JSONObject) object);
        } else if (object instanceof JSONArray) {
            return toList((JSONArray) object);
        } else {
            return object;
        }
    }

    private static MRGSMap _mapWithString(String source) throws IOException {
        MRGSMap data = null;

        try {
            JSONObject json = new JSONObject(source);
            data = MRGSJson.toMap(json);
        } catch (JSONException e) {
            // Parse errors are logged and null is returned, so callers cannot tell malformed text
            // from a missing value.
            Log.e("MRGService",e.getMessage(), e);
        }

        return data;
    }

    private static MRGSList _listWithString(String source) throws IOException {

        MRGSList data = null;

        try {
            JSONArray json = new JSONArray(source);
            data = MRGSJson.toList(json);
        } catch (JSONException e) {
            Log.e("MRGService",e.getMessage(), e);
        }

        return data;

    }

    public static MRGSMap mapWithString(String source) {
        // Null or empty text returns null without attempting to parse.
        if (MRGSStringUtils.isEmpty(source)) return null;

        try {
            return _mapWithString(source);
        } catch (IOException e) {
            MRGSLog.error("Error create map from json string");
            Log.e("MRGService",e.getMessage(), e);
        }

        return null;
    }

    // There is no empty check here, unlike mapWithString. Text that is not a JSON array fails to
    // parse, is logged, and gives null.
    public static MRGSList listWithString(String source) {
        try {
            return _listWithString(source);
        } catch (IOException e) {
            MRGSLog.error("Error create list from json string");
            Log.e("MRGService",e.getMessage(), e);
        }
        return null;
    }

    // Only MRGSMap and MRGSList are converted recursively, unlike toJSON, which accepts any Map or
    // Iterable. Other collection types are passed through to JSONObject.put unchanged.
    private static Object _createJSON(Object data) throws JSONException {
        if(data instanceof MRGSMap) {
            JSONObject json = new JSONObject();

            MRGSMap map = (MRGSMap) data;

            for (final Object key : map.keySet()) {
                Object value = _createJSON(map.get(key));
                json.put(key.toString(), value);
            }

            return(json);
        }
        else if(data instanceof MRGSList) {
            JSONArray json = new JSONArray();

            for (final Object value : ((MRGSList) data)) {
                json.put(_createJSON(value));
            }

            return(json);
        }
        else {
            return(data);
        }
    }

    public static String stringWithMap(MRGSMap data) {
        String string = null;

        try {
            Object json = _createJSON(data);
            // Returns null when building the JSON fails, after logging.
            string = json.toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService",e.getMessage(), e);
        }

        return string;
    }

    public static String stringWithList(MRGSList data) {
        String string = null;

        try {
            Object json = _createJSON(data);
            string = json.toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService",e.getMessage(), e);
        }

        return string;
    }

    public static String optString(JSONObject json, String key) {
        return optString(json, key, "");
    }

    public static String optString(JSONObject json, String key, String def) {
        // isNull is true for a missing key and for a JSON null alike, so both return def rather
        // than a string such as "null".
        return json.isNull(key)
                ? def
                : json.optString(key, def);
    }
}
