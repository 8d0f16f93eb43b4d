package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost ad SDK's entry point (com.chartboost.sdk.Chartboost), not rebuilt here:
 * Traceback only checks that the class is present, to detect the ad SDK.
 */
public class Chartboost {
}
