// Stand-in for MoPub's com.mopub.mobileads.EventForwardingBroadcastReceiver (MoPub SDK, not rebuilt
// here): the local-broadcast receiver of a shown interstitial; the Traceback SDK walks its fields
// by reflection to the interstitial.
package com.mopub.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventForwardingBroadcastReceiver extends BroadcastReceiver {
    private final ResponseBodyInterstitial mInterstitial;

    public EventForwardingBroadcastReceiver(ResponseBodyInterstitial interstitial) {
        mInterstitial = interstitial;
    }

    /**
     * The body is empty here, unlike MoPub's receiver, which passes the interstitial's shown,
     * clicked and dismissed events to its listener.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
