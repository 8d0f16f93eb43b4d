/*
 * Offers two ways to produce user fields. Chained setters fill one JSONObject per builder, while
 * the static build method assembles the whole user event from the settings, package inspector,
 * data logger and connector manager. Both swallow JSONException, so a bad value only leaves its
 * key out.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's data as event fields: built fluently from the session's profile
 * (TrackingSession.getAppInfo), or in one go for the user event (build).
 */
public final class EventBuilder {
    static final String USER_ID = "user_id";
    static final String PREVIOUS_USER_ID = "previous_user_id";
    static final String DEVICE_ID = "device_id";
    static final String FIRST_SEEN = "first_seen";
    static final String LAST_SEEN = "last_seen";
    static final String SESSION_COUNT = "session_count";
    static final String SESSION_START = "session_start";
    static final String FIRST_RUN = "first_run";
    static final String INSTALL_TIME = "install_time";
    static final String COUNTRY = "country";
    static final String CONSENT = "consent";
    static final String DATA_SHARING = "data_sharing";
    static final String CONNECTOR_STATES = "connector_states";

    private final JSONObject fields = new JSONObject();

    public final EventBuilder userId(String userId) {
        return put(USER_ID, userId);
    }

    public final EventBuilder deviceId(String deviceId) {
        return put(DEVICE_ID, deviceId);
    }

    public final EventBuilder firstSeen(long time) {
        return put(FIRST_SEEN, time);
    }

    public final EventBuilder lastSeen(long time) {
        return put(LAST_SEEN, time);
    }

    public final EventBuilder sessionCount(int count) {
        return put(SESSION_COUNT, count);
    }

    public final EventBuilder sessionStart(long time) {
        return put(SESSION_START, time);
    }

    /**
     * Under org.json a null value removes the key, so userId(null) clears an earlier user id. The
     * builder is returned either way so that calls can chain.
     */
    private EventBuilder put(String key, Object value) {
        try {
            fields.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    /**
     * The user event: the user id (and the previous one when given), first run, the app's install
     * time, country, consent, data sharing and the connectors' states.
     */
    static JSONObject build(String previousUserId, DataLogger dataLogger, ConnectorManager connectorManager,
                            PackageInspector inspector, Context context, boolean firstRun, EncodedSettings settings) {
        JSONObject event = new JSONObject();
        try {
            event.put(USER_ID, settings.getUserId());
            // The previous id is written only when given; otherwise the key is absent rather than
            // null.
            if (previousUserId != null) {
                event.put(PREVIOUS_USER_ID, previousUserId);
            }
            event.put(FIRST_RUN, firstRun);
            // Reads the install time of this app's own package through the inspector.
            event.put(INSTALL_TIME, inspector.getFirstInstallTime(context.getPackageName()));
            event.put(COUNTRY, settings.getCountryCode());
            event.put(CONSENT, settings.hasUserConsent());
            event.put(DATA_SHARING, dataLogger.isAttached());
            JSONObject states = new JSONObject();
            // Holding the manager's lock while walking its states keeps them from changing
            // mid-loop, as long as the manager guards them with the same lock.
            synchronized (connectorManager) {
                for (Map.Entry<String, ConnectorInfo> state : connectorManager.getConnectorStates().entrySet()) {
                    states.put(state.getKey(), state.getValue().describe());
                }
            }
            event.put(CONNECTOR_STATES, states);
        } catch (JSONException ignored) {
        }
        // These copies run after the try, so the connector info and error JSON are merged even
        // when an earlier put failed.
        JsonUtils.copyInto(event, connectorManager.getConnectorInfoJson());
        JsonUtils.copyInto(event, connectorManager.getConnectorErrorsJson());
        return event;
    }
}
