/*
 * A single callback taking a JSONObject, so a lambda can implement it.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

// Receives a JSON result.
public interface JsonResultListener {
    void onResult(JSONObject result);
}
