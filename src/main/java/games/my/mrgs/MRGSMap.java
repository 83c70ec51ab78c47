package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;

/**
 * A serializable map of the SDK's requests and answers.
 */
public class MRGSMap extends HashMap<String, Object> {

    public MRGSMap() {
    }

    public MRGSMap(String key, Object value) {
        put(key, value);
    }

    public MRGSMap addObject(String key, Object value) {
        put(key, value);
        return this;
    }

    public Object get(String key, Object defaultValue) {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Follows nested maps: getFromPath("a", "b") is the value under "b" of the map under "a".
     */
    public Object getFromPath(String... path) {
        Object value = this;
        for (String key : path) {
            if (!(value instanceof MRGSMap)) {
                return null;
            }
            value = ((MRGSMap) value).get(key);
        }
        return value;
    }

    public Object objectForKey(String key) {
        return get(key);
    }

    public Object valueForKey(String key) {
        return get(key);
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
