package com.appsflyer;

/**
 * Stand-in for the AppsFlyer SDK's entry point (com.appsflyer.AppsFlyerLib), not rebuilt here:
 * Traceback only checks that the class is present. The app hands AppsFlyer's conversion data to
 * Traceback itself.
 */
public class AppsFlyerLib {
}
