package com.dralatec.traceback.attribution;

import android.webkit.WebView;

/**
 * Told by a {@link WebViewTracker} what happens in its WebView.
 */
interface WebViewEventListener {

    /**
     * A message posted by the page's script through the JS bridge.
     */
    void onJsMessage(WebView webView, String url, String message);

    /**
     * A page finished loading.
     */
    void onPageChanged(WebView webView);

    /**
     * The WebView is about to load a URL.
     */
    void onUrlLoading(WebView webView, String url, boolean hasGesture);

    /**
     * A console message of the page.
     */
    void onChromeMessage(WebView webView, String message);
}
