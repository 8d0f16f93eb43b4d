/*
 * Keeps the last applied config object and a TimeSource behind one lock, so readers on any thread
 * see the latest values.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONObject;

// The server config as last applied, and the TimeSource that loads the remote config.
public class BaseSettings {
    private JSONObject json = new JSONObject();
    private TimeSource timeSource;

    public synchronized void applyJson(JSONObject json) {
        // null becomes an empty object, so getJson never returns null.
        this.json = json != null ? json : new JSONObject();
    }

    public final synchronized JSONObject getJson() {
        // Returns the stored object itself, so changes a caller makes to it are seen by every
        // reader.
        return this.json;
    }

    public final synchronized void setTimeSource(TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    public final synchronized TimeSource getDispatcher() {
        return this.timeSource;
    }
}
