/*
 * Empty implementation of all eight IAdListener callbacks, with the ad as a View and the tracking
 * properties as its Activity.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

// An IViewAdListener that does nothing: override the callbacks you need.
public class ViewAdListener implements IViewAdListener {
    @Override
    public void onAdDisplayed(JSONObject eventData, View view, Activity activity) {
    }

    @Override
    public void onAdDisplayedExtra(JSONObject eventData, View view, Activity activity) {
    }

    /**
     * onAdClickedFromJs and onAdClicked are separate callbacks, so a subclass that overrides only
     * one sees only that kind of click.
     */
    @Override
    public void onAdClickedFromJs(JSONObject eventData, View view, Object extraData, Activity activity) {
    }

    @Override
    public void onAdClicked(JSONObject eventData, View view, Object extraData, Activity activity) {
    }

    @Override
    public void onAdClosed(JSONObject eventData, View view, Activity activity) {
    }

    @Override
    public void onViewAttached(JSONObject eventData, View view, Activity activity) {
    }

    /**
     * extraData is an untyped Object here, as it is in onAdClicked.
     */
    @Override
    public void onWebChromeClientEvent(JSONObject eventData, View view, Object extraData, Activity activity) {
    }

    @Override
    public void onCustomEvent(JSONObject eventData, View view, Activity activity) {
    }
}
