package com.dralatec.traceback.attribution;

import android.content.Context;

/**
 * One source of install attribution (an attribution SDK or the install referrer).
 */
public interface AttributionSource {

    /**
     * Starts collecting; the attribution found is handed to the reporter.
     */
    void start(Context context, AttributionReporter reporter);
}
