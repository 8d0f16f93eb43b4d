package net.singular.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Singular SDK's entry point (net.singular.sdk.Singular), not rebuilt here: only
 * the members Traceback calls or reads. The host app (the example, a test) starts it with
 * {@link #init} and hands over the attribution data Singular's server sent with
 * {@link #attributionDataReceived(JSONObject)}; handlers that asked before the data came get it
 * when it comes.
 */
public class Singular {

    // Traceback reads the first boolean field declared here, by reflection, as "initialised".
    private static boolean initialized;
    private static JSONObject attributionData;
    private static final List<AttributionDataHandler> waitingHandlers = new ArrayList<>();

    public static synchronized void init(Context context, String apiKey, String secret) {
        initialized = context != null && apiKey != null && secret != null;
    }

    public static void getAttributionData(AttributionDataHandler handler) {
        JSONObject data;
        synchronized (Singular.class) {
            if (attributionData == null) {
                waitingHandlers.add(handler);
                return;
            }
            data = copy(attributionData);
        }
        handler.handle(data);
    }

    /** Stand-in hook: the attribution data Singular's server sent (null: none yet). */
    public static void attributionDataReceived(JSONObject data) {
        List<AttributionDataHandler> handlers;
        synchronized (Singular.class) {
            attributionData = data != null ? copy(data) : null;
            if (data == null) {
                return;
            }
            handlers = new ArrayList<>(waitingHandlers);
            waitingHandlers.clear();
        }
        for (AttributionDataHandler handler : handlers) {
            handler.handle(copy(data));
        }
    }

    private static JSONObject copy(JSONObject data) {
        try {
            return new JSONObject(data.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
