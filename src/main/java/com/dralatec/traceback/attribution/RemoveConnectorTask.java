package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.SafeRunnable;

/**
 * Shuts down a connector that the config disabled, on the connector thread.
 */
final class RemoveConnectorTask extends SafeRunnable {
    private final IConnector connector;

    RemoveConnectorTask(ConnectorManager manager, IConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void safeRun() {
        connector.shutdown();
    }
}
