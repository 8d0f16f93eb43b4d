/*
 * Wraps a tag list as {"tags": [...]} and logs it on the EventTracker under "tags_added" or
 * "tags_removed". Sending is left to the tracker.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// Logs the tags the app adds to or removes from the user.
final class TagManager {
    static final String TAGS_ADDED = "tags_added";
    static final String TAGS_REMOVED = "tags_removed";
    static final String TAGS = "tags";

    private TagManager() {
    }

    static void addTags(List<String> tags, EventTracker eventTracker) {
        eventTracker.logEvent(TAGS_ADDED, toJson(tags));
    }

    static void removeTags(List<String> tags, EventTracker eventTracker) {
        eventTracker.logEvent(TAGS_REMOVED, toJson(tags));
    }

    private static JSONObject toJson(List<String> tags) {
        JSONObject data = new JSONObject();
        try {
            // A null list is logged as an empty array. A JSONException leaves data without "tags"
            // instead of failing the call.
            data.put(TAGS, tags != null ? new JSONArray(tags) : new JSONArray());
        } catch (JSONException ignored) {
        }
        return data;
    }
}
