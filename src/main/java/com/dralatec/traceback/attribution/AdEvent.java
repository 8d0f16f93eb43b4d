/*
 * Holds a key and a JSON object of per-connector settings; each connector asks for its own section
 * by name.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONObject;

// The ad-tracking settings of the current server config, passed to the connectors.
public final class AdEvent {
    private final String key;
    private final JSONObject json;

    AdEvent(String key, JSONObject json) {
        this.key = key;
        this.json = json;
    }

    /** The key that ad events are tracked under while these settings are current. */
    public final String getKey() {
        return this.key;
    }

    /** One connector's settings, or an empty object. */
    public final JSONObject getConnectorConfig(String connectorName) {
        // optJSONObject gives null when the entry is missing or not an object; the fresh empty
        // object spares callers a null check, but anything written to it is not kept.
        JSONObject c = json.optJSONObject(connectorName);
        return c != null ? c : new JSONObject();
    }
}
