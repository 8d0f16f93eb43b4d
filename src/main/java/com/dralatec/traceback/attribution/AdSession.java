/*
 * Computes what share of a WebView's area is visible on screen and logs it only when it differs
 * from the last measurement. The last percentage is the only state carried from one trackView call
 * to the next.
 */
package com.dralatec.traceback.attribution;

import android.graphics.Rect;
import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

/**
 * A viewability session of an ad shown in WebViews, opened for a partner (id and name):
 * keeps how much of the tracked WebView is on screen.
 */
final class AdSession {
    private final String appId;
    private final String appName;
    /**
     * Reused on every call instead of allocating a Rect per measurement; getGlobalVisibleRect
     * fills it.
     */
    private final Rect visibleRect = new Rect();
    /**
     * No measurement can be -1, so the first call always logs, even a result of 0%.
     */
    private int visiblePercent = -1;

    AdSession(String appId, String appName) {
        this.appId = appId;
        this.appName = appName;
    }

    /**
     * Measures the share of the WebView that is on screen now.
     */
    final void trackView(WebView webView) {
        // Width times height in int; a zero area, as before layout, yields 0% instead of a
        // division by zero.
        int area = webView.getWidth() * webView.getHeight();
        int percent = 0;
        if (area > 0 && webView.isShown() && webView.getGlobalVisibleRect(visibleRect)) {
            // Long arithmetic keeps 100 times the visible area from overflowing int; e.g. a
            // 400x300 view with 400x150 visible gives 100*60000/120000 = 50.
            percent = (int) (100L * visibleRect.width() * visibleRect.height() / area);
        }
        if (percent != visiblePercent) {
            visiblePercent = percent;
            LogUtils.LogDebug("AdSession", appName + " " + appId + " " + Integer.toHexString(webView.hashCode())
                    + " visible " + percent + "%");
        }
    }
}
