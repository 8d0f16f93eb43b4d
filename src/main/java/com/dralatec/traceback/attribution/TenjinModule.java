/*
 * An attribution source whose start returns at once without calling the reporter, so no
 * attribution ever comes from it.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

/**
 * Tenjin attribution. Tenjin answers only to an instance made with the app's own API key, which
 * the SDK is not given, so this source, started when Tenjin is present, reports nothing.
 */
public final class TenjinModule implements AttributionSource {

    @Override
    public final void start(Context context, AttributionReporter reporter) {
    }
}
