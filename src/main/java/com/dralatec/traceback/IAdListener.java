/*
 * Generic over the ad object K and its tracking properties T; IViewAdListener fixes them to View
 * and Activity, and ViewAdListener supplies empty bodies.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

// Told what happens to an ad K shown with tracking properties T: display, clicks, close,
// attachment of its view, custom events and web chrome events.
public interface IAdListener<K, T> {
    void onAdDisplayed(JSONObject eventData, K ad, T adTrackingProperties);

    void onAdDisplayedExtra(JSONObject eventData, K ad, T adTrackingProperties);

    /**
     * Only the two click callbacks and onWebChromeClientEvent carry extraData, typed Object, so
     * implementations must check its type before casting.
     */
    void onAdClickedFromJs(JSONObject eventData, K ad, Object extraData, T adTrackingProperties);

    void onAdClicked(JSONObject eventData, K ad, Object extraData, T adTrackingProperties);

    void onAdClosed(JSONObject eventData, K ad, T adTrackingProperties);

    void onViewAttached(JSONObject eventData, K ad, T adTrackingProperties);

    void onWebChromeClientEvent(JSONObject eventData, K ad, Object extraData, T adTrackingProperties);

    void onCustomEvent(JSONObject eventData, K ad, T adTrackingProperties);
}
