package com.dralatec.traceback.integrations.mopub;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.JsonResultListener;

import org.json.JSONObject;

final class MopubAdTracker$1 implements JsonResultListener {
    private MopubAdTracker owner;
    private AdResponse adResponse;
    private Runnable callback;

    MopubAdTracker$1(MopubAdTracker owner, AdResponse adResponse, Runnable callback) {
        this.owner = owner;
        this.adResponse = adResponse;
        this.callback = callback;
    }

    @Override
    public final void onResult(JSONObject result) {
        MopubAdTracker.access$4300(this.owner, this.adResponse.getAdUnitId());
        MopubAdTracker.access$5200(this.owner, result);
        MopubAdTracker.access$5400(this.owner, MopubAdTracker.extractUrls(this.adResponse));
        MopubAdTracker.access$4900(this.owner, result);
        String url = MopubAdTracker.access$6400(this.adResponse.getStringBody());
        if (url == null) {
            // First click tracker that resolves wins; stays null if none does
            for (String resolved : MopubAdTracker.extractClickTrackers(this.adResponse)) {
                url = BaseIntegration.resolveUrl(resolved);
                if (url != null) {
                    break;
                }
            }
        }
        if (result.has(this.owner.EVENT_KEY_DESTINATION_URL)) {
            MopubAdTracker.access$4100(this.owner, this.owner.parseDestinationUrl(result));
        } else {
            MopubAdTracker.access$5700(this.owner, url, this.adResponse.getClickTrackingUrl());
        }
        this.callback.run();
    }
}
