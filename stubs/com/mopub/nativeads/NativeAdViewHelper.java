// Stand-in for MoPub's com.mopub.nativeads.NativeAdViewHelper (MoPub SDK, not rebuilt here): the
// legacy helper that binds native ads to views in a static, non-final WeakHashMap, which the
// Traceback SDK swaps by reflection.
package com.mopub.nativeads;

import android.view.View;

import java.util.WeakHashMap;

class NativeAdViewHelper {
    private static WeakHashMap<View, NativeAd> sNativeAdMap = new WeakHashMap<View, NativeAd>();

    static void prepareNativeAd(View view, NativeAd nativeAd) {
        sNativeAdMap.put(view, nativeAd);
    }
}
