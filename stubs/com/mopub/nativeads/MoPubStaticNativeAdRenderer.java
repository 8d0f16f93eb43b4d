// Stand-in for MoPub's com.mopub.nativeads.MoPubStaticNativeAdRenderer (MoPub SDK, not rebuilt
// here): renders static native ads; the Traceback SDK swaps its view map (a WeakHashMap field).
package com.mopub.nativeads;

import android.view.View;

import java.util.WeakHashMap;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    private WeakHashMap<View, BaseNativeAd> mViewHolderMap = new WeakHashMap<View, BaseNativeAd>();
}
