// Stand-in for MoPub's com.mopub.nativeads.NativeAd (MoPub SDK, not rebuilt here): a native ad as the
// app holds it. It listens to its BaseNativeAd (the listener holds the NativeAd); the Traceback SDK
// reads that listener's NativeAd field and NativeAd's two Set fields (impression, click trackers).
package com.mopub.nativeads;

import java.util.HashSet;
import java.util.Set;

public class NativeAd {
    private final Set<String> mImpressionTrackers = new HashSet<String>();
    private final Set<String> mClickTrackers = new HashSet<String>();
    private final String mAdUnitId;
    private final BaseNativeAd mBaseNativeAd;
    private final MoPubAdRenderer mMoPubAdRenderer;

    public NativeAd(String moPubImpressionTrackerUrl, String moPubClickTrackerUrl, String adUnitId,
                    BaseNativeAd baseNativeAd, MoPubAdRenderer moPubAdRenderer) {
        // Only MoPub's own URL is added here; MoPub's NativeAd also adds the BaseNativeAd's
        // trackers.
        mImpressionTrackers.add(moPubImpressionTrackerUrl);
        mClickTrackers.add(moPubClickTrackerUrl);
        mAdUnitId = adUnitId;
        mBaseNativeAd = baseNativeAd;
        mMoPubAdRenderer = moPubAdRenderer;
        mBaseNativeAd.setNativeEventListener(new AdEventListener(this));
    }

    public BaseNativeAd getBaseNativeAd() {
        return mBaseNativeAd;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public MoPubAdRenderer getMoPubAdRenderer() {
        return mMoPubAdRenderer;
    }

    private static final class AdEventListener implements BaseNativeAd.NativeEventListener {
        private final NativeAd mNativeAd;

        AdEventListener(NativeAd nativeAd) {
            mNativeAd = nativeAd;
        }

        /**
         * The body is empty here; MoPub's listener records the impression and fires the impression
         * trackers.
         */
        @Override
        public void onAdImpressed() {
        }

        /**
         * The body is empty here; MoPub's fires the click trackers.
         */
        @Override
        public void onAdClicked() {
        }
    }
}
