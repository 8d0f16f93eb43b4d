/*
 * Runnable that asks a KeevaStore whether a key is older than maxAgeMillis and hands the answer to
 * the callback; all four values are fixed at construction.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class CheckExpiredTask extends SafeRunnable {
    private KeevaStore store;
    private String key;
    private long maxAgeMillis;
    private KeevaStore.BooleanCallback callback;

    CheckExpiredTask(KeevaStore store, String key, long maxAgeMillis, KeevaStore.BooleanCallback callback) {
        super();
        this.store = store;
        this.key = key;
        this.maxAgeMillis = maxAgeMillis;
        this.callback = callback;
    }

    /**
     * Runs on the shared store thread, so a timestamped write queued before it is seen; the
     * callback gets the answer on that thread too.
     */
    @Override
    public final void safeRun() {
        callback.onResult(store.isExpired(key, maxAgeMillis));
        // Runs only after the callback returns; if the callback throws, this step is skipped.
        KeevaStore.advanceCounters();
    }
}
