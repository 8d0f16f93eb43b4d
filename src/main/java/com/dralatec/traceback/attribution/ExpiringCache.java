/*
 * Keeps one JSON record per package in a KeevaStore, each under a fixed prefix plus the package
 * name, with the expiryMillis window applied when saved. saveEntry writes a record with its
 * timestamp fields, and refreshTimestamp rewrites one field of a record already stored. loadAll
 * runs an asynchronous chain: it queries the store, uses PackageInspector to keep only installed
 * packages, adds install-time figures to each record, then removes what it returned and every
 * expired record before calling the listener. All key and field names come from the static
 * decoding helpers, whose tables the static initializer fills in first.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.LogUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores JSON entries per package name together with a timestamp and an expiration time.
 */
public final class ExpiringCache {
    /**
     * Used both to filter installed packages and to read first-install times during loadAll.
     */
    private final PackageInspector packageInspector;
    private final KeevaStore storage;

    static {
        initKeyData();
    }

    /**
     * Thirty days, which is 2,592,000,000 ms; saveEntry adds it to the timestamp, and loadAll
     * subtracts it again from a stored value.
     */
    final static long expiryMillis = TimeUnit.DAYS.toMillis(30);

    public ExpiringCache(final Context context) {
        this.packageInspector = new PackageInspector(context);
        this.storage = new KeevaStore(context,
                decryptString((char) 38200, 0, 30).intern(),
                decryptString((char) 29981, 30, 29).intern());
    }

    /**
     * Getter for the time store used by the cache.
     * @return The time store.
     */
    public final PackageInspector getPackageInspector() { return this.packageInspector; }

    /**
     * Save a data entry, together with its timestamp and expiration time.
     * @param packageName The name of the package the entry belongs to.
     * @param timestamp The timestamp of the received data, in System millis format.
     * @param data The data that was received.
     */
    public final void saveEntry(final String packageName, final long timestamp, final JSONObject data) {
        // The fields below are added to the object that withDefaults returns, not to the caller's
        // data argument.
        final JSONObject details = JsonUtils.withDefaults(data, true);
        final Long expirationTimestamp = timestamp + expiryMillis;
        try {
            // This is the field that findExpiredKeys later compares with the current time.
            details.put(decryptString((char) 0, 59, 9).intern(), expirationTimestamp);
            details.put(decryptString((char) 18513, 68, 3).intern(), timestamp);
            details.put(decryptString((char) 20815, 71, 4).intern(), false);
        } catch(final JSONException e) {
            LogUtils.LogError(decryptString((char) 0, 75, 24).intern(),
                    decryptString((char) 0, 99, 38).intern() + e.getLocalizedMessage());
        }
        // The record is stored even if one of the puts above failed and only got logged.
        storage.storePlain(decryptString((char) 0, 188, 19).intern() + packageName, details.toString());
    }

    /**
     * Retrieve all stored entries of installed packages and remove them from storage.
     * Expired entries are removed as well.
     * The result of retrieval and processing is returned by callback.
     * @param listener The callback which will receive the loaded records.
     */
    public final void loadAll(final LoadListener listener) {
        // The query key is the record prefix followed by this short string; how the store matches
        // it is up to queryNonEncryptedAsync.
        final String timestampKey = decryptString((char) 40144, 137, 1).intern();
        final String prefix = decryptString((char) 0, 188, 19).intern();
        storage.queryNonEncryptedAsync(prefix + timestampKey, new KeevaStore.MapCallback() {
            @Override
            public final void onMap(final HashMap<String, String> map) {
                final HashMap<String, JSONObject> data = new HashMap<String, JSONObject>();
                final List<String> packageNames = new ArrayList<String>();
                // Every key is expected to start with the prefix, since the substring just drops
                // the prefix's length of characters.
                for(final String key : map.keySet()) {
                    packageNames.add(key.substring((decryptString((char) 0, 188, 19).intern()).length()));
                }
                packageInspector.filterInstalledPackages(packageNames, new PackageInspector.PackageNamesCallback() {
                    @Override
                    public final void onPackagesFiltered(final List<String> filteredNames) {
                        for(final String filteredName : filteredNames) {
                            // prefixKey puts back the prefix that was cut off above, so this finds
                            // the original raw string in the query result.
                            final String serialized = map.get(prefixKey(filteredName));
                            final long appInstallTime = packageInspector.getFirstInstallTime(filteredName);
                            try {
                                final JSONObject entry = new JSONObject(serialized);
                                // A positive install time takes the default branch; zero or a
                                // negative value means none is known, so the current time is used
                                // instead.
                                switch (appInstallTime > 0 ? '>' : '-') {
                                    case '-':
                                        entry.put(decodeKey(new int[]{}, 15).intern(),
                                                System.currentTimeMillis() - (entry.getLong(decodeKey(new int[]{}, 9).intern()) - expiryMillis));
                                        break;
                                    default:
                                        entry.put(decodeKey(new int[]{}, 14).intern(),
                                                appInstallTime - (entry.getLong(decodeKey(new int[]{}, 9).intern()) - expiryMillis));

                                }
                                entry.put(decodeKey(new int[]{}, 3).intern(), getPackageInspector().getFirstInstallTime(filteredName));


                                data.put(filteredName, entry);
                            } catch(final JSONException e) {
                                LogUtils.LogError(decodeKey(new int[]{}, 24).intern(),
                                        decodeKey(new int[]{}, 49).intern() + e.getLocalizedMessage());
                            }
                            // The record is removed even when parsing failed, so a malformed
                            // record is dropped and not returned.
                            storage.removePlainAsync(prefixKey(filteredName));
                        }

                        // The expiry scan covers the whole query result, including records of
                        // packages that are not installed; those stay stored until they expire.
                        final List<String> expiredKeys = findExpiredKeys(map);
                        for(final String expiredKey : expiredKeys) {
                            storage.removePlainAsync(expiredKey);
                        }
                        // The removals above are only requested asynchronously, so they may not
                        // have finished when the listener runs.
                        listener.onLoaded(data);
                    }
                });
            }
        });
    }

    /**
     * Find expired data from a map of cached data.
     * @param map The collection of cached data.
     * @return The list of expired data.
     */
    static List<String> findExpiredKeys(final Map<String, String> map) {
        // Returns store keys, not package names, so the caller can pass them straight to
        // removePlainAsync.
        final List<String> result = new ArrayList<String>();
        for(final String key : map.keySet()) {
            try {
                final JSONObject object = new JSONObject(map.get(key));
                // optLong gives 0 when the field is missing or not a number, so such a record
                // always counts as expired.
                if(System.currentTimeMillis() > object.optLong(decryptString((char) 0, 59, 9).intern())) {
                    result.add(key);
                }
            } catch(final JSONException e) {
                LogUtils.LogError(decryptString((char) 0, 75, 24).intern(),
                        decryptString((char) 65178, 138, 50).intern() + e.getLocalizedMessage());
            }
        }
        return result;
    }

    /**
     * Refresh an existing data entry's timestamp.
     * @param packageName The name of the package the entry belongs to.
     * @param timestamp The timestamp of the data, in System millis.
     */
    public final void refreshTimestamp(final String packageName, final long timestamp) {
        // Same key as saveEntry builds for this package, so only an existing record can be
        // refreshed.
        final String key = decryptString((char) 0, 188, 19).intern() + packageName;
        final ExpiringCache owner = this;
        storage.getPlainAsync(key, new KeevaStore.StringCallback() {
            @Override
            public final void onString(final String storedKey) {
                // A null result means nothing is stored for this package, and no record is
                // created.
                if(storedKey != null) {
                    try {
                        final JSONObject object = new JSONObject(storedKey);
                        // Only this one field is rewritten and another is removed; the expiration
                        // field set by saveEntry stays as it was.
                        object.put(decodeText(new int[]{}, null, true).intern(), timestamp);
                        object.remove(decodeText(new int[]{}, "", false).intern());
                        owner.storage.storePlainAsync(key, object.toString());
                    } catch(final JSONException e) {
                        // On a parse failure the stored record is left unchanged and nothing is
                        // logged.
                        return;
                    }
                }
            }
        });
    }

    /**
     * Builds the same store key that saveEntry and refreshTimestamp use, so loadAll can look up a
     * record by package name.
     */
    public static String prefixKey(String input) {
        return (decryptString((char) 0, 188, 19).intern()) + input;
    }

    /**
     * Each output char is keyChars[keyIndex + i] XOR (i × keySalt) XOR start, kept to its low 16
     * bits. keyIndex + length must not exceed 207; the largest call, 188 plus 19, uses exactly the
     * last entry.
     */
    static String decryptString(final char start, final int keyIndex, final int length) {
        final int loopLimit = length;
        final char[] buffer = new char[loopLimit];
        for(int i = 0; i < loopLimit; i++) {
            buffer[i] = (char) (keyChars[keyIndex + i] ^ ((long)i * keySalt) ^ start);
        }
        return new String(buffer);
    }
    /**
     * Must run before any decryptString call, which is why the static block at the top of the
     * class calls it.
     */
    static void initKeyData() {
        keyChars = new char[207];
        for (int i = 0; i < keyChars.length; i++) {
            keyChars[i] = (char) i;
        }
        keySalt = 2812961400530862672L;
    }
    /**
     * This field and keySalt have no initializers. An initializer here would run after the static
     * block and replace the values set by initKeyData.
     */
    private static char[] keyChars;
    private static long keySalt;

    private static char[] textChars = {};
    private static int[] cipherKey = {};

    // Decodes a string from textChars; params holds offset, length, shift and rotation.
    private static String decodeText(final int[] params, final String mask, final boolean reverse) {
        if (params.length == 0) {
            return "";
        }
        // When a mask is given, it needs at least length bytes, since it is read once per
        // character.
        final byte[] maskBytes = mask != null ? mask.getBytes(Charset.forName("ISO-8859-1")) : null;
        final int offset = params[0];
        final int length = params[1];
        final int shift = params[2];
        final int rotation = params[3];
        char[] chars = new char[length];
        System.arraycopy(textChars, offset, chars, 0, length);
        if(maskBytes != null) {
            final char[] decoded = new char[length];
            char previous = 0;
            for(int i = 0; i < length; i++) {
                if(maskBytes[i] == 1) {
                    // Each char is twice its stored value plus the mask bit, minus the previous
                    // decoded char, so every step depends on the one before it.
                    decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                } else {
                    decoded[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = decoded[i];
            }
            chars = decoded;
        }
        if(rotation > 0) {
            final char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            // These two copies rotate left by rotation places: with length 4 and rotation 1, abcd
            // becomes bcda.
            System.arraycopy(copy, 0, chars, length - rotation, rotation);
            System.arraycopy(copy, rotation, chars, 0, length - rotation);
        }
        final char[] result;
        if(reverse) {
            result = new char[length];
            for(int i = 0; i < length; i++) {
                result[i] = chars[length - i - 1];
            }
        } else {
            result = chars;
        }
        // The shift is subtracted after any reversal, from every character alike.
        if(shift > 0) {
            for(int i = 0; i < length; i++) {
                result[i] -= params[2];
            }
        }
        return new String(result);
    }

    // Decodes a string by deciphering pairs of ints as blocks of four chars.
    private static String decodeKey(final int[] data, final int length) {
        final char[] block = new char[4];
        // Each pair of ints gives four chars, so 2 ints fill 4 chars; the string is then cut or
        // padded to length.
        final char[] output = new char[Math.max(data.length << 1, length)];
        // The cipher runs on a copy, so whatever cipherBlock does to its key array leaves the
        // shared cipherKey as it was.
        final int[] key = cipherKey.clone();
        // data must have an even length, since each step reads data[i + 1].
        for(int i = 0; i < data.length; i += 2) {
            // Each int is split into its high and low 16 bits to form two chars of the four-char
            // block.
            block[0] = (char) (data[i] >> 16);
            block[1] = (char) data[i];
            block[2] = (char) (data[i + 1] >> 16);
            block[3] = (char) data[i + 1];
            XteaCipher.cipherBlock(block, key, false);
            output[i << 1] = block[0];
            output[(i << 1) + 1] = block[1];
            output[(i << 1) + 2] = block[2];
            output[(i << 1) + 3] = block[3];
        }
        return new String(output, 0, length);
    }

    public interface LoadListener {
        /**
         * Callback triggered when data is loaded.
         * @param input The loaded entries, by package name.
         */
        void onLoaded(final Map<String, JSONObject> input);
    }
}
