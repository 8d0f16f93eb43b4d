/*
 * Lets the code test for an ad SDK both by name and by loading its class.
 */
package com.dralatec.traceback.attribution;

/**
 * Detects one ad SDK: getSdkClass() resolves only when the SDK is in the app;
 * getName() is the SDK's class name, for looking it up by name.
 */
interface AdNetwork {
    String getName();

    Class getSdkClass() throws ClassNotFoundException;
}
