package net.singular.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the Singular SDK's callback (net.singular.sdk.AttributionDataHandler), not rebuilt
 * here: it receives the attribution data Singular's server sent.
 */
public interface AttributionDataHandler {

    void handle(JSONObject attributionData);
}
