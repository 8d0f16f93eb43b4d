/*
 * Layout listener bound to one ViewAdHandler key. On every layout it asks the handler for that
 * key's WebViews and, if any are found, hands the whole list to setWebViews.
 */
package com.dralatec.traceback.attribution;

import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Laid on an ad's view by {@link ViewAdHandler}: on each layout, the WebViews of the ad found
 * by then are added to its session.
 */
final class ViewLayoutListener<T> implements View.OnLayoutChangeListener {
    private final ViewAdHandler<T> handler;
    private final T key;

    ViewLayoutListener(ViewAdHandler<T> handler, T key) {
        this.handler = handler;
        this.key = key;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Any Throwable is reported and swallowed, so a failure never propagates into the
        // framework's layout pass.
        try {
            List<WebView> views = new ArrayList<WebView>();
            handler.collectWebViews(key, views);
            // An empty result leaves the handler's WebViews for the key unchanged.
            if (!views.isEmpty()) {
                handler.setWebViews(key, views);
            }
        } catch (Throwable t) {
            ErrorReporter.report("ViewLayoutListener", "web views not tracked", t, false);
        }
    }
}
