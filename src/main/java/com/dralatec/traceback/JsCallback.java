/*
 * DralatecConnector.deliverJsResult uses onSuccess(JSONObject) for objects, onSuccess(String) for
 * everything else, and onFail for null or undefined.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

// Receives the result of a JavaScript function the SDK called.
public interface JsCallback {
    void onSuccess(String result);

    void onSuccess(JSONObject result);

    void onFail(String error);
}
