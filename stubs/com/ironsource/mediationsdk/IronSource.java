package com.ironsource.mediationsdk;

/**
 * Stand-in for the ironSource mediation SDK's entry point (com.ironsource.mediationsdk.IronSource), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class IronSource {
}
