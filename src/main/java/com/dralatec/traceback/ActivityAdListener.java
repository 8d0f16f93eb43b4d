/*
 * Serves as a no-op base for IActivityAdListener: each of the three ad callbacks ignores its event
 * data and activity, so subclasses override only the callbacks they use.
 */
package com.dralatec.traceback;

import android.app.Activity;

import org.json.JSONObject;

// An IActivityAdListener that does nothing: override the callbacks you need.
public class ActivityAdListener implements IActivityAdListener {
    @Override
    public void onAdDisplayed(JSONObject eventData, Activity activity) {
    }

    @Override
    public void onAdClicked(JSONObject eventData, Activity activity) {
    }

    @Override
    public void onAdClosed(JSONObject eventData, Activity activity) {
    }
}
