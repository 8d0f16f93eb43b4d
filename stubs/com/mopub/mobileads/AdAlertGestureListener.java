// Stand-in for MoPub's com.mopub.mobileads.AdAlertGestureListener (MoPub SDK, not rebuilt here):
// the Traceback SDK reads its AdReport field by reflection.
package com.mopub.mobileads;

import com.mopub.common.AdReport;

public class AdAlertGestureListener {
    private final AdReport mAdReport;

    public AdAlertGestureListener(AdReport adReport) {
        mAdReport = adReport;
    }
}
