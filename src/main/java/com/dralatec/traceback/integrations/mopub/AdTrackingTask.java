/*
 * Holds a native ad so the integration can wrap its event listener when the task runs.
 * SwappedWeakMap posts one of these to the main thread.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.BaseNativeAd;
import com.dralatec.traceback.SafeRunnable;

// Puts the integration's listener on a native ad shown on screen.
final class AdTrackingTask extends SafeRunnable {
    private final NativeAdIntegration owner;
    private final BaseNativeAd nativeAd;

    AdTrackingTask(NativeAdIntegration owner, BaseNativeAd nativeAd) {
        this.owner = owner;
        this.nativeAd = nativeAd;
    }

    @Override
    public void safeRun() {
        // Every run wraps the listener again; a task posted twice for the same ad wraps it twice.
        owner.wrapEventListener(nativeAd);
    }
}
