/*
 * Runs once per ad-displayed event that NativeAdIntegration posts to the main thread. It finds the
 * ad behind the view group, reaches into the ad's MoPub renderer by reflection, and replaces its
 * WeakHashMap field with a TrackingViewMap wrapping the original. Any failure in that swap is
 * reported through the agent. AdTrackingTask for the ad is then posted either way.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

final class AdDisplayedTask extends SafeRunnable {
    private ViewGroup group;
    private NativeAdIntegration owner;

    AdDisplayedTask(NativeAdIntegration owner, ViewGroup group) {
        this.owner = owner;
        this.group = group;
    }

    @Override
    public void safeRun() {
        // The ad is read by reflection from the group's click listener; null means the listener
        // was not a recognised MoPub type or reading failed, and then nothing further happens.
        BaseNativeAd nativeAd = NativeAdIntegration.lookupNativeAd(this.owner, this.group);
        if (nativeAd != null) {
            NativeAd adData = this.owner.getNativeAd(nativeAd);
            Field renderExtrasField = null;
            // Replace the renderer's WeakHashMap with a wrapping map.
            try {
                MoPubAdRenderer adRenderer = adData.getMoPubAdRenderer();
                if (adRenderer instanceof MoPubStaticNativeAdRenderer) {
                    int i = NativeAdIntegration.sequenceNext + 107;
                    NativeAdIntegration.sequenceIndex = i % 128;
                    // The first WeakHashMap-typed field declared on the renderer class is the one
                    // replaced.
                    renderExtrasField = this.owner.getAgent().getFirstFieldOfType(MoPubStaticNativeAdRenderer.class, WeakHashMap.class);
                    if (i % 2 != 0) {
                        ((Object) null).hashCode();
                    }
                } else if (adRenderer instanceof MoPubVideoNativeAdRenderer) {
                    int i = NativeAdIntegration.sequenceNext + 47;
                    NativeAdIntegration.sequenceIndex = i % 128;
                    if (i % 2 != 0) {
                    }
                    renderExtrasField = this.owner.getAgent().getFirstFieldOfType(MoPubVideoNativeAdRenderer.class, WeakHashMap.class);
                    int i1 = NativeAdIntegration.sequenceIndex + 93;
                    NativeAdIntegration.sequenceNext = i1 % 128;
                }
                // A renderer of neither type leaves renderExtrasField null, so this throws; the
                // exception is caught and reported below.
                WeakHashMap renderExtras = (WeakHashMap) renderExtrasField.get(adRenderer);
                // Once the field holds the wrapper, the renderer's later use of that map passes
                // through TrackingViewMap.
                renderExtrasField.set(adRenderer, new TrackingViewMap(this.owner, renderExtras));
            } catch (Exception e) {
                this.owner.getAgent().sendErrorForIntegration(NativeAdIntegration.decryptString('\u8a36', 84, 26).intern(), NativeAdIntegration.decryptString('\u5972', 180, 36).intern(), NativeAdIntegration.decryptString('\u6d66', 175, 5).intern(), e);
            }
            // Posted even when the swap failed, so AdTrackingTask still runs for every ad that was
            // found.
            this.owner.postOnMainThread(new AdTrackingTask(this.owner, nativeAd));
        }
    }
}
