/*
 * Static wrappers over android.util.Log that prepend "Traceback " to each tag, so tag "Core" is
 * logged as "Traceback Core"; ExtLogError writes exactly what LogError does without a throwable.
 */
package com.dralatec.traceback;

import android.util.Log;

import org.json.JSONObject;

// The SDK's logging: debug lines, errors, and external lines meant for the app's developer.
public class LogUtils {
    private static final String PREFIX = "Traceback ";

    // Debug logging on; storage (KeevaConfig.logDebug) and device info follow it.
    public static boolean logDebug = false;

    public static void LogDebug(String tag, String message) {
        Log.d(PREFIX + tag, message);
    }

    public static void LogDebug(String tag, String message, JSONObject data) {
        // String concatenation prints a null data object as "null" (for example "sent null") and a
        // JSONObject as its compact JSON text.
        Log.d(PREFIX + tag, message + " " + data);
    }

    public static void LogWarning(String tag, String message) {
        Log.w(PREFIX + tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(PREFIX + tag, message);
    }

    public static void LogError(String tag, String message, Throwable t) {
        Log.e(PREFIX + tag, message, t);
    }

    public static void ExtLogError(String tag, String message) {
        Log.e(PREFIX + tag, message);
    }

    public static void ExtLogInfo(String tag, String message) {
        Log.i(PREFIX + tag, message);
    }
}
