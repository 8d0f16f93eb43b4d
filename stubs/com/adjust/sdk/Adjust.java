package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's entry point (com.adjust.sdk.Adjust), not rebuilt here: only the
 * members Traceback calls. The attribution and the adid are what Adjust's server sent, which
 * arrives some time after start: the host app (the example, a test) hands it over with
 * {@link AdjustInstance#attributionReceived(AdjustAttribution)}.
 */
public class Adjust {

    private static AdjustInstance defaultInstance;

    public static synchronized AdjustInstance getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new AdjustInstance();
        }
        return defaultInstance;
    }

    /** The device's Adjust id, known once the attribution has arrived; null before. */
    public static String getAdid() {
        AdjustAttribution attribution = getDefaultInstance().getAttribution();
        return attribution != null ? attribution.adid : null;
    }
}
