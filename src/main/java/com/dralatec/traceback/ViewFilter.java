/*
 * Passed to setupViewAdsHandler; shouldKeep returns true to keep a view.
 */
package com.dralatec.traceback;

import android.view.View;

// Decides which of the views found for an ad definition are kept as ads.
public interface ViewFilter {
    boolean shouldKeep(View view);
}
