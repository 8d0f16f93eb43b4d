/*
 * Watches a tracked view group through a weak reference. On each frame change it looks up the
 * group's ad and hands it to the owner's wrapEventListener.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.dralatec.traceback.FrameListener;

import java.lang.ref.WeakReference;

final class TrackedViewFrameListener implements FrameListener {
    private TrackingViewMap outer;
    private WeakReference reference;

    TrackedViewFrameListener(TrackingViewMap outer, WeakReference reference) {
        this.outer = outer;
        this.reference = reference;
    }

    @Override
    public void onFrameChanged() {
        ViewGroup group = (ViewGroup) this.reference.get();
        if (group != null) {
            BaseNativeAd nativeAd = NativeAdIntegration.lookupNativeAd(this.outer.owner, group);
            if (nativeAd != null) {
                this.outer.owner.wrapEventListener(nativeAd);
                return;
            }
            return;
        }
        // The group has been garbage-collected, so the listener unregisters itself instead of
        // firing forever.
        this.outer.owner.removeFrameListener(this);
    }
}
