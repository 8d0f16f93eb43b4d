/*
 * Stores report entries as JSON text in a KeevaStore, under keys made of the repository prefix and
 * the entry id. Every operation is posted to the store's handler, so reads and writes run one
 * after another on that handler rather than on the caller's thread. saveEntry writes only while
 * the number of stored keys under the prefix is below the limit, then hands the optional callback
 * to the main thread. Loading and counting hand this repository and the callback to separate task
 * objects posted to the same handler.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageRepository {
    /**
     * Subtracted from every shifted char in unscramble; being static, it is shared by all
     * instances.
     */
    private static int offset = 176;
    String prefix = "";
    private int limit = 0;
    private boolean flag = false;
    KeevaStore database;
    String tag = "";

    public PageRepository(String tag, String prefix, KeevaStore keevaStore) {
        this.prefix = prefix;
        // Caps how many non-encrypted keys may exist before saveEntry stops writing.
        this.limit = 10000;
        this.tag = tag;
        this.database = keevaStore;
    }

    public final void saveEntry(final ReportEntry reportEntry, final Runnable runnable) {
        KeevaStore.getHandler().post(new SafeRunnable() {
            private static final long KEY = 7652273589492635881L;

            @Override
            public final void safeRun() {
                // Once the stored entries reach the limit nothing is saved, but the callback still runs
                if (PageRepository.this.database.countNonEncryptedKeys(PageRepository.this.prefix + decode("").intern()) < PageRepository.this.limit) {
                    String json;
                    // removeEntry builds its key the same way, which is what lets it delete an
                    // entry saved here.
                    String key = PageRepository.this.prefix + reportEntry.getEntryId();
                    if (TextUtils.isEmpty(key)) {
                        LogUtils.LogError(PageRepository.this.logTag(), decode("").intern());
                        // Returning here, and on a JSON failure below, skips the callback, unlike
                        // the limit case.
                        return;
                    }
                    try {
                        json = reportEntry.toJson().toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    LogUtils.LogDebug(PageRepository.this.logTag(), decode("").intern() + json);
                    PageRepository.this.database.storePlain(key, json);
                }
                if (runnable != null) {
                    BackgroundExecutor.runOnMainThread(runnable);
                }
            }

            // Decodes an obfuscated string constant
            private String decode(String input) {
                char[] cs = input.toCharArray();
                if (cs.length == 0) {
                    return "";
                }
                // The first char only seeds the key and is not output, so the result is one char
                // shorter than the input; each later char at position i is XORed with i times that
                // seed and with the low 16 bits of KEY.
                char first = cs[0];
                char[] result = new char[cs.length - 1];
                for (int index = 1; index < cs.length; index++) {
                    result[index - 1] = (char) (cs[index] ^ index * first ^ KEY);
                }
                return new String(result);
            }
        });
    }

    public final void removeEntry(final ReportEntry reportEntry) {
        KeevaStore.getHandler().post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                PageRepository.this.database.removePlain(PageRepository.this.prefix + reportEntry.getEntryId());
            }
        });
    }

    public final void loadEntries(int maxCount, EntriesCallback entriesCallback) {
        KeevaStore.getHandler().post(new LoadEntriesTask(this, maxCount, entriesCallback));
    }

    public final void countPages(CountCallback countCallback) {
        KeevaStore.getHandler().post(new CountPagesTask(this, countCallback));
    }

    public static ReportEntry fromJson(JSONObject json) {
        return new ReportEntry(json);
    }

    String logTag() {
        return unscramble(259, false, 21, 15, "").intern() + tag + unscramble(217, true, 1, 1, "").intern();
    }

    // Decodes an obfuscated string constant by shifting, rotating and optionally reversing its chars
    static String unscramble(int shift, boolean reverse, int size, int rotate, String input) {
        char[] cs = input.toCharArray();
        // Pads with zero chars up to size so indexing never runs past the input; input longer than
        // size is cut to its first size chars.
        cs = Arrays.copyOf(cs, Math.max(cs.length, size));
        char[] result = new char[size];
        int index = 0;
        while (index < size) {
            // Each char becomes its value plus shift minus offset, wrapping within 16 bits.
            result[index] = (char) (cs[index] + shift);
            result[index] -= offset;
            index++;
        }
        // Rotates left by rotate, moving the first rotate chars to the end: with size 5 and rotate
        // 2, abcde becomes cdeab; rotate larger than size makes arraycopy throw.
        if (rotate > 0) {
            char[] temp = new char[size];
            System.arraycopy(result, 0, temp, 0, size);
            System.arraycopy(temp, 0, result, size - rotate, rotate);
            System.arraycopy(temp, rotate, result, 0, size - rotate);
        }
        char[] out;
        // Reversal is applied after the rotation, so cdeab would come out as baedc.
        if (reverse) {
            out = new char[size];
            for (int k = 0; k < size; k++) {
                out[k] = result[size - k - 1];
            }
        } else {
            out = result;
        }
        return new String(out);
    }

    public interface CountCallback {
        void onCount(int i);
    }

    public interface EntriesCallback {
        void onEntries(List<ReportEntry> list);
    }
}
