// Stand-in for MoPub's com.mopub.mobileads.VastTracker (MoPub SDK, not rebuilt here): one VAST
// tracking URL; the Traceback SDK reads its first String field by reflection.
package com.mopub.mobileads;

import java.io.Serializable;

public class VastTracker implements Serializable {
    private final String mContent;

    public VastTracker(String content) {
        mContent = content;
    }
}
