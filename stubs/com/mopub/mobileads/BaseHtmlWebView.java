// Stand-in for MoPub's com.mopub.mobileads.BaseHtmlWebView (MoPub SDK, not rebuilt here): the web
// view of an HTML ad; it knows whether the user clicked it. The Traceback SDK reads its
// ViewGestureDetector field by reflection and calls wasClicked().
package com.mopub.mobileads;

import android.content.Context;
import android.webkit.WebView;

public class BaseHtmlWebView extends WebView {
    private final ViewGestureDetector mViewGestureDetector;
    private boolean mClicked;

    public BaseHtmlWebView(Context context, ViewGestureDetector viewGestureDetector) {
        super(context);
        mViewGestureDetector = viewGestureDetector;
    }

    // What MoPub's touch handling does when the user taps the ad.
    public void onUserClick() {
        mClicked = true;
    }

    public boolean wasClicked() {
        return mClicked;
    }
}
