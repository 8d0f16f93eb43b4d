package com.dralatec.traceback.attribution;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Conversions between JSON objects and the maps and records the SDK passes around.
final class JsonMapConverter {
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";

    // The entries of a JSON object as strings; an absent object gives an empty map.
    static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    // A touch as JSON: where it was (x, y), and when (wall time and time since boot).
    static JSONObject buildInfo(int x, int y, long timestamp, long elapsed) {
        JSONObject info = new JSONObject();
        try {
            info.put(KEY_X, x);
            info.put(KEY_Y, y);
            info.put(JsonKeys.TIMESTAMP, timestamp);
            info.put(JsonKeys.ELAPSED, elapsed);
        } catch (JSONException ignored) {
            // the keys are never null
        }
        return info;
    }
}
