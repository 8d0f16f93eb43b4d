package com.dralatec.traceback.attribution;

// Work that waits until the session has its server config.
interface PendingTask {
    void onReady(TrackingSession session);
}
