package com.dralatec.traceback.attribution;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Sends reports on a background task, waiting until the store is available.
 */
public final class ReportSender {

    private static int key;
    private static char gridSize = '\u0005';
    private static char[] gridTable = {};
    private static long xorKey = 3702538569056364613L;

    static String tag;

    static {
        initKey();
        tag = decodeShifted(277, true, 21, 15, "").intern();
    }

    ReportStore store;
    private Context context;
    private boolean flushed = false;

    public ReportSender(Context context) {
        this.context = context.getApplicationContext();
        store = new ReportStore(context.getApplicationContext());
    }

    public ReportStore getStore() {
        return store;
    }

    public void flush() {
        store.persist();
        this.flushed = true;
    }

    @TargetApi(3)
    public void send(final String url, final JSONObject obj, ReportCallback callback) {
        if (TextUtils.isEmpty(url)) {
            LogUtils.LogError(tag, decodeShifted(281, false, 77, 36, "").intern());
            return;
        }
        dispatch(callback, new Source() {
            @Override
            public HttpResponse fetch() {
                return HttpClient.post(obj, url);
            }
        });
    }

    void dispatch(ReportCallback callback, Source source) {
        if (!flushed) {
            TimeSource.executeTask(new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... args) {
                    final ReportCallback cb = (ReportCallback) args[0];
                    final Source src = (Source) args[1];
                    if (!store.isForeground()) {
                        // Retry once the store becomes available
                        store.addListener(new ForegroundListener() {
                            @Override
                            public void onForeground() {
                                store.removeListener(this);
                                dispatch(cb, src);
                            }
                        });
                        return null;
                    }
                    try {
                        final HttpResponse response = src.fetch();
                        if (response != null) {
                            String body = HttpClient.readBody(response);
                            LogUtils.LogDebug(tag, decodeGrid("", 46, (byte) 117).intern() + body);
                            BackgroundExecutor.runOnMainThread(new DeliverResult(cb, response));
                            return null;
                        }
                        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
                            @Override
                            public void safeRun() throws Exception {
                                int statusCode = response != null ? response.getStatus().getCode() : -1;
                                cb.onFailure(response, decodeXor("").intern() + statusCode);
                            }
                        });
                    } catch (final Exception e) {
                        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
                            @Override
                            public void safeRun() throws Exception {
                                cb.onFailure(null, decodeGrid("", 30, (byte) 34).intern() + e.getLocalizedMessage());
                            }
                        });
                        return null;
                    }
                    return null;
                }
            }, callback, source);
        } else {
            LogUtils.LogError(tag, decodeShifted(283, false, 63, 40, "").intern());
        }
    }

    /**
     * Decodes a string constant: shifts each char, rotates by {@code rotation} and optionally reverses.
     */
    private static String decodeShifted(int offset, boolean reverse, int length, int rotation, String s) {
        char[] source = s != null ? s.toCharArray() : null;
        source = Arrays.copyOf(source, Math.max(source.length, length));
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (source[i] + offset);
            chars[i] -= key;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }
        char[] result;
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = chars[length - i - 1];
            }
        } else {
            result = chars;
        }
        return new String(result);
    }

    /**
     * Decodes a string constant pairwise through the character grid.
     */
    private static String decodeGrid(String s, int length, byte shift) {
        char[] source = s != null ? s.toCharArray() : null;
        source = Arrays.copyOf(source, Math.max(source.length, length));
        char[] table = gridTable;
        char size = gridSize;
        char[] chars = new char[length];
        if (length % 2 != 0) {
            length--;
            chars[length] = (char) (source[length] - shift);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = source[i];
                char second = source[i + 1];
                if (first == second) {
                    chars[i] = (char) (first - shift);
                    chars[i + 1] = (char) (second - shift);
                } else {
                    int firstRow = CipherUtils.rowOf(first, size);
                    int firstColumn = CipherUtils.colOf(first, size);
                    int secondRow = CipherUtils.rowOf(second, size);
                    int secondColumn = CipherUtils.colOf(second, size);
                    if (firstColumn == secondColumn) {
                        int nextFirstRow = CipherUtils.shift(firstRow, size);
                        int nextSecondRow = CipherUtils.shift(secondRow, size);
                        chars[i] = table[CipherUtils.cellIndex(nextFirstRow, firstColumn, size)];
                        chars[i + 1] = table[CipherUtils.cellIndex(nextSecondRow, secondColumn, size)];
                    } else if (firstRow == secondRow) {
                        int nextFirstColumn = CipherUtils.shift(firstColumn, size);
                        int nextSecondColumn = CipherUtils.shift(secondColumn, size);
                        chars[i] = table[CipherUtils.cellIndex(firstRow, nextFirstColumn, size)];
                        chars[i + 1] = table[CipherUtils.cellIndex(secondRow, nextSecondColumn, size)];
                    } else {
                        chars[i] = table[CipherUtils.cellIndex(firstRow, secondColumn, size)];
                        chars[i + 1] = table[CipherUtils.cellIndex(secondRow, firstColumn, size)];
                    }
                }
            }
        }
        return new String(chars);
    }

    /**
     * Decodes a string constant with the XOR key stream; the first four chars are the seed.
     */
    private static String decodeXor(String s) {
        char[] source = s != null ? s.toCharArray() : null;
        if (source.length < 4) {
            return "";
        }
        char[] chars = CharArrayCipher.permute(xorKey, source);
        for (int i = 4; i < chars.length; i++) {
            int position = i - 4;
            chars[i] = (char) (int) (chars[i] ^ chars[i % 4] ^ position * xorKey);
        }
        return new String(chars, 4, chars.length - 4);
    }

    static void initKey() {
        key = 185;
    }

    private class DeliverResult extends SafeRunnable {
        private ReportCallback cb;
        private HttpResponse response;

        DeliverResult(ReportCallback _cb, HttpResponse _resp) {
            this.cb = _cb;
            this.response = _resp;
        }

        @Override
        public void safeRun() throws Exception {
            cb.onResponse(response);
        }
    }

    static abstract interface Source {
        public abstract HttpResponse fetch();
    }
}
