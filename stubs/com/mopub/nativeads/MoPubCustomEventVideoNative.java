// Stand-in for MoPub's com.mopub.nativeads.MoPubCustomEventVideoNative (MoPub SDK, not rebuilt
// here): its MoPubVideoNativeAd sets its view's click listener, an inner class holding the ad.
package com.mopub.nativeads;

import android.view.View;

public class MoPubCustomEventVideoNative {

    public static class MoPubVideoNativeAd extends BaseNativeAd {

        public void prepare(View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoPubVideoNativeAd.this.notifyAdClicked();
                }
            });
        }
    }
}
