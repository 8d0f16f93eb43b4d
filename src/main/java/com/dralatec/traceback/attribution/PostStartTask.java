package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

/**
 * Runs on the connector thread behind the connectors' initialize() calls, and then runs
 * the start callback.
 */
final class PostStartTask extends SafeRunnable {
    private final StartPostTask outer;

    PostStartTask(StartPostTask outer) {
        this.outer = outer;
    }

    @Override
    public final void safeRun() {
        outer.outer.onSuccess.run();
    }
}
