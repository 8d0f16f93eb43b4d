package com.flurry.android;

/**
 * Stand-in for the Flurry SDK's entry point (com.flurry.android.FlurryAgent), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class FlurryAgent {
}
