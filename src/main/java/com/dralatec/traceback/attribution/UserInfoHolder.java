/*
 * Holds the profile, session count and session start from the latest server JSON. applyJson
 * replaces them under the instance lock, so the getters read consistent values.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONObject;

// The user's profile and session numbers as the server config states them.
final class UserInfoHolder {
    private static final String PROFILE = "profile";
    private static final String USER_ID = "user_id";
    private static final String DEVICE_ID = "device_id";
    private static final String FIRST_SEEN = "first_seen";
    private static final String LAST_SEEN = "last_seen";
    private static final String SESSION_COUNT = "session_count";
    private static final String SESSION_START = "session_start";

    /**
     * Starts as an empty profile, so every Profile getter returns its default until a JSON with a
     * "profile" object arrives.
     */
    private Profile profile = new Profile(new JSONObject());
    private int sessionCount;
    private long sessionStart;

    UserInfoHolder(TimeSource timeSource) {
        // The session start defaults to TimeSource.currentTimeMillis() until the server states
        // one.
        this.sessionStart = TimeSource.currentTimeMillis();
    }

    final synchronized void applyJson(JSONObject json) {
        JSONObject p = json.optJSONObject(PROFILE);
        // The profile is always replaced, while the session numbers keep their old values when
        // absent. For example, with count 3, applying {} leaves an empty profile and count 3.
        this.profile = new Profile(p != null ? p : new JSONObject());
        this.sessionCount = json.optInt(SESSION_COUNT, this.sessionCount);
        this.sessionStart = json.optLong(SESSION_START, this.sessionStart);
    }

    final synchronized Profile getProfile() {
        return this.profile;
    }

    final synchronized int getSessionCount() {
        return this.sessionCount;
    }

    final synchronized long getSessionStart() {
        return this.sessionStart;
    }

    static final class Profile {
        private final JSONObject json;

        Profile(JSONObject json) {
            this.json = json;
        }

        final String getUserId() {
            // Returns null, not an empty string, when the key is absent.
            return json.optString(USER_ID, null);
        }

        final String getDeviceId() {
            return json.optString(DEVICE_ID, null);
        }

        final long getFirstSeen() {
            // Returns 0 when the key is absent or not a number.
            return json.optLong(FIRST_SEEN, 0L);
        }

        final long getLastSeen() {
            return json.optLong(LAST_SEEN, 0L);
        }
    }
}
