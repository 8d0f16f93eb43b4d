package com.adcolony.sdk;

/**
 * Stand-in for the AdColony ad SDK's entry point (com.adcolony.sdk.AdColony), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class AdColony {
}
