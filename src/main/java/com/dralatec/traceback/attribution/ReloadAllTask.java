package com.dralatec.traceback.attribution;

/**
 * Runs once the connectors a config update enabled again are relaunched: it passes the
 * current settings to all connectors, the relaunched ones included.
 */
final class ReloadAllTask implements Runnable {
    private final ConnectorManager manager;
    private final TrackingSession config;

    ReloadAllTask(ConnectorManager manager, TrackingSession config) {
        this.manager = manager;
        this.config = config;
    }

    @Override
    public final void run() {
        manager.updateConfig(config.getSettings());
    }
}
