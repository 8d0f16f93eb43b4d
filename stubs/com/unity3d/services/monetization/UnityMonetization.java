package com.unity3d.services.monetization;

/**
 * Stand-in for the Unity Monetization SDK's entry point (com.unity3d.services.monetization.UnityMonetization), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class UnityMonetization {
}
