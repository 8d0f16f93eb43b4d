/*
 * Keeps one attribution session: restores saved settings JSON from local storage at construction,
 * then posts events to a remote endpoint and merges each reply into itself. flushEvents sends the
 * payload, and InnerReportCallback handles the reply: a 2xx reply is saved, time-stamped, applied,
 * releases waiting tasks on the main thread and schedules the next flush after the refresh
 * interval, while a failure other than 403 schedules a retry after the timeout. The ready flag is
 * cleared before each send and set on the main thread once a reply is handled, and it decides
 * whether runWhenReady runs a task at once or holds it. Settings getters read the merged JSON with
 * built-in defaults.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingSession extends BaseSettings {
    /* Decoders */

    private static char[] charTable = new char[132];
    static {
        // Fills each slot with its own index, so decodeString can only read offsets whose offset
        // plus length stays within 132; going past that throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < charTable.length; i++) {
            charTable[i] = (char) i;
        }
    }
    private static long keySalt = 6774101839514283135L;

    /**
     * Builds each output char by XOR-ing the table entry with the position times the salt and the
     * mask; the long result is narrowed to a char.
     */
    static String decodeString(int offset, char mask, int length) {
        char[] buff = new char[length];
        for (int b = 0; b < length; b++) {
            buff[b] = (char)(charTable[offset + b] ^ b * keySalt ^ mask);
        }
        return new String(buff);
    }

    private static char[] callbackCharTable = {};

    // Unpacks the bit flags, rotates, optionally reverses and shifts a slice of the callback table.
    private static String decodeCallbackString(int[] spec, String bits, boolean reverse) {
        // A spec needs start, length, shift and rotation in that order; anything shorter yields an
        // empty string without touching the table.
        if (spec.length < 4) {
            return "";
        }
        try {
            byte[] flags = bits != null ? bits.getBytes("") : null;
            int start = spec[0];
            int length = spec[1];
            int shift = spec[2];
            int rotation = spec[3];
            char[] source = new char[length];
            System.arraycopy(callbackCharTable, start, source, 0, length);
            char[] unpacked;
            if (flags != null) {
                unpacked = new char[length];
                char previous = 0;
                for (int index = 0; index < length; index++) {
                    if (flags[index] == 1) {
                        // Undoes a running difference: each char is twice the source char plus its
                        // flag bit, minus the previous result. Example: source {3, 4} with flags
                        // {1, 0} gives 6+1-0 = 7, then 8-7 = 1.
                        unpacked[index] = (char)((source[index] << 1) + 1 - previous);
                    } else {
                        unpacked[index] = (char)((source[index] << 1) - previous);
                    }
                    previous = unpacked[index];
                }
            } else {
                unpacked = source;
            }
            // Rotates left by rotation places using a copy, so rotation must not exceed length.
            // Example: length 5, rotation 2 turns "abcde" into "cdeab".
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(unpacked, 0, copy, 0, length);
                System.arraycopy(copy, 0, unpacked, length - rotation, rotation);
                System.arraycopy(copy, rotation, unpacked, 0, length - rotation);
            }
            char[] ordered;
            if (reverse) {
                ordered = new char[length];
                for (int index = 0; index < length; index++) {
                    ordered[index] = unpacked[length - index - 1];
                }
            } else {
                ordered = unpacked;
            }
            if (shift > 0) {
                for (int index = 0; index < length; index++) {
                    // Subtracts in char arithmetic, so a value below shift wraps around to the top
                    // of the char range.
                    ordered[index] -= shift;
                }
            }
            return new String(ordered);
        } catch (Throwable thrown) {
            throw TrackingSession.<RuntimeException>sneakyThrow(thrown);
        }
    }

    // Rethrows the original throwable unwrapped, checked exceptions included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, and the call site binds T to RuntimeException, so a
        // checked throwable passes through without being wrapped or declared.
        throw (T) thrown;
    }

    public static List<String> newStringList() {
        return new ArrayList<String>();
    }

    private static final boolean DEFAULT_ENABLED = true;
    /**
     * 24 hours is 86,400,000 ms, which still fits in an int, as do the 5 s and 12 h defaults
     * below.
     */
    private static final int DEFAULT_MAX_AGE = (int)TimeUnit.HOURS.toMillis(24);
    private static final int DEFAULT_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(5);
    private static final int DEFAULT_REFRESH_INTERVAL = (int)TimeUnit.HOURS.toMillis(12);
    private static final double DEFAULT_SAMPLE_RATE = 5;
    private static final boolean DEFAULT_VERBOSE = false;
    KeevaStore localStorage;
    private ReportSender httpClient;
    private PayloadBuilder payloadBuilder;
    private EndpointProvider endpoints;
    Handler mainHandler;
    private UserInfoHolder userInfo;
    private ReportBuilder reportBuilder;
    private SettingsHolder sessionSettings;
    private List<PendingTask> deferredTasks;
    private List<PendingTask> immediateTasks;
    /**
     * Guarded by the session lock through setReady and isReady; false while a send is in flight.
     */
    private boolean ready;
    private boolean testMode;

    public TrackingSession(Context context, ReportSender httpClient, EndpointProvider endpoints, EncodedSettings encodedSettings, boolean testMode) {
        this.localStorage = new KeevaStore(
                context,
                decodeString(0, (char)0, 28).intern(),
                decodeString(28, (char)0, 20).intern()
        );

        this.httpClient = httpClient;
        this.ready = false;

        this.testMode = testMode;
        this.endpoints = endpoints;
        this.payloadBuilder = new PayloadBuilder(context, encodedSettings);
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Restored state is applied before the task lists exist, so nothing during init may touch
        // them.
        this.init(loadStoredState(), new TimeSource());

        this.deferredTasks = new ArrayList<PendingTask>();
        this.immediateTasks = new ArrayList<PendingTask>();

    }

    /**
     * The three holders share one TimeSource, and they must exist before applyJson, which forwards
     * the JSON to each of them.
     */
    private synchronized void init(JSONObject json, TimeSource timeSource) {
        this.userInfo = new UserInfoHolder(timeSource);
        this.reportBuilder = new ReportBuilder(timeSource);
        this.sessionSettings = new SettingsHolder(timeSource);
        this.applyJson(json);
        setTimeSource(timeSource);
    }

    public final boolean isTestMode() {
        return testMode;
    }

    /**
     * Runs under the session lock, so every field comes from one profile snapshot and cannot
     * interleave with a concurrent applyJson.
     */
    public final synchronized EventBuilder getAppInfo() {
        UserInfoHolder holder = this.userInfo;
        return new EventBuilder()
                .userId(holder.getProfile().getUserId())
                .deviceId(holder.getProfile().getDeviceId())
                .firstSeen(holder.getProfile().getFirstSeen())
                .lastSeen(holder.getProfile().getLastSeen())
                .sessionCount(holder.getSessionCount())
                .sessionStart(holder.getSessionStart());
    }

    public final synchronized Config getReport(boolean verbose) {
        return this.reportBuilder.build(verbose);
    }

    public final synchronized AdEvent getSettings() {
        return this.sessionSettings.getCurrent();
    }

    @Override
    public final synchronized void applyJson(JSONObject json) {
        // Passes the same object to the base class and all three holders under one lock, so
        // readers never see a half-applied reply.
        super.applyJson(json);
        this.userInfo.applyJson(json);
        this.reportBuilder.applyJson(json);
        this.sessionSettings.applyJson(json);
    }

    public final synchronized void setReady(boolean v) {
        this.ready = v;
    }

    public final synchronized boolean isReady() {
        return this.ready;
    }

    /**
     * Runs the task with this session once the dispatcher's load of the loader completes; the
     * ready flag is not checked here.
     */
    public final void loadRemoteConfig(ValueLoader loader, final PendingTask task) {
        getDispatcher().load(loader, new SafeRunnable() {
            @Override
            public final void safeRun() {
                task.onReady(TrackingSession.this);
            }
        });
    }

    private JSONObject loadStoredState() {
        String storageKey = decodeString(48, (char)0, 13).intern();
        String storedValue = this.localStorage.getPlain(storageKey);
        JSONObject response = null;
        try {
            if (storedValue != null) {
                response = new JSONObject(storedValue);
            }
        }
        catch (JSONException ignored) {}
        // A missing or malformed stored value both end here, so init always receives a non-null,
        // possibly empty, object.
        if (response == null) {
            response = new JSONObject();
        }
        return response;
    }

    public final void flushEvents() {
        // Cleared first so tasks submitted through runWhenReady during the request are held until
        // the reply is handled.
        this.setReady(false);

        JSONObject data = new JSONObject();
        try {
            // If building the payload throws, the error is logged and the empty object created
            // above is sent instead.
            data = this.payloadBuilder.buildPayload(
                    new JSONObject(),
                    this.httpClient.getStore().isForeground(),
                    true,
                    false
            );
        }
        catch (JSONException e) {
            LogUtils.LogError(
                    decodeString(61, '\uf997', 19).intern(),
                    decodeString(80, '\u90da', 25).intern(),
                    e
            );
        }

        this.httpClient.send(
                this.endpoints.getUrl(decodeString(105, (char)0, 6).intern()),
                data,
                this.new InnerReportCallback()
        );

    }

    /**
     * Drives the refresh loop: a success re-flushes after the refresh interval, a failure other
     * than 403 after the timeout, and a 403 stops the loop.
     */
    private final class InnerReportCallback implements ReportCallback {
        @Override
        public final void onResponse(final HttpResponse response) {
            try {
                int value = response.getStatus().getCode();
                final String reason = response.getStatus().getMessage();
                boolean failed = false;
                // Any code outside 200 to 299, including redirects, counts as a failure.
                if (value < 200 || value > 299) {
                    failed = true;
                }
                boolean success = !failed;
                if (success) {
                    JSONObject json = response.getBody();

                    LogUtils.LogDebug(
                            decodeCallbackString(new int[]{}, "", true).intern(),
                            decodeCallbackString(new int[]{}, "", true).intern(),
                            json
                    );


                    // The saved copy drops one field and carries no timestamps, since those are
                    // only added afterwards to the in-memory object.
                    JSONObject storeItem = JsonUtils.copy(json);
                    String fieldKey = decodeCallbackString(new int[]{}, "", false).intern();
                    storeItem.remove(fieldKey);
                    localStorage.storeWithTimestampAsync(
                            decodeCallbackString(new int[]{}, "", false).intern(),
                            storeItem.toString()
                    );

                    fieldKey = decodeCallbackString(new int[]{}, null, true).intern();
                    // Records both wall-clock and elapsed-realtime values, so later code can
                    // measure age even if the device clock changes.
                    long requestTime = TimeSource.currentTimeMillis();
                    json.put(fieldKey, requestTime);
                    fieldKey = decodeCallbackString(new int[]{}, "", false).intern();
                    long requestElapsed = TimeSource.getElapsedRealtime();
                    json.put(fieldKey, requestElapsed);

                    boolean shouldNormalize = json.has(decodeString(129, '\uf91a', 3).intern());
                    if (shouldNormalize) {
                        try {
                            fieldKey = decodeString(129, '\uf91a', 3).intern();
                            // Adds half the round trip to the value under this key. Example: a
                            // value of 1000 with a 300 ms round trip becomes 1150.
                            long normalized = json.optLong(
                                    decodeString(129, '\uf91a', 3).intern()
                            ) + response.getRoundTripMillis()  / 2L;
                            json.put(fieldKey, normalized);
                        } catch (JSONException ignored) {}
                    }

                    applyJson(json);
                }
                else {
                    // Returns early, so a non-2xx reply neither releases waiting tasks nor
                    // schedules a refresh.
                    onFailure(response, reason);
                    return;
                }
            } catch (Exception e) {
                // Errors while handling a good reply are reported, but the code still falls
                // through to drain tasks and schedule the next refresh.
                ErrorReporter.report(
                        decodeCallbackString(new int[]{}, "", true).intern(),
                        decodeCallbackString(new int[]{}, "", false).intern(),
                        e,
                        false
                );
            }

            drainTasks();
            scheduleRetry(getRefreshInterval());
        }

        @Override
        public final void onFailure(HttpResponse response, String reason) {
            // A null response is reported as status -1 and is retried like any other failure.
            int statusCode = response != null ? response.getStatus().getCode() : -1;
            String displayMessage = decodeCallbackString(new int[]{}, "", false).intern() + statusCode;
            String ErrorTag = decodeCallbackString(new int[]{}, "", true).intern();
            LogUtils.LogError(ErrorTag, displayMessage);
            if (statusCode == 403) {
                return;
            }
            // With no timeout in the settings, this retries after 5000 ms.
            scheduleRetry(getTimeout());
        }

        private void scheduleRetry(final int delayMillis) {
            // Runs only when the main handler exists, even though the retry itself goes to a
            // background executor.
            synchronized (TrackingSession.this) {
                if (mainHandler != null) {
                    BackgroundExecutor.postToBackgroundDelayed(
                            new SafeRunnable() {
                                @Override
                                public final void safeRun() {
                                    final TrackingSession session = TrackingSession.this;
                                    session.setReady(false);
                                    // flushEvents clears the ready flag too, so the flag is
                                    // already false before the send starts.
                                    session.flushEvents();
                                }
                            },
                            delayMillis
                    );
                }
            }
        }
    }

    final synchronized void drainTasks() {
        if (this.mainHandler != null) {
            // Posting to the main looper keeps both task lists confined to the main thread, which
            // is the only place they are read or changed.
            this.mainHandler.post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    TrackingSession session = TrackingSession.this;
                    session.setReady(true);

                    // Deferred tasks run once and are cleared; immediate tasks stay registered and
                    // run again after every handled reply.
                    for (PendingTask task : deferredTasks) {
                        task.onReady(session);
                    }
                    deferredTasks.clear();

                    for (PendingTask task : immediateTasks) {
                        task.onReady(session);
                    }
                }
            });
        }
    }

    /**
     * When immediate is true, the task is kept for every later drain and also runs now if the
     * session is ready. When immediate is false, it runs once: now if ready, otherwise at the next
     * drain.
     */
    public final synchronized void runWhenReady(final PendingTask task, final boolean immediate) {
        if (this.mainHandler != null) {
            final TrackingSession session = this;
            this.mainHandler.post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    if (immediate) {
                        immediateTasks.add(task);
                    }
                    // isReady is checked on the main thread after the post, not when runWhenReady
                    // is called, so a drain queued earlier may already have set the flag.
                    if (isReady()) {
                        task.onReady(session);
                    }
                    else if (!immediate) {
                        deferredTasks.add(task);
                    }
                }
            });
        }
    }

    public final int getRefreshInterval() {
        final String fieldKey = decodeString(126, '\udcb8', 3).intern();
        // optInt falls back to the default when the key is absent or its value cannot be read as a
        // number, here 43,200,000 ms.
        return this.getJson().optInt(fieldKey, DEFAULT_REFRESH_INTERVAL);
    }

    public final int getTimeout() {
        final String key = decodeString(123, (char)0, 3).intern();
        // Used as the retry delay after a failed send.
        return this.getJson().optInt(key, DEFAULT_TIMEOUT);
    }

    public final int getMaxAge() {
        final String fieldKey = decodeString(120, (char)0, 3).intern();
        return this.getJson().optInt(fieldKey, DEFAULT_MAX_AGE);
    }

    public final boolean isRemoteEnabled() {
        String addressing = decodeString(117, (char)0, 3).intern();
        // optBoolean also accepts the strings "true" and "false"; any other value yields the
        // default.
        return this.getJson().optBoolean(addressing, DEFAULT_ENABLED);
    }

    public final double getSampleRate() {
        // With no such key, this returns the default value of 5.
        return this.getJson().optDouble(decodeString(114, (char)0, 3).intern(), DEFAULT_SAMPLE_RATE);
    }

    public final boolean isDebugEnabled() {
        return this.getJson().optBoolean(decodeString(111, (char)0, 3).intern(), DEFAULT_VERBOSE);
    }
}
