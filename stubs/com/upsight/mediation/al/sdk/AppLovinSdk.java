package com.upsight.mediation.al.sdk;

/**
 * Stand-in for the AppLovin ad SDK as bundled in Upsight mediation (com.upsight.mediation.al.sdk.AppLovinSdk), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class AppLovinSdk {
}
