// Stand-in for MoPub's com.mopub.mobileads.ResponseBodyInterstitial (MoPub SDK, not rebuilt here):
// a loaded interstitial; the Traceback SDK reads its AdReport and VastVideoConfig fields by
// reflection (the config is null for HTML interstitials).
package com.mopub.mobileads;

import com.mopub.common.AdReport;

public class ResponseBodyInterstitial {
    private final AdReport mAdReport;
    private final VastVideoConfig mVastVideoConfig;

    public ResponseBodyInterstitial(AdReport adReport, VastVideoConfig vastVideoConfig) {
        mAdReport = adReport;
        mVastVideoConfig = vastVideoConfig;
    }
}
