/*
 * Every overload ends in LogUtils.LogError. The detail and data overloads fold their extra text
 * into the message. With the external flag, a one-line summary is also sent first through
 * LogUtils.ExtLogError.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

// Reports the SDK's own errors; never throws.
final class ErrorReporter {

    static void report(String tag, String message, Throwable t, boolean important) {
        LogUtils.LogError(tag, message, t);
    }

    static void report(String tag, String message, Throwable t, boolean important, boolean external) {
        if (external) {
            LogUtils.ExtLogError(tag, message + ": " + describe(t));
        }
        report(tag, message, t, important);
    }

    static void report(String tag, String message, String detail, Throwable t) {
        report(tag, message + " " + detail, t, false);
    }

    static void report(String tag, String message, String detail, Throwable t, JSONObject data) {
        // A null data object adds nothing to the message, not the word null.
        report(tag, message + " " + detail + (data != null ? " " + data : ""), t, false);
    }

    static void reportJsEvent(String tag, String message, String source, String stack) {
        LogUtils.LogError(tag, message + " " + source + " " + stack);
    }

    static String describe(Throwable t) {
        // Example: an IOException with message "closed" gives "java.io.IOException: closed"; null
        // gives "".
        return t == null ? "" : t.getClass().getName() + ": " + t.getMessage();
    }
}
