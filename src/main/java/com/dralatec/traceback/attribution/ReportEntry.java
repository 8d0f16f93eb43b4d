/*
 * Holds a report's JSON payload with a remote flag and an entry ID, and serializes the payload and
 * ID into one JSON object under two key strings decoded at call time.
 */
package com.dralatec.traceback.attribution;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report payload with an entry ID (a random UUID by default).
 */
public final class ReportEntry {

    private static long key = -7997800246847227734L;

    private JSONObject data;
    private boolean remote;
    private String entryId;

    /**
     * Local entries get a fresh random UUID string as their ID.
     */
    ReportEntry(JSONObject data) {
        this(data, false, UUID.randomUUID().toString());
    }

    ReportEntry(JSONObject data, boolean flagRemote, String eid) {
        this.data = data;
        this.remote = flagRemote;
        this.entryId = eid;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // Both keys come from decode, so the output keys depend on key and
        // CharArrayCipher.permute.
        obj.put(decode("").intern(), data);
        obj.put(decode("").intern(), this.entryId);
        return obj;
    }

    public JSONObject getData() {
        return data;
    }

    public String getEntryId() {
        return entryId;
    }

    /**
     * Decodes a string constant with the XOR key stream; the first four chars are the seed.
     */
    private static String decode(String s) {
        char[] source = s != null ? s.toCharArray() : null;
        // Inputs shorter than four chars have no full seed and decode to an empty string.
        if (source.length < 4) {
            return "";
        }
        char[] chars = CharArrayCipher.permute(key, source);
        for (int i = 4; i < chars.length; i++) {
            int position = i - 4;
            // For example, i = 5 XORs with seed char 1 and 1 * key, cut to 16 bits.
            chars[i] = (char) (int) (chars[i] ^ chars[i % 4] ^ position * key);
        }
        return new String(chars, 4, chars.length - 4);
    }
}
