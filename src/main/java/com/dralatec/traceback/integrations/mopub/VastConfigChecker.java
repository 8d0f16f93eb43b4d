/*
 * Field predicate that matches a ResponseBodyInterstitial whose VAST config, as found by
 * MopubAdTracker.findVastConfig, is judged the same as the construction-time config by
 * MopubAdTracker.isSameVastConfig.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.mobileads.ResponseBodyInterstitial;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

final class VastConfigChecker implements ObjectFieldChecker {

    private MopubAdTracker outer;
    private VastVideoConfig config;

    VastConfigChecker(MopubAdTracker adTracker, VastVideoConfig matchConfig) {
        this.outer = adTracker;
        this.config = matchConfig;
    }

    @Override
    public final boolean check(ObjectField field) {
        boolean matched = false;

        if ((field.getValue() != null) && (field.getValue() instanceof ResponseBodyInterstitial)) {
            ResponseBodyInterstitial rbi = (ResponseBodyInterstitial) field.getValue();
            // A null found config means no match, so interstitials without a VAST config are never
            // selected.
            VastVideoConfig fieldConfig = MopubAdTracker.findVastConfig(outer, rbi);
            if (fieldConfig != null && MopubAdTracker.isSameVastConfig(outer, this.config, fieldConfig)) {
                matched = true;
            }
        }

        return matched;
    }
}
