/*
 * run does no work of its own. It only posts a StartPostTask to the main thread, carrying this
 * task, whose final fields hold the ConnectorManager and the success callback.
 */
package com.dralatec.traceback.attribution;

/**
 * Posted to the background thread after every connector load: once the loads ahead of it are
 * done, it queues StartPostTask behind their version checks on the main thread.
 */
final class StartConnectorsTask implements Runnable {
    final ConnectorManager manager;
    final Runnable onSuccess;

    StartConnectorsTask(ConnectorManager manager, Runnable onSuccess) {
        this.manager = manager;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void run() {
        BackgroundExecutor.postToMain(new StartPostTask(this));
    }
}
