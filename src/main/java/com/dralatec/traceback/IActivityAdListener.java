/*
 * Passed to IConnectorAdListener.setupActivityAdHandler; each callback gets the event's JSON data
 * and the Activity showing the ad.
 */
package com.dralatec.traceback;

import android.app.Activity;

import org.json.JSONObject;

// Told what happens to an ad shown as an activity of its own.
public interface IActivityAdListener {
    void onAdDisplayed(JSONObject eventData, Activity activity);

    void onAdClicked(JSONObject eventData, Activity activity);

    void onAdClosed(JSONObject eventData, Activity activity);
}
