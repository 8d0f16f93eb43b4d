/*
 * Passes control from a StartConnectorsTask to the manager's connector handler by posting a
 * PostStartTask that wraps this task.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class StartPostTask extends SafeRunnable {
    final StartConnectorsTask outer;

    StartPostTask(StartConnectorsTask outer) {
        this.outer = outer;
    }

    @Override
    public final void safeRun() {
        // Reaches the manager's agent through outer, so the follow-up runs on the connector
        // handler.
        outer.manager.agent.getConnectorHandler().post(new PostStartTask(this));
    }
}
