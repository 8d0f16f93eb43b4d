/*
 * Holds the rule for which object fields the search for a shown interstitial may follow, judged
 * only by each field's current value.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.Context;
import android.view.View;

import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

// Decides which fields the search for a shown interstitial follows from MoPub's broadcast receiver:
// set fields, but not into the app's contexts and views, which lead away from the ad's objects.
final class InterstitialFieldFilter implements ObjectFieldChecker {
    /**
     * The owner is not stored; the rule does not depend on any tracker.
     */
    InterstitialFieldFilter(MopubAdTracker owner) {
    }

    @Override
    public boolean check(ObjectField field) {
        Object value = field.getValue();
        // A null field is never followed, so the search only walks set references.
        return value != null && !(value instanceof Context) && !(value instanceof View);
    }
}
