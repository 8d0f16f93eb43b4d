// Stand-in for MoPub's com.mopub.nativeads.StaticNativeAd (MoPub SDK, not rebuilt here): a static
// native ad; it takes the clicks of its view (ClickInterface) and has a minimum viewing time.
package com.mopub.nativeads;

import android.view.View;

public class StaticNativeAd extends BaseNativeAd implements ImpressionInterface, ClickInterface {
    private int mImpressionMinTimeViewed = 1000;

    @Override
    public int getImpressionMinTimeViewed() {
        return mImpressionMinTimeViewed;
    }

    @Override
    public void handleClick(View view) {
        notifyAdClicked();
    }
}
