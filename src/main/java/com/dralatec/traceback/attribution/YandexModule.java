/*
 * Gets the parameters of the link the app was installed from by asking AppMetrica for deferred
 * deeplink parameters. When they load, a copy is reported on the main thread under AppMetrica's
 * class name. An error is only logged, so the reporter gets nothing in that case.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.yandex.metrica.DeferredDeeplinkParametersListener;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

/**
 * Yandex AppMetrica attribution: the parameters of the link the app was installed from, which
 * AppMetrica hands over once it has them.
 */
public final class YandexModule implements AttributionSource {

    @Override
    public final void start(Context context, final AttributionReporter reporter) {
        YandexMetrica.requestDeferredDeeplinkParameters(new DeferredDeeplinkParametersListener() {
            @Override
            public void onParametersLoaded(Map<String, String> parameters) {
                // A HashMap copy is taken at once on AppMetrica's callback thread, so the map
                // reported later on the main thread is separate from the one passed in.
                final Map<String, String> data = new HashMap<>(parameters);
                BackgroundExecutor.runOnMainThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        // The source is named by YandexMetrica's full class name, and the third
                        // argument is always null.
                        reporter.report(YandexMetrica.class.getName(), data, null);
                    }
                });
            }

            @Override
            public void onError(Error error, String referrer) {
                // On failure the reporter is never called, so no attribution arrives from this
                // source.
                LogUtils.LogDebug(YandexModule.class.getSimpleName(), error + " " + referrer);
            }
        });
    }
}
