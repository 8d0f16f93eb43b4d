package com.dralatec.traceback.attribution;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// JSON helpers: deep copies, merging and string lists.
final class JsonUtils {

    // Deep copy of a JSON object; nested objects and arrays are copied too.
    static JSONObject copy(JSONObject source) {
        JSONObject result = new JSONObject();
        if (source != null) {
            copyInto(result, source);
        }
        return result;
    }

    // Copies every entry of source into target (nested values deep copied).
    static void copyInto(JSONObject target, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, copyValue(source.opt(key)));
            } catch (JSONException ignored) {
                // a key that can't be stored is skipped
            }
        }
    }

    private static Object copyValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return copy((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                result.put(copyValue(source.opt(i)));
            }
            return result;
        }
        return value;
    }

    // The object itself, a deep copy of it, or an empty object when there is none.
    static JSONObject withDefaults(JSONObject source, boolean copy) {
        if (source == null) {
            return new JSONObject();
        }
        return copy ? copy(source) : source;
    }

    // The strings of the array under key, or defaults when there is no such array.
    static List<String> getList(JSONObject json, String key, List<String> defaults) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return defaults;
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }
}
