/*
 * Keeps three maps of tracked ads (banner, window and view), each keyed by a string joined from
 * four fields of the ad's JSON, and stamps every entry with the latest key from updateKeys. Each
 * public method only posts its work to the main thread through BackgroundExecutor.runOnMainThread,
 * so the maps and lastKey are read and written inside those posted runnables, in the order the
 * calls were made. Adding an ad whose key already exists updates that entry instead of making a
 * new one. Each clear method empties its map before releasing the old entries.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.ViewFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tracks ads by a key built from their data and keeps every
 * tracked entry updated with the current key.
 */
public final class AdTracker {

    /**
     * Banner entries by ad key; cleared entries are released through ActivityTracker.
     */
    private Map<String, BannerAdEntry> bannerAds = new HashMap<>();
    /**
     * Window entries by ad key; cleared entries are removed from WindowAdRegistry.
     */
    private Map<String, WindowAdEntry> windowAds = new HashMap<>();
    /**
     * View entries by ad key, shared by addViewAd and addViewAdUnfiltered, so both methods find
     * and update the same entry for a given ad.
     */
    Map<String, ViewAdEntry> viewAds = new HashMap<>();
    /**
     * Latest key from updateKeys; it stays null until the first updateKeys runs, so entries
     * created before then get a null key.
     */
    String lastKey;

    /**
     * Updates the currently active key in order to track ad events
     * with the new key.
     *
     * @param event Active key event
     */
    public final void updateKeys(final AdEvent event) {
        // Posting to the main thread orders this update with every add and clear in this class,
        // since they all post the same way.
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Stored before the loops so that entries added after this update are also created
                // or updated with the new key.
                lastKey = event.getKey();

                for (BannerAdEntry entry : bannerAds.values()) {
                    entry.setKey(lastKey);
                }

                for (WindowAdEntry entry : windowAds.values()) {
                    entry.setKey(lastKey);
                }

                for (ViewAdEntry entry : viewAds.values()) {
                    entry.setKey(lastKey);
                }
            }

        });
    }

    /**
     * Adds banner ad tracking to the available ads
     *
     * @param ad Ad data
     * @param listener Listener for client events
     * @param dataProvider Provider of the events' data
     */
    public final void addBannerAd(final JSONObject ad, final IActivityAdListener listener,
                            final ActivityEventDataProvider dataProvider) {
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Joins four optString values of the ad, with a constant separator after the
                // first. optString yields an empty string for a missing field, so an ad lacking a
                // field still gets a key. Two ads can also collide when only the split among the
                // last three fields differs, e.g. parts "x","" and "","x" give the same tail.
                String key = ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(14, "", (byte) 112).intern())
                        + com.dralatec.traceback.attribution.AdTracker.decode(1, "", (byte) 28).intern()
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(14, "", (byte) 41).intern())
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(13, "", (byte) 13).intern())
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(15, "", (byte) 70).intern());
                BannerAdEntry entry = bannerAds.get(key);
                if (entry == null) {
                    entry = new BannerAdEntry(lastKey, ad);
                    bannerAds.put(key, entry);
                } else {
                    // An existing entry is refreshed with the current key and the new ad data
                    // rather than replaced, so the map holds one entry per key.
                    entry.update(lastKey, ad);
                }
                // The listener and data provider are set on both paths, so for a reused entry the
                // latest call's listener wins.
                entry.setListener(listener);
                entry.setEventDataProvider(dataProvider);
            }

        });
    }

    /**
     * Removes ad tracking from all banner ads
     */
    public final void clearBannerAds() {
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // The values are copied and the map is cleared before deregistering, so the loop
                // walks a snapshot and the map is already empty by the time any entry is released.
                List<BannerAdEntry> entries = new ArrayList<>(bannerAds.values());
                bannerAds.clear();
                for (BannerAdEntry entry : entries) {
                    ActivityTracker.getInstance().removeListener(entry);
                }
            }

        });
    }

    /**
     * Removes ad tracking from all window ads
     */
    public final void clearWindowAds() {
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                List<WindowAdEntry> entries = new ArrayList<>(windowAds.values());
                windowAds.clear();
                for (WindowAdEntry entry : entries) {
                    // Window entries are removed from WindowAdRegistry rather than
                    // ActivityTracker, in the same snapshot-then-clear order as clearBannerAds.
                    WindowAdRegistry.get().remove(entry);
                }
            }

        });
    }

    /**
     * Adds window ad tracking to the available ads
     *
     * @param ad Ad data
     * @param listener Listener for client events
     */
    public final void addWindowAd(final JSONObject ad, final IWindowViewAdListener listener) {
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // Uses the same key recipe as addBannerAd but the separate windowAds map, so a
                // banner ad and a window ad with equal fields are tracked independently.
                String key = ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(14, "", (byte) 112).intern())
                        + com.dralatec.traceback.attribution.AdTracker.decode(1, "", (byte) 28).intern()
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(14, "", (byte) 41).intern())
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(13, "", (byte) 13).intern())
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(15, "", (byte) 70).intern());
                WindowAdEntry entry = windowAds.get(key);
                if (entry == null) {
                    entry = new WindowAdEntry(lastKey, ad);
                    windowAds.put(key, entry);
                } else {
                    entry.update(lastKey, ad);
                }
                // No event data provider is set for window entries, unlike banner entries.
                entry.setListener(listener);
            }

        });
    }

    /**
     * Adds view ad tracking with a view filter.
     *
     * @param ad Ad data
     * @param listener Listener for client events
     * @param filter Ad filter instance
     */
    public final void addViewAd(final JSONObject ad, final IViewAdListener listener, final ViewFilter filter) {
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                String key = ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(14, "", (byte) 112).intern())
                        + com.dralatec.traceback.attribution.AdTracker.decode(1, "", (byte) 28).intern()
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(14, "", (byte) 41).intern())
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(13, "", (byte) 13).intern())
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(15, "", (byte) 70).intern());
                ViewAdEntry entry = viewAds.get(key);
                if (entry == null) {
                    entry = new ViewAdEntry(lastKey, ad, filter);
                    viewAds.put(key, entry);
                } else {
                    entry.update(lastKey, ad, filter);
                }
                entry.setListener(listener);
            }

        });
    }

    /**
     * Clears all view ad tracking.
     */
    public final void clearViewAds() {
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                List<ViewAdEntry> entries = new ArrayList<>(viewAds.values());
                viewAds.clear();
                for (ViewAdEntry entry : entries) {
                    // View entries are torn down with destroy rather than through a registry.
                    entry.destroy();
                }
            }

        });
    }

    /**
     * Adds view ad tracking without a view filter.
     *
     * @param ad Ad data
     * @param listener Listener for client events
     */
    public final void addViewAdUnfiltered(final JSONObject ad, final IViewAdListener listener) {
        BackgroundExecutor.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                String key = ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(14, "", (byte) 112).intern())
                        + com.dralatec.traceback.attribution.AdTracker.decode(1, "", (byte) 28).intern()
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(14, "", (byte) 41).intern())
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(13, "", (byte) 13).intern())
                        + ad.optString(com.dralatec.traceback.attribution.AdTracker.decode(15, "", (byte) 70).intern());
                ViewAdEntry entry = viewAds.get(key);
                if (entry == null) {
                    // Passes null as the filter to both the constructor and update; this is the
                    // only difference from addViewAd.
                    entry = new ViewAdEntry(lastKey, ad, null);
                    viewAds.put(key, entry);
                } else {
                    entry.update(lastKey, ad, null);
                }
                entry.setListener(listener);
            }

        });
    }

    /**
     * Key char handed to every CipherUtils lookup in decode.
     */
    private static char xorKey = 53 ^ 48;

    /**
     * Character grid indexed by the cell numbers that CipherUtils.cellIndex computes.
     */
    private static char[] charTable = {};

    // Decodes a string stored as character pairs looked up in the character grid.
    static String decode(int length, String source, byte offset) {
        // Arrays.copyOf truncates the source, or pads it with zero chars, to exactly length chars,
        // so every index below length is in range.
        char[] encoded = java.util.Arrays.copyOf(source.toCharArray(), length);
        char[] table = com.dralatec.traceback.attribution.AdTracker.charTable;
        char key = com.dralatec.traceback.attribution.AdTracker.xorKey;
        char[] result = new char[length];
        int i = 0;
        // An odd length leaves one char unpaired. It is decoded by subtracting offset, and length
        // shrinks by one so the pair loop covers only the even prefix. For example, length 5
        // decodes index 4 here and pairs (0,1) and (2,3) below.
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (encoded[length] - offset);
        }
        // Length is even at this point, so only a zero length skips the loop.
        if (length > 1) {
            while (i < length) {
                char c1 = encoded[i], c2 = encoded[i + 1];
                // Two equal chars are not looked up in the grid; each is shifted back by offset.
                if (c1 == c2) { result[i] = (char)(c1 - offset); result[i+1] = (char)(c2 - offset); }
                else {
                    int r1 = CipherUtils.rowOf(c1, key), col1 = CipherUtils.colOf(c1, key);
                    int r2 = CipherUtils.rowOf(c2, key), col2 = CipherUtils.colOf(c2, key);
                    // Same column: both row indexes are shifted, and the chars are read from the
                    // new rows in that column.
                    if (col1 == col2) {
                        r1 = CipherUtils.shift(r1, key); r2 = CipherUtils.shift(r2, key);
                        col1 = CipherUtils.cellIndex(r1, col1, key); col2 = CipherUtils.cellIndex(r2, col2, key);
                        result[i] = table[col1]; result[i+1] = table[col2];
                    } else if (r1 == r2) {
                        // Same row: both column indexes are shifted, and the chars are read from
                        // the new columns in that row.
                        col1 = CipherUtils.shift(col1, key); col2 = CipherUtils.shift(col2, key);
                        r1 = CipherUtils.cellIndex(r1, col1, key); r2 = CipherUtils.cellIndex(r2, col2, key);
                        result[i] = table[r1]; result[i+1] = table[r2];
                    } else {
                        // Different row and column: each char takes the cell in its own row and
                        // the other char's column.
                        r1 = CipherUtils.cellIndex(r1, col2, key); r2 = CipherUtils.cellIndex(r2, col1, key);
                        result[i] = table[r1]; result[i+1] = table[r2];
                    }
                }
                i += 2;
            }
        }
        return new String(result);
    }

}
