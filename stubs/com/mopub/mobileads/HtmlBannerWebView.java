// Stand-in for MoPub's com.mopub.mobileads.HtmlBannerWebView (MoPub SDK, not rebuilt here): the web
// view of an HTML banner.
package com.mopub.mobileads;

import android.content.Context;

public class HtmlBannerWebView extends BaseHtmlWebView {
    public HtmlBannerWebView(Context context, ViewGestureDetector viewGestureDetector) {
        super(context, viewGestureDetector);
    }
}
