// Stand-in for MoPub's com.mopub.mobileads.VastVideoConfig (MoPub SDK, not rebuilt here): the
// parsed VAST video, with the getters the Traceback SDK calls.
package com.mopub.mobileads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VastVideoConfig implements Serializable {
    private final List<VastTracker> mImpressionTrackers = new ArrayList<VastTracker>();
    /**
     * This list holds plain VastTrackers here; MoPub's holds VastAbsoluteProgressTrackers, which
     * also carry a playback time.
     */
    private final List<VastTracker> mAbsoluteTrackers = new ArrayList<VastTracker>();
    private final List<VastTracker> mCompleteTrackers = new ArrayList<VastTracker>();
    private String mClickThroughUrl;
    private String mDspCreativeId;
    private String mNetworkMediaFileUrl;

    public List<VastTracker> getImpressionTrackers() {
        return mImpressionTrackers;
    }

    public List<VastTracker> getAbsoluteTrackers() {
        return mAbsoluteTrackers;
    }

    public List<VastTracker> getCompleteTrackers() {
        return mCompleteTrackers;
    }

    public String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        mClickThroughUrl = clickThroughUrl;
    }

    public String getDspCreativeId() {
        return mDspCreativeId;
    }

    public void setDspCreativeId(String dspCreativeId) {
        mDspCreativeId = dspCreativeId;
    }

    public String getNetworkMediaFileUrl() {
        return mNetworkMediaFileUrl;
    }

    public void setNetworkMediaFileUrl(String networkMediaFileUrl) {
        mNetworkMediaFileUrl = networkMediaFileUrl;
    }
}
