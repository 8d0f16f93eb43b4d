/*
 * getWrappedWebViewClient returns the app's client held inside the wrapper.
 */
package com.dralatec.traceback;

import android.webkit.WebViewClient;

// A WebViewClient the SDK put around the app's own client.
public interface WebViewClientWrapper {
    WebViewClient getWrappedWebViewClient();
}
