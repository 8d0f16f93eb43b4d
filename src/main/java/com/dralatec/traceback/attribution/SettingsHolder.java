/*
 * Keeps the connectors part of the latest config as an AdEvent. applyJson rebuilds that AdEvent
 * whole, so readers always get one consistent snapshot.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONObject;

// Holds the connectors' part of the server config (see AdEvent).
final class SettingsHolder {
    private static final String CONNECTORS = "connectors";
    private static final String KEY = "key";

    private AdEvent current = new AdEvent("", new JSONObject());

    SettingsHolder(TimeSource timeSource) {
    }

    /**
     * A missing or non-object "connectors" entry becomes an empty object, and a missing "key"
     * falls back to the empty default, so current is never null. For example, applying {} yields
     * an AdEvent built from an empty key and an empty object.
     */
    final synchronized void applyJson(JSONObject json) {
        JSONObject connectors = json.optJSONObject(CONNECTORS);
        if (connectors == null) {
            connectors = new JSONObject();
        }
        this.current = new AdEvent(connectors.optString(KEY, ""), connectors);
    }

    final synchronized AdEvent getCurrent() {
        return this.current;
    }
}
