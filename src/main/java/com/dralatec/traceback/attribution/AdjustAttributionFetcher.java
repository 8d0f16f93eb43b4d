/*
 * Reads the Adjust attribution on the main thread and, once it exists, hands it to an
 * AttributionReportTask that reports it to the given AttributionReporter. start builds a retry
 * runnable, then posts a first attempt to the main looper. An attempt that finds no attribution
 * posts the retry runnable on mainHandler after 5000 ms while retryEnabled is true, checked under
 * a lock on the class. A successful attempt clears mainHandler and retryRunnable, so no further
 * retry is scheduled from it. toStringMap and getAdid supply the report's payload, and
 * decodeString rebuilds the strings used when logging an error.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class AdjustAttributionFetcher.
 *
 * This class works with Adjust SDK only.
 */
@SuppressWarnings("unused")
public final class AdjustAttributionFetcher implements AttributionSource {

    //region METHODS

    /**
     * Starts fetching task for attribution.
     *
     * @param context  android context instance
     * @param reporter the instance to report to
     */
    @Override
    @SuppressWarnings("SameParameterValue")
    public final void start(Context context, final AttributionReporter reporter) {
        // Captured so both anonymous runnables read and update this instance's fields rather than
        // fields of their own.
        final AdjustAttributionFetcher fetcher = this;
        // Attribution may be null for a while, so we will retry reading.
        retryRunnable = new SafeRunnable() {

            @Override
            public final void safeRun() {
                try {
                    // Any exception here, including from the Adjust calls, is caught and dropped,
                    // so that attempt neither reports nor schedules a retry.
                    AdjustAttribution attribution = Adjust.getDefaultInstance().getAttribution();
                    if (attribution != null) {
                        if (attribution != null) {
                            BackgroundExecutor.runOnMainThread(new AttributionReportTask(fetcher, reporter, attribution));
                        }
                        // Dropping the handler and runnable references once attribution is found
                        // means this path schedules no more retries.
                        fetcher.mainHandler = null;
                        fetcher.retryRunnable = null;
                    } else {
                        // The class lock keeps the retryEnabled check and the post together, so a
                        // change to retryEnabled made under the same lock cannot land between
                        // them.
                        synchronized (AdjustAttributionFetcher.class) {
                            if (fetcher.retryEnabled) {
                                // Posts the same runnable again, giving one attempt every 5000 ms
                                // until attribution appears or retryEnabled is false.
                                fetcher.mainHandler.postDelayed(fetcher.retryRunnable, 5000L);
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }
        };
        // Make sure we call that line from main thread and also safe to exceptions.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                try {
                    // The first attempt runs the retry body at once, so the 5-second polling
                    // starts only when attribution is still missing.
                    AdjustAttribution attribution = Adjust.getDefaultInstance().getAttribution();
                    if (attribution != null) {
                        if (attribution != null) {
                            BackgroundExecutor.runOnMainThread(new AttributionReportTask(fetcher, reporter, attribution));
                        }
                        fetcher.mainHandler = null;
                        fetcher.retryRunnable = null;
                    } else {
                        synchronized (AdjustAttributionFetcher.class) {
                            if (fetcher.retryEnabled) {
                                fetcher.mainHandler.postDelayed(fetcher.retryRunnable, 5000L);
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });
    }
    //endregion

    /**
     * Converts attribution's fields to map.
     */
    static Map<String, String> toStringMap(Object object) {
        // Reads each field declared by the object's own class, not inherited ones, keyed by field
        // name; fields whose value is null are left out.
        Map<String, String> map = new HashMap<>();
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                // A non-public field throws IllegalAccessException without setAccessible, and a
                // non-String value throws ClassCastException on the cast; both reach the catch and
                // are skipped.
                if (field.get(object) != null) {
                    map.put(field.getName(), (String) field.get(object));
                }
            } catch (Exception e) {
                // Fields that can't be read as strings are skipped.
            }
        }
        return map;
    }

    /**
     * Returns Adjust's adid, or null if the call throws, after logging the error with two strings
     * built by decodeString.
     */
    static String getAdid() {
        try {
            return Adjust.getAdid();
        } catch (Throwable e) {
            LogUtils.LogError(decodeString(-121, 245394621, (short) 0, (byte) 0, 305683692).intern(),
                    decodeString(-121, 245394607, (short) 0, (byte) 0, 305683714).intern(), e);
            return null;
        }
    }

    //region MEMBERS
    boolean retryEnabled = true;
    /**
     * Handler on the main looper used for delayed retries; set to null once attribution has been
     * read.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in start and cleared together with mainHandler after a successful read.
     */
    Runnable retryRunnable;
    //endregion

    //region STRING_OBFUSCATOR
    private static byte[] encodedBytes = new byte[]{-98, 3, -5, 17, -2, -9, 0, -1, 44, -49, 1, -2, 11, 6, 35, 33, -33, -11, -1, -2, 0, -4, -96, -5, -12, 85, -84, 1, -2, 11, 6, 35, 33, -71, -7, 5, -11, 0, 15, -2, 71, -82, 3, -3, 0, 45};
    /**
     * Table read only when encodedBytes is null.
     */
    private static short[] shortKeys;
    private static int keyOffset = 120;
    private static int charBase = -245394538;
    private static int stringOffset = -305683692;

    /**
     * Builds key characters: the first is charBase + dec, and each next one adds (table entry +
     * dec2) XOR dec3 to the previous character, walking the table backwards; with len -121, key =
     * -121 + 120 = -1, so the length comes from the table.
     */
    private static String decodeString(int len, int dec, short dec2, byte dec3, int ofset) {
        StringBuilder str = new StringBuilder();
        int key = len + keyOffset;
        // A key of -1 means the length is read from the table itself.
        boolean keyIndex = key == -1;
        if (keyIndex) {
            if (encodedBytes != null) {
                key = (byte) (encodedBytes[stringOffset + ofset] + keyOffset);
            } else {
                key = (short) (shortKeys[stringOffset + ofset] + keyOffset);
            }
        }
        // A key of zero or less gives an empty string.
        if (key > 0) {
            // Start of the backward walk; when the length came from the table, the +1 moves past
            // that length entry.
            int ar20 = ofset + key - 2;
            int ar = stringOffset + ar20 + (keyIndex ? 1 : 0);
            char ch = (char) (charBase + dec);
            str.append(ch);
            int ar2;
            for (ar2 = 1; ar2 < key; ++ar2) {
                if (encodedBytes != null) {
                    ch = (char) (((byte) (encodedBytes[ar--] + dec2) ^ dec3) + ch);
                } else {
                    ch = (char) (((short) (shortKeys[ar--] + dec2) ^ dec3) + ch);
                }
                str.append(ch);
            }
        }
        return str.toString();
    }
    //endregion
}
