/*
 * Runnable sent to the main thread once attribution is available; it makes one report call
 * carrying a name rebuilt by decodeLiteral, the attribution's non-null String fields as a map, and
 * the adid.
 */
package com.dralatec.traceback.attribution;

import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.SafeRunnable;

/**
 * Task that reports the Adjust attribution to the reporter.
 */
@SuppressWarnings("unused")
final class AttributionReportTask extends SafeRunnable {
    //region FIELDS
    private AdjustAttributionFetcher fetcher;
    private AttributionReporter reporter;
    private AdjustAttribution attribution;
    //endregion

    //region CONSTRUCTORS
    AttributionReportTask(AdjustAttributionFetcher fetcher, AttributionReporter reporter, AdjustAttribution attribution) {
        this.fetcher = fetcher;
        this.reporter = reporter;
        this.attribution = attribution;
    }
    //endregion

    @Override
    public final void safeRun() throws Exception {
        // getAdid may return null, and the map is empty when the attribution has no readable
        // non-null String field.
        reporter.report(decodeLiteral("\u2f9a\u0b04\u26c7\uab9f").intern(), AdjustAttributionFetcher.toStringMap(attribution), AdjustAttributionFetcher.getAdid());
    }

    //region STRING_OBFUSCATOR
    private static char charKeyA = 2691, charKeyB = 58349, charKeyC = 50644, charKeyD = 29247;

    /**
     * Decodes the characters in pairs through XorCipher with the four static keys; the first
     * decoded character holds the length, and the result is the characters after it, capped at
     * what the array holds.
     */
    private static String decodeLiteral(String str) {
        char[] chr = str != null ? str.toCharArray() : null;
        char[] result = new char[chr.length];
        char[] ar = new char[2];
        // Each step reads chr[i + 1], so the input must have an even length.
        for (int i = 0; i < chr.length; i += 2) {
            ar[0] = chr[i];
            ar[1] = chr[i + 1];
            XorCipher.apply(ar, charKeyD, charKeyB, charKeyC, charKeyA);
            result[i] = ar[0];
            result[i + 1] = ar[1];
        }
        return new String(result, 1, Math.min(result[0], result.length - 1));
    }
    //endregion
}
