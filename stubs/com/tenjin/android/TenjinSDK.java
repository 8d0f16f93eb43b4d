package com.tenjin.android;

/**
 * Stand-in for the Tenjin SDK's entry point (com.tenjin.android.TenjinSDK), not rebuilt here:
 * Traceback only checks that the class is present.
 */
public class TenjinSDK {
}
