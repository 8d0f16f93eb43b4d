/*
 * Takes the place of a WeakHashMap from views to native ads and copies the old map's entries
 * across. From then on, each native ad put into it has a tracking task posted to the main thread.
 * The entry is still stored as a plain WeakHashMap would store it, so the ad's binding works as
 * before.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.NativeAd;

import java.util.Map;
import java.util.WeakHashMap;

// Stands in for the view map of MoPub's legacy NativeAdViewHelper: every native ad bound to a view
// gets its event listener wrapped.
final class SwappedWeakMap extends WeakHashMap {
    /**
     * Gives access to the owning integration, which posts the tracking tasks.
     */
    final WeakMapSwapper swapper;

    SwappedWeakMap(WeakMapSwapper swapper, WeakHashMap original) {
        this.swapper = swapper;
        if (original != null) {
            // The entries already there are copied as they are.
            for (Object entry : original.entrySet()) {
                // super.put skips the override below, so ads bound before the swap get no tracking
                // task.
                super.put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
            }
        }
    }

    @Override
    public Object put(Object key, Object value) {
        if (value instanceof NativeAd) {
            // The task is posted before the entry is stored and runs later on the main thread.
            // Putting the same ad twice posts two tasks.
            swapper.owner.postOnMainThread(new AdTrackingTask(swapper.owner, ((NativeAd) value).getBaseNativeAd()));
        }
        // Other values are stored untouched, and the previous value is returned as WeakHashMap
        // returns it.
        return super.put(key, value);
    }
}
