package com.unity3d.ads;

/**
 * Stand-in for the Unity Ads SDK's entry point (com.unity3d.ads.UnityAds), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class UnityAds {
}
