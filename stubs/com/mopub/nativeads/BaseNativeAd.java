// Stand-in for MoPub's com.mopub.nativeads.BaseNativeAd (MoPub SDK, not rebuilt here): the data of a
// native ad. The Traceback SDK reads its NativeEventListener field and its first Set field (the
// impression trackers) by reflection and installs its own listener.
package com.mopub.nativeads;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseNativeAd {

    public interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }

    private final Set<String> mImpressionTrackers = new HashSet<String>();
    private NativeEventListener mNativeEventListener;

    public void setNativeEventListener(NativeEventListener nativeEventListener) {
        mNativeEventListener = nativeEventListener;
    }

    /**
     * A null URL is added here too, while MoPub's version skips null.
     */
    public final void addImpressionTracker(String url) {
        mImpressionTrackers.add(url);
    }

    // What MoPub does once the ad was seen long enough.
    public final void notifyAdImpressed() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdImpressed();
        }
    }

    // What MoPub does when the user clicks the ad.
    public final void notifyAdClicked() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdClicked();
        }
    }
}
