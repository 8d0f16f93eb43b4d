/*
 * Receives the assets that fetchAdData builds for a MoPub ad response and stores them, with the
 * response's ad unit id and URLs, on the MopubAdTracker. It then works out which click data to
 * cache for the ad before running the callback it was given.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.JsonResultListener;

import org.json.JSONObject;

/**
 * Holds the tracker, the response and the callback for one result; onResult writes into the
 * tracker's fields directly.
 */
final class AdDataListener implements JsonResultListener {
    private MopubAdTracker owner;
    private AdResponse adResponse;
    private Runnable callback;

    AdDataListener(MopubAdTracker owner, AdResponse adResponse, Runnable callback) {
        this.owner = owner;
        this.adResponse = adResponse;
        this.callback = callback;
    }

    @Override
    public final void onResult(JSONObject result) {
        this.owner.adUnitId = this.adResponse.getAdUnitId();
        // assets and finalData are both set to the same result object.
        this.owner.assets = result;
        this.owner.extraData = MopubAdTracker.buildResponseData(this.adResponse);
        this.owner.finalData = result;
        // A URL found next to the marker in the response body is used first; the click trackers
        // are tried only when there is none.
        String url = MopubAdTracker.extractValueNearMarker(this.adResponse.getStringBody());
        if (url == null) {
            // First click tracker that resolves wins; stays null if none does
            for (String resolved : MopubAdTracker.extractClickTrackers(this.adResponse)) {
                url = BaseIntegration.resolveUrl(resolved);
                if (url != null) {
                    break;
                }
            }
        }
        // When the result already names a destination, that URL is cached and the URL worked out
        // above is not used.
        if (result.has(this.owner.EVENT_KEY_DESTINATION_URL)) {
            MopubAdTracker.cacheDestinationUrl(this.owner, this.owner.parseDestinationUrl(result));
        } else {
            MopubAdTracker.cacheAdDataIfAbsent(this.owner, url, this.adResponse.getClickTrackingUrl());
        }
        // The callback runs only after the tracker's fields and cache have been updated.
        this.callback.run();
    }
}
