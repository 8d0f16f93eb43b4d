package com.kochava.base;

/**
 * Stand-in for the Kochava SDK's entry point (com.kochava.base.Tracker), not rebuilt here: only
 * the member Traceback calls. The attribution is what Kochava's server sent, as JSON text, empty
 * until it arrives; the host app (the example, a test) hands it over with
 * {@link #attributionReceived(String)}.
 */
public class Tracker {

    private static volatile String attribution = "";

    public static String getAttribution() {
        return attribution;
    }

    /** Stand-in hook: the attribution Kochava's server sent, as JSON text (null: none yet). */
    public static void attributionReceived(String json) {
        attribution = json != null ? json : "";
    }
}
