/*
 * Wraps one id in a JSON object under extra_user_id and logs it through EventTracker.logEvent with
 * ids added.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

// Logs an extra user id of the user.
final class ExtraUserIdReporter {
    static final String EXTRA_USER_ID = "extra_user_id";

    private ExtraUserIdReporter() {
    }

    static void report(String userId, EventTracker eventTracker) {
        JSONObject data = new JSONObject();
        try {
            // A null id leaves the data empty, because org.json's put removes the key, but the
            // event is still logged.
            data.put(EXTRA_USER_ID, userId);
        } catch (JSONException ignored) {
        }
        eventTracker.logEvent(EXTRA_USER_ID, data);
    }
}
