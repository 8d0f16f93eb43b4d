package com.fyber;

/**
 * Stand-in for the Fyber ad SDK's entry point (com.fyber.Fyber), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class Fyber {
}
