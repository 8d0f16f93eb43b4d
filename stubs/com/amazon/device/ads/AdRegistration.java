package com.amazon.device.ads;

/**
 * Stand-in for the Amazon ads SDK's entry point (com.amazon.device.ads.AdRegistration), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class AdRegistration {
}
