package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class QueryNonEncryptedTask extends SafeRunnable {
    private KeevaStore store;
    private String query;
    private KeevaStore.MapCallback callback;

    QueryNonEncryptedTask(KeevaStore store, String query, KeevaStore.MapCallback callback) {
        super();
        this.store = store;
        this.query = query;
        this.callback = callback;
    }

    /**
     * Runs on the shared store thread, after every task queued before it; the callback gets the
     * matching entries on that thread too.
     */
    @Override
    public final void safeRun() {
        callback.onMap(store.queryNonEncrypted(query));
        KeevaStore.advanceCounters();
    }
}
