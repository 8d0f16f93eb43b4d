/*
 * Replaces a native ad renderer's WeakHashMap of views. The constructor copies the existing
 * entries with no side effects, and each later put() first asks the owning NativeAdIntegration to
 * set up a TrackedViewFrameListener that holds the view weakly.
 */
package com.dralatec.traceback.integrations.mopub;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

// Stands in for a native ad renderer's view map: every view the renderer fills with an ad gets a
// frame listener that wraps the ad's event listener again.
final class TrackingViewMap extends WeakHashMap {
    final NativeAdIntegration owner;

    TrackingViewMap(NativeAdIntegration owner, WeakHashMap original) {
        this.owner = owner;
        if (original != null) {
            // The entries already there are copied as they are.
            for (Object entry : original.entrySet()) {
                // Calling super.put bypasses the override below, so views that were already in the
                // map get no listener at this point.
                super.put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
            }
        }
    }

    @Override
    public Object put(Object key, Object value) {
        // The key is wrapped in a WeakReference so the listener does not keep the view alive,
        // which preserves the map's weak-key behaviour.
        owner.setupFrameListener(new TrackedViewFrameListener(this, new WeakReference(key)));
        return super.put(key, value);
    }
}
