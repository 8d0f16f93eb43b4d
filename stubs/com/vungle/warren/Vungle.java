package com.vungle.warren;

/**
 * Stand-in for the Vungle ad SDK's entry point (com.vungle.warren.Vungle), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class Vungle {
}
