// Stand-in for MoPub's com.mopub.mraid.MraidController (MoPub SDK, not rebuilt here): controls an
// MRAID ad; the Traceback SDK reads its AdReport field by reflection.
package com.mopub.mraid;

import com.mopub.common.AdReport;

public class MraidController {
    private final AdReport mAdReport;

    public MraidController(AdReport adReport) {
        mAdReport = adReport;
    }
}
