/*
 * Hands out NativeAdViewHelper's Class object so that code outside com.mopub.nativeads can refer
 * to the class.
 */
package com.mopub.nativeads;

// Traceback's own helper, placed in MoPub's package to reach the package-private NativeAdViewHelper.
public final class TBNativeAdViewHelper {

    public static Class getNativeAdViewHelperClass() {
        return NativeAdViewHelper.class;
    }
}
