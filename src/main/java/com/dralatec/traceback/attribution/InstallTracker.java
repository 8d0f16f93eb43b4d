package com.dralatec.traceback.attribution;

import android.content.Context;

/**
 * Creates the attribution manager that collects install attribution from the SDKs in the app.
 */
public final class InstallTracker {

    /**
     * The SDKs are probed with class literals, so one that is missing from the app only fails its
     * own probe.
     */
    public final AttributionManager create(Context context, EventTracker eventTracker) {
        return new AttributionManager.DirectTrackerClasses(context, eventTracker);
    }
}
