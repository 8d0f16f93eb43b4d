package com.unity3d.ads2;

/**
 * Stand-in for the Unity Ads SDK's entry point, in the package the SDK's checker names (com.unity3d.ads2.UnityAds), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class UnityAds {
}
