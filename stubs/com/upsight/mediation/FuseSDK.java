package com.upsight.mediation;

/**
 * Stand-in for the Fuse (Upsight mediation) SDK's entry point (com.upsight.mediation.FuseSDK), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class FuseSDK {
}
