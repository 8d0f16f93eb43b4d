/*
 * Calls secondaryListener first, inside a try that reports and swallows its exceptions, and then
 * calls primaryListener when it is not null. A failing secondary listener therefore never stops
 * the primary one from running.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

/**
 * Click listener that first calls the SDK's listener, reporting any exception it throws,
 * and then the view's own listener if one was set.
 */
public final class ClickListenerWrapper implements View.OnClickListener {

    private final View.OnClickListener primaryListener;
    private final View.OnClickListener secondaryListener;

    public ClickListenerWrapper(View.OnClickListener primary, View.OnClickListener secondary) {
        this.primaryListener = primary;
        this.secondaryListener = secondary;
    }

    @Override
    public void onClick(View view) {
        try {
            // A null secondary listener also ends up in the catch, because the
            // NullPointerException is an Exception and gets reported.
            secondaryListener.onClick(view);
        } catch (Exception e) {
            ErrorReporter.report("ClickListenerWrapper", "SDK click listener failed", e, false);
        }
        // The primary listener is optional and runs outside the try, so its exceptions reach the
        // caller.
        if (primaryListener != null) {
            primaryListener.onClick(view);
        }
    }
}
