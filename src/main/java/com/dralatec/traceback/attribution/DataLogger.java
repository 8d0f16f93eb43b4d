/*
 * A process-wide singleton holding one synchronized flag: attach sets it, stop clears it and
 * isAttached reads it, for example for the user event's data-sharing field.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

// Whether the app shares its data (attached when the config asks to send attribution data), until shutdown.
final class DataLogger {
    private static DataLogger instance;
    private boolean attached;

    private DataLogger() {
    }

    /**
     * The context is neither used nor kept. The first call creates the instance and later calls
     * return the same one.
     */
    static synchronized DataLogger getInstance(Context context) {
        if (instance == null) {
            instance = new DataLogger();
        }
        return instance;
    }

    final synchronized void attach(Context context) {
        this.attached = true;
    }

    final synchronized boolean isAttached() {
        return this.attached;
    }

    final synchronized void stop() {
        this.attached = false;
    }
}
