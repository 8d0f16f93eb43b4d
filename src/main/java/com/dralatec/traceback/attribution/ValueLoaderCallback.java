/*
 * Receives the boolean from the cache's age check for one ValueLoaderTask and decides whether to
 * start a network fetch. It latches the first result into the loader's flags and starts
 * ValueLoaderFetch only when remote loading is enabled and both the latched and current results
 * are true.
 */
package com.dralatec.traceback.attribution;

final class ValueLoaderCallback implements KeevaStore.BooleanCallback {
    final ValueLoaderTask task;
    private final TrackingSession session;

    ValueLoaderCallback(ValueLoaderTask task, TrackingSession session) {
        this.task = task;
        this.session = session;
    }

    @Override
    public final void onResult(boolean result) {
        final boolean exists = result;
        synchronized (this) {
            // Only the first result the loader ever sees is latched; later callbacks leave
            // connected unchanged.
            if (!this.task.loader.checked) {
                this.task.loader.connected = exists;
                this.task.loader.checked = true;
            }
        }
        // Fetched only when the cached value is missing or older than the max age.
        if (this.session.isRemoteEnabled() && this.task.loader.connected && exists) {
            // Arguments become the fetch's params in order: URL, store key, listener.
            TimeSource.executeTask(new ValueLoaderFetch(this), this.task.fullKey, this.task.cleanKey, this.task.listener);
        }
    }

}
