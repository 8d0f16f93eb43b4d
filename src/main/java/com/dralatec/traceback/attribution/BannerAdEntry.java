/*
 * Turns the lifecycle of activities matching an ad definition into displayed, clicked and closed
 * callbacks on the listener; ActivityTracker calls it once the constructor registers it. The shown
 * map holds each matching activity from its first resume until it is destroyed, and its Boolean
 * records whether the click was already sent, so each activity gives at most one event of each
 * kind.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;

import com.dralatec.traceback.ActivityAdListener;
import com.dralatec.traceback.IActivityAdListener;

import org.json.JSONObject;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * An ad shown as an activity of its own: displayed when such an activity is resumed, clicked
 * when the app goes to the background from it (the user followed the ad), closed when it is destroyed.
 */
final class BannerAdEntry implements ActivityListener {
    private AdDefinition definition;
    /**
     * A default listener means callbacks never meet null; setListener(null) restores it.
     */
    private IActivityAdListener listener = new ActivityAdListener();
    private ActivityEventDataProvider dataProvider;
    // ad activities on screen, with whether they were clicked
    private final Map<Activity, Boolean> shown = new WeakHashMap<Activity, Boolean>();

    BannerAdEntry(String key, JSONObject json) {
        // The definition is set before the entry is registered, so no activity callback can find
        // it missing.
        update(key, json);
        ActivityTracker.getInstance().addListener(this);
    }

    final void update(String key, JSONObject json) {
        this.definition = new AdDefinition(json);
    }

    final void setKey(String key) {
        // the entry's events carry no key
    }

    final void setListener(IActivityAdListener listener) {
        this.listener = listener != null ? listener : new ActivityAdListener();
    }

    final void setEventDataProvider(ActivityEventDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    private JSONObject eventData(Activity activity) {
        return dataProvider != null ? dataProvider.getEventData(activity) : new JSONObject();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the first resume counts; later resumes of the same activity, e.g. on returning from
        // another screen, send nothing.
        if (definition.matches(activity) && !shown.containsKey(activity)) {
            shown.put(activity, false);
            listener.onAdDisplayed(eventData(activity), activity);
        }
    }

    @Override
    public void onAppSentToBackground(Activity activity) {
        // Boolean.FALSE.equals is false both for an activity not in the map and for one already
        // clicked, so only a shown, not yet clicked ad activity reports a click, once.
        if (Boolean.FALSE.equals(shown.get(activity))) {
            shown.put(activity, true);
            listener.onAdClicked(eventData(activity), activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // remove returns null for activities never shown, so only tracked ones report closing, and
        // the entry leaves the map with the activity.
        if (shown.remove(activity) != null) {
            listener.onAdClosed(eventData(activity), activity);
        }
    }
}
