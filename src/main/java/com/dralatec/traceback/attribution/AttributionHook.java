/*
 * Polls Kochava's Tracker on the main thread for attribution text and reports it once, parsed into
 * a string map, as soon as it is non-empty.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.traceback.SafeRunnable;
import com.kochava.base.Tracker;

import org.json.JSONObject;

/**
 * Kochava attribution. Kochava keeps the attribution its server sent as JSON text, empty until it
 * has come, so it is read again every 5000 ms until it is there.
 */
public final class AttributionHook implements AttributionSource {

    /**
     * Bound to the main looper, so every poll and the report run on the main thread whatever
     * thread start is called on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    static AttributionSource createInstance() {
        return new AttributionHook();
    }

    @Override
    public final void start(Context context, final AttributionReporter reporter) {
        mainHandler.post(new SafeRunnable() {
            @Override
            public final void safeRun() throws Exception {
                String attribution = Tracker.getAttribution();
                if (TextUtils.isEmpty(attribution)) {
                    // Reposts this same runnable, so polling repeats every 5000 ms with no limit
                    // until the text is non-empty.
                    mainHandler.postDelayed(this, 5000L);
                    return;
                }
                // new JSONObject throws on text that is not a JSON object; the exception leaves
                // safeRun, so no report is made and no further poll is posted.
                reporter.report(Tracker.class.getName(), JsonMapConverter.toMap(new JSONObject(attribution)), null);
            }
        });
    }
}
