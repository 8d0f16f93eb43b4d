/*
 * Handles the result of an ad-data fetch for a banner display. It merges the MoPub response data
 * with the fetched data, resets the ad's click flag and cache entry, and copies URL and advertiser
 * fields from the display event into the fetched data. It then resolves click data, caches it when
 * useful, and reports an ad-displayed event. AdClickResultListener later reads the flag and cache
 * written here for the same ad key.
 */
package com.dralatec.traceback.integrations.mopub;

import android.webkit.WebView;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.JsonResultListener;

import org.json.JSONException;
import org.json.JSONObject;

final class AdDisplayResultListener implements JsonResultListener {

    private MoPubAdTracker integration;
    private AdResponse response;
    private JSONObject eventData;
    private WebView webView;

    AdDisplayResultListener(MoPubAdTracker integration, AdResponse response,
                            JSONObject eventData, WebView webView) {
        this.integration = integration;
        this.response = response;
        this.eventData = eventData;
        this.webView = webView;
    }

    @Override
    public void onResult(JSONObject fallbackData) {
        integration.getAgent().copyJSONEntries(fallbackData, MoPubAdTracker.buildResponseData(response));
        String adKey = integration.adKey(eventData, webView);
        // Setting false rather than removing means the next click on this ad is reported as a
        // first click, even if it was clicked before this display.
        integration.clickedAdHashes.put(adKey, false);

        // Drop any cached data of this ad and resolve it again.
        integration.cachedAds.remove(adKey);
        JSONObject newEventData;
        // Try to copy data from original event to avoid loss in process.
        try {
            // Each field gets its own try so one failure does not skip the rest. optString with a
            // null fallback yields null for a missing key, and JSONObject.put with null removes
            // that key, so a field absent from the event also disappears from fallbackData.
            fallbackData.put(integration.EVENT_KEY_DESTINATION_URL,
                    eventData.optString(integration.EVENT_KEY_DESTINATION_URL, null));
        } catch (JSONException ignored) {
        }
        try {
            fallbackData.put(integration.EVENT_KEY_FINAL_URL,
                    eventData.optString(integration.EVENT_KEY_FINAL_URL, null));
        } catch (JSONException ignored) {
        }
        try {
            fallbackData.put(integration.EVENT_KEY_SOURCE_URL,
                    eventData.optString(integration.EVENT_KEY_SOURCE_URL, null));
        } catch (JSONException ignored) {
        }
        try {
            fallbackData.put(integration.EVENT_KEY_ADVERTISER_ID,
                    eventData.optString(integration.EVENT_KEY_ADVERTISER_ID, null));
        } catch (JSONException ignored) {
        }
        try {
            fallbackData.put(integration.EVENT_KEY_ADVERTISER_ID_TYPE,
                    eventData.optString(integration.EVENT_KEY_ADVERTISER_ID_TYPE, null));
        } catch (JSONException ignored) {
        }
        try {
            fallbackData.put(integration.EVENT_KEY_ADVERTISER_ID_SOURCE,
                    eventData.optString(integration.EVENT_KEY_ADVERTISER_ID_SOURCE, null));
        } catch (JSONException ignored) {
        }
        // Returns data built from fallbackData when it already holds a URL or advertiser id;
        // otherwise it tries to resolve a destination from click tracking URLs, and it may return
        // null.
        newEventData = integration.resolveClickData(response, fallbackData);
        if (newEventData != null) {
            // Cache the resolved data only if it holds a URL or an advertiser id.
            if (newEventData.has(integration.EVENT_KEY_SOURCE_URL) ||
                    newEventData.has(integration.EVENT_KEY_FINAL_URL) ||
                    newEventData.has(integration.EVENT_KEY_DESTINATION_URL) ||
                    newEventData.has(integration.EVENT_KEY_ADVERTISER_ID)) {
                // The entry lasts until the next display of the same key removes it; click
                // handling merges it into ad-clicked events.
                integration.cachedAds.put(adKey, newEventData);
                integration.getAgent().copyJSONEntries(eventData, newEventData);
            }
        }

        // Use the cached data of this ad if there is any.
        if (integration.cachedAds.get(adKey) != null) {
            integration.getAgent().copyJSONEntries(eventData, integration.cachedAds.get(adKey));
        }

        // The BANNER type and ad unit id match those used for clicks, so display and click events
        // for one ad line up.
        integration.sendEvent(integration.EVENT_AD_DISPLAYED, integration.buildEventData(eventData,
                Advertising.AdType.BANNER, response.getAdUnitId(), fallbackData));
    }
}
