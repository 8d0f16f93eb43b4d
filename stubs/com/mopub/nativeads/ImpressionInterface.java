// Stand-in for MoPub's com.mopub.nativeads.ImpressionInterface (MoPub SDK, not rebuilt here).
package com.mopub.nativeads;

public interface ImpressionInterface {
    int getImpressionMinTimeViewed();
}
