package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's entry point (com.google.android.gms.ads.MobileAds), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class MobileAds {
}
