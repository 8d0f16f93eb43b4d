package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

// Builds the report on the server config in use (see Config).
final class ReportBuilder {
    static final String EVENT_NAME = "config_report";
    private static final String CONFIG_ID = "config_id";
    private static final String CONFIG = "config";
    private static final String REPORTED_AT = "reported_at";

    private JSONObject json = new JSONObject();

    ReportBuilder(TimeSource timeSource) {
    }

    final synchronized void applyJson(JSONObject json) {
        this.json = json;
    }

    // verbose: the whole config goes into the report
    final synchronized Config build(boolean verbose) {
        JSONObject data = new JSONObject();
        try {
            data.put(CONFIG_ID, json.optString(CONFIG_ID, ""));
            data.put(REPORTED_AT, TimeSource.currentTimeMillis());
            if (verbose) {
                data.put(CONFIG, JsonUtils.copy(json));
            }
        } catch (JSONException ignored) {
        }
        return new Config(EVENT_NAME, data);
    }
}
