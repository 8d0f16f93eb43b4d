// Stand-in for MoPub's com.mopub.mobileads.ViewGestureDetector (MoPub SDK, not rebuilt here):
// the Traceback SDK reads its AdAlertGestureListener field by reflection.
package com.mopub.mobileads;

public class ViewGestureDetector {
    private final AdAlertGestureListener mAdAlertGestureListener;

    public ViewGestureDetector(AdAlertGestureListener adAlertGestureListener) {
        mAdAlertGestureListener = adAlertGestureListener;
    }
}
