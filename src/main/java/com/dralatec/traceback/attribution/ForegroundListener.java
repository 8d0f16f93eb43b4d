/*
 * A callback interface with a single no-argument method, onForeground.
 */
package com.dralatec.traceback.attribution;

/**
 * Told when the ReportStore becomes available again (the device is back online).
 */
public interface ForegroundListener {
    void onForeground();
}
