/*
 * Links the app's AppsFlyer conversion data to an attribution reporter through static state shared
 * by all instances. handle converts the data and either reports it or parks it in pendingData;
 * start records the reporter and flushes what was parked. Both sides swap the fields under the
 * class lock, so data arriving while start runs is neither lost nor reported twice.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

import java.util.Map;

/**
 * AppsFlyer attribution. The app hands AppsFlyer's conversion data to
 * {@link AttributionManager#handleAppsFlyerData(Context, JSONObject)}, which passes it here; data
 * that comes before the module has started is kept and reported at start.
 */
public final class AppsFlyerModule implements AttributionSource {

    private static AttributionReporter reporter;
    private static Map<String, String> pendingData;

    @Override
    public final void start(Context context, AttributionReporter reporter) {
        Map<String, String> data;
        synchronized (AppsFlyerModule.class) {
            AppsFlyerModule.reporter = reporter;
            data = pendingData;
            pendingData = null;
        }
        // Reporting happens outside the lock, so a slow report can't hold up handle.
        if (data != null) {
            report(reporter, data);
        }
    }

    static void handle(Context context, JSONObject conversionData) {
        Map<String, String> data = JsonMapConverter.toMap(conversionData);
        AttributionReporter current;
        synchronized (AppsFlyerModule.class) {
            current = reporter;
            if (current == null) {
                // Only the latest data is kept: a second call before start replaces the first.
                pendingData = data;
                return;
            }
        }
        report(current, data);
    }

    private static void report(final AttributionReporter reporter, final Map<String, String> data) {
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // Runs on the main thread, with the AppsFlyerLib class name as event name and no
                // medium.
                reporter.report(AppsFlyerLib.class.getName(), data, null);
            }
        });
    }
}
