package com.applovin.sdk;

/**
 * Stand-in for the AppLovin ad SDK's entry point (com.applovin.sdk.AppLovinSdk), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class AppLovinSdk {
}
