/*
 * Callback contract with a single method, which is handed the built event as JSON.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONObject;

// Told of every event the EventTracker has built, on the main thread.
interface SessionListener {
    void onEventReceived(JSONObject event);
}
