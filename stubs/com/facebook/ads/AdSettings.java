package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's settings class (com.facebook.ads.AdSettings), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class AdSettings {
}
