package com.dralatec.traceback.attribution;

import android.webkit.WebView;

import org.json.JSONObject;

import java.util.List;

/**
 * Posted to the main thread by {@link ViewAdHandler}: adds the collected WebViews to the ad's
 * session and reports the ad displayed.
 */
final class ReportTask<T> implements Runnable {
    private final ViewAdHandler<T> handler;
    private final T key;
    private final List<WebView> views;
    private final JSONObject ad;

    ReportTask(ViewAdHandler<T> handler, T key, List<WebView> views, JSONObject ad) {
        this.handler = handler;
        this.key = key;
        this.views = views;
        this.ad = ad;
    }

    @Override
    public void run() {
        handler.reportWebViews(key, views, ad);
    }
}
