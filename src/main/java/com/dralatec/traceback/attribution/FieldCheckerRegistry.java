/*
 * A synchronized static slot: each setFieldChecker call replaces the stored EventBuilder, and null
 * clears it.
 */
package com.dralatec.traceback.attribution;

// Keeps the user's data of the latest session config (see TrackingSession.getAppInfo).
final class FieldCheckerRegistry {
    private static EventBuilder fieldChecker;

    private FieldCheckerRegistry() {
    }

    static synchronized void setFieldChecker(EventBuilder checker) {
        fieldChecker = checker;
    }
}
