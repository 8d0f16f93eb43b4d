/*
 * An immutable pair of a name and a JSON payload, creatable only from package code and logged by
 * EventTracker.logEvent(Config, boolean) under its name.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONObject;

// A report on the server config in use, logged as an event.
public final class Config {
    private final String name;
    private final JSONObject data;

    Config(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }

    public final String getName() {
        return this.name;
    }

    public final JSONObject getData() {
        return this.data;
    }
}
