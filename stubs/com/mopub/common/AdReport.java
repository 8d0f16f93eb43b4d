// Stand-in for MoPub's com.mopub.common.AdReport (MoPub SDK, not rebuilt here): the report of one
// loaded ad; the Traceback SDK reads its AdResponse field by reflection.
package com.mopub.common;

import com.mopub.network.AdResponse;

import java.io.Serializable;

public class AdReport implements Serializable {
    private final AdResponse mAdResponse;

    public AdReport(AdResponse adResponse) {
        mAdResponse = adResponse;
    }
}
