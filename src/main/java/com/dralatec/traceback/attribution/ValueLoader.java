/*
 * Builds a composite lookup key from the caller's key, a channel, a payload and a mode, returns
 * what the cache holds for it, and schedules a background refresh. Refreshes requested before
 * flushPending are queued in pending; later ones go straight to the session. Each refresh is a
 * ValueLoaderTask carrying the cleaned store key and the app-scoped key, and the task, callback,
 * fetch and retry classes reach back into this object's cache, requester, settings and
 * connected/checked flags. The static block fills the cipher table before any decode call, so
 * sharedKey is assigned only after initCipher.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

public final class ValueLoader {
    private static long cipherKey;
    private static char[] cipherData;
    /**
     * Passed by ValueLoaderFetch to TimeSource.decryptPayload whenever a response carries a token.
     */
    static String sharedKey;

    TrackingSession settings;
    KeevaStore cache;
    ReportSender requester;

    /**
     * ready and pending are read and written only while holding this object's monitor.
     */
    private boolean ready = false;
    private List<Runnable> pending = new ArrayList<Runnable>();

    private String apiKey;

    /**
     * Set once, by the first ValueLoaderCallback result; after that, connected keeps that first
     * answer for the life of the loader.
     */
    boolean connected = false;
    boolean checked = false;

    static {
        initCipher();
        sharedKey = decode('\0', 79, 70).intern();
    }

    public ValueLoader(Context context, TrackingSession session, ReportSender net, String key) {
        this.settings = session;
        this.cache = new KeevaStore(context, decode('\ud947', 0, 24).intern(), decode('\0', 24, 17).intern());
        this.requester = net;
        this.apiKey = key;
    }

    private synchronized String appCredential() {
        return apiKey;
    }

    /**
     * Marks ready and drains the queue under the lock, then runs the copies outside it so the
     * queued tasks never execute while the monitor is held; a second call finds the list empty and
     * runs nothing.
     */
    public final void flushPending() {
        List<Runnable> copy;
        synchronized (this) {
            this.ready = true;
            copy = new ArrayList<Runnable>(this.pending);
            this.pending.clear();
        }
        for (Runnable r : copy) {
            r.run();
        }
    }

    /**
     * The three public variants differ only in the decoded channel and mode; the caller's channel
     * argument lands in buildRequest's payload slot, so an empty channel makes the call return
     * null.
     */
    public final String fetch(final String key, String channel, OnValueReceivedListener listener) {
        return this.buildRequest(key, decode('\u2b23', 41, 2).intern(), channel, decode('\0', 43, 6).intern(), listener);
    }

    public final String fetchWithRetry(final String key, String channel, OnValueReceivedListener listener) {
        return this.buildRequest(key, decode('\u2dd2', 49, 2).intern(), channel, decode('\0', 43, 6).intern(), listener);
    }

    public final String fetchDirect(final String key, String channel, OnValueReceivedListener listener) {
        return this.buildRequest(key, decode('\0', 51, 4).intern(), channel, decode('\u70b6', 55, 8).intern(), listener);
    }

    public final TrackingSession getSettings() {
        return this.settings;
    }

    /**
     * Returns null without reading the cache or scheduling anything when key or payload is empty;
     * otherwise joins a prefix, key, channel, payload and mode with decoded separators.
     */
    private String buildRequest(final String key, String channel, final String payload, final String mode, OnValueReceivedListener listener) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (TextUtils.isEmpty(payload)) {
            return null;
        }
        return this.loadValue(new StringBuilder().append(decode('\0', 63, 9).intern()).append(key)
                .append(decode('\0', 72, 1).intern()).append(channel).append(decode('\0', 73, 5).intern()).append(payload)
                .append(decode('\0', 78, 1).intern()).append(mode).toString(), listener);
    }

    // Returns the cached value right away and schedules a refresh, deferred until flushPending() if not ready yet.
    private String loadValue(final String key, final OnValueReceivedListener listener) {
        final String appKey = appCredential();
        // The app-scoped key becomes the task's fullKey, which ValueLoaderFetch later hands to
        // HttpClient.request as the URL.
        final String scopedKey = new StringBuilder().append(appKey).append(decode('\0', 72, 1).intern()).append(key).toString();
        // Replaces every separator inserted by buildRequest with the one used before mode; the
        // result is the key for both the cache read below and the later storeWithTimestamp.
        final String cleanKey = key.replace(decode('\0', 72, 1).intern(), decode('\0', 78, 1).intern());
        boolean dispatch = false;
        // Only the decision is made under the lock; dispatching happens afterwards so runWhenReady
        // is never called while holding the monitor.
        synchronized (this) {
            if (this.ready) {
                dispatch = true;
            } else {
                this.pending.add(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        ValueLoader.this.settings.runWhenReady(new ValueLoaderTask(ValueLoader.this, cleanKey, scopedKey, listener), false);
                    }
                });
            }
        }
        if (dispatch) {
            this.settings.runWhenReady(new ValueLoaderTask(this, cleanKey, scopedKey, listener), false);
        }
        // Returns immediately with whatever is stored, possibly null or old; a refreshed value
        // reaches the caller only through the listener.
        return this.cache.getPlain(cleanKey);
    }

    // Decodes a string stored in the cipher table.
    private static String decode(char mask, int offset, int length) {
        // Each output char is the table char XOR index times cipherKey XOR mask, narrowed to char;
        // offset plus length must stay within the 149-entry table.
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            result[index] = (char) (cipherData[offset + index] ^ index * cipherKey ^ mask);
        }
        return new String(result);
    }

    /**
     * Must run before any decode call, which the static initializer guarantees by calling it
     * first.
     */
    static void initCipher() {
        cipherData = new char[149];
        for (int i = 0; i < cipherData.length; i++) {
            cipherData[i] = (char) i;
        }
        cipherKey = -4366091816822630164L;
    }

}
