package com.vungle.publisher;

/**
 * Stand-in for the older Vungle ad SDK's entry point (com.vungle.publisher.VunglePub), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class VunglePub {
}
