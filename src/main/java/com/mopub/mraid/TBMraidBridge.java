/*
 * Gives code outside com.mopub.mraid a static read of MraidBridge.isClicked() that accepts a null
 * bridge.
 */
package com.mopub.mraid;

// Traceback's own helper, placed in MoPub's package to reach MraidBridge's package-private members.
public final class TBMraidBridge {

    // Whether the user clicked the ad behind the bridge; false when there is no bridge.
    public static boolean isClicked(MraidBridge bridge) {
        return bridge != null && bridge.isClicked();
    }
}
