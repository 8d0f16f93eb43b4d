/*
 * Task handed to TrackingSession.runWhenReady; once ready, it runs the cache's age check on
 * cleanKey with the session's max age. It then passes the boolean result to a new
 * ValueLoaderCallback, which decides whether to fetch.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.OnValueReceivedListener;

final class ValueLoaderTask implements PendingTask {
    final ValueLoader loader;
    final String cleanKey;
    final String fullKey;
    final OnValueReceivedListener listener;

    ValueLoaderTask(ValueLoader loader, String cleanKey, String fullKey, OnValueReceivedListener listener) {
        this.loader = loader;
        this.cleanKey = cleanKey;
        this.fullKey = fullKey;
        this.listener = listener;
    }

    @Override
    public final void onReady(TrackingSession session) {
        this.loader.cache.checkExpiredAsync(this.cleanKey, session.getMaxAge(), new ValueLoaderCallback(this, session));
    }

}
