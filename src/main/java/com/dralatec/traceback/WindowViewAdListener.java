/*
 * Empty bodies for the four IWindowViewAdListener callbacks; a subclass given to
 * setupWindowViewAdHandler reacts only to the callbacks it overrides, and the rest do nothing.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

// An IWindowViewAdListener that does nothing: override the callbacks you need.
public class WindowViewAdListener implements IWindowViewAdListener {
    @Override
    public void onAdDisplayed(JSONObject eventData, View windowView, Activity owner) {
    }

    @Override
    public void onAdClosed(JSONObject eventData, View windowView, Activity owner) {
    }

    @Override
    public void onAdClicked(JSONObject eventData, View windowView, Activity owner) {
    }

    /**
     * onCustomEvent is the one callback not tied to display, click or close.
     */
    @Override
    public void onCustomEvent(JSONObject eventData, View windowView, Activity owner) {
    }
}
