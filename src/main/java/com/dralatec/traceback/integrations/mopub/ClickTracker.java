/*
 * Receives MoPub's interstitial click broadcast for the tracker that registered it. Each broadcast
 * builds a new ClickUrlRecorder around this receiver and passes it to the tracker's
 * onCallbackReceived.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives MoPub's interstitial click broadcast and records the click of the shown interstitial.
final class ClickTracker extends BroadcastReceiver {
    final MopubAdTracker adTracker;

    ClickTracker(MopubAdTracker adTracker) {
        this.adTracker = adTracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are not read; the broadcast arriving is the signal.
        adTracker.onCallbackReceived(new ClickUrlRecorder(this));
    }
}
