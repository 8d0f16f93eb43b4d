/*
 * Not generic, unlike IAdListener: every callback gets the event data, the window's View and the
 * owning Activity; WindowViewAdListener supplies empty defaults, and setupWindowViewAdHandler
 * takes an instance.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

// Told what happens to an ad shown in a window (a dialog or popup) of an activity.
public interface IWindowViewAdListener {
    void onAdDisplayed(JSONObject eventData, View windowView, Activity owner);

    void onAdClosed(JSONObject eventData, View windowView, Activity owner);

    void onAdClicked(JSONObject eventData, View windowView, Activity owner);

    void onCustomEvent(JSONObject eventData, View windowView, Activity owner);
}
