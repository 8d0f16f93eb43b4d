// Stand-in for MoPub's com.mopub.network.AdResponse (MoPub SDK, not rebuilt here): the server's
// answer for one ad request, with the getters the Traceback SDK calls.
package com.mopub.network;

import java.io.Serializable;

public class AdResponse implements Serializable {
    private final String mAdUnitId;
    private final String mNetworkType;
    private final String mClickTrackingUrl;
    private final String mStringBody;

    public AdResponse(String adUnitId, String networkType, String clickTrackingUrl, String stringBody) {
        mAdUnitId = adUnitId;
        mNetworkType = networkType;
        mClickTrackingUrl = clickTrackingUrl;
        mStringBody = stringBody;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public String getClickTrackingUrl() {
        return mClickTrackingUrl;
    }

    public String getStringBody() {
        return mStringBody;
    }
}
