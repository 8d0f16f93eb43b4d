/*
 * Wraps a Keeva instance as a string key-value store with blocking calls for plain (non-encrypted)
 * keys and queries, plus timestamped writes and an age check built on them. Each async method
 * posts a task to one shared background Handler from getHandler and returns at once, so the work
 * runs off the caller's thread, one task at a time in posting order; the tasks shown call the
 * matching blocking method. A store time lives under a second key made by appending a fixed suffix
 * to the caller's key, built the same way by storeWithTimestamp and isExpired. The static counters
 * are shared by every instance and thread.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class KeevaStore {
    // Control-flow state: evenCounter always stays even and oddCounter odd,
    // so the failing branches guarded by them are never taken.
    static int evenCounter = 0;
    static int oddCounter = 1;
    /**
     * Created on the first getHandler call and reused after that, so all instances share one
     * worker thread.
     */
    private static Handler backgroundHandler;
    // Keys for decoding the obfuscated strings
    private static int[] stringKeys = {203946561, 398286367, -1178390804, 962040519, -1469680378, -298188528, -1823838868, 1073439041, -866279037, 1082101917, -140284594, 2119893209, 1299034005, 1170805689, 1163182780, -1847216351, -1449558924, 1887927498};
    /**
     * Set once in the constructor; every read and write below goes through it.
     */
    private Keeva keeva;

    public interface ActionCallback {
        void onDone();
    }

    public interface BooleanCallback {
        void onResult(boolean expired);
    }

    public interface MapCallback {
        void onMap(HashMap<String, String> values);
    }

    /**
     * onString may throw UnsupportedEncodingException, so whatever invokes it has to catch or pass
     * that on.
     */
    public interface StringCallback {
        void onString(String value) throws UnsupportedEncodingException;
    }

    /**
     * Static synchronized locks KeevaStore.class, so two threads making the first call at once
     * cannot create two worker threads.
     */
    public static synchronized Handler getHandler() {
        int i = evenCounter + 67;
        oddCounter = i % 128;
        if (i % 2 == 0) {
            Handler handler = backgroundHandler;
            int i1 = 96 / 0;
            if (handler != null) {
                return backgroundHandler;
            }
        } else if (backgroundHandler != null) {
            return backgroundHandler;
        }
        HandlerThread handlerThread = new HandlerThread(decode(new int[]{1879764103, 722908707, 10372640, 1798065547, -1385737978, -343231577, -248460791, -544359424}, 15).intern());
        // The thread must be started before getLooper, which returns null for a HandlerThread that
        // is not alive and otherwise waits until its looper is ready.
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
        int i2 = oddCounter + 75;
        evenCounter = i2 % 128;
        if (i2 % 2 != 0) {
        }
        return backgroundHandler;
    }

    public KeevaStore(Context context, String clientID, String encryptionSecret) {
        // The OR only turns Keeva debug logging on when LogUtils has it on; it never turns it off.
        KeevaConfig.logDebug |= LogUtils.logDebug;
        this.keeva = new Keeva(context, clientID, encryptionSecret);
    }

    public final String getPlain(String key) {
        int i = evenCounter + 49;
        oddCounter = i % 128;
        if (i % 2 == 0) {
        }
        String forNonEncryptedKey = this.keeva.getForNonEncryptedKey(key);
        int i2 = evenCounter + 19;
        oddCounter = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 19 / 0;
        }
        return forNonEncryptedKey;
    }

    public final void getPlainAsync(final String key, final StringCallback callback) {
        // Returns before the lookup runs; the result reaches the caller only through the callback,
        // on the worker thread.
        getHandler().post(new GetPlainTask(this, key, callback));
        int i = oddCounter + 55;
        evenCounter = i % 128;
        if (i % 2 != 0) {
            int i2 = 93 / 0;
        }
    }

    public final void storePlain(String key, String value) {
        int i = oddCounter + 73;
        evenCounter = i % 128;
        if (i % 2 != 0) {
        }
        this.keeva.putForNonEncryptedKey(key, value);
        int i2 = evenCounter + 29;
        oddCounter = i2 % 128;
        if (i2 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    public final void storePlainAsync(final String key, final String value) {
        getHandler().post(new StorePlainTask(this, key, value));
        int i = evenCounter + 35;
        oddCounter = i % 128;
        if (i % 2 == 0) {
            int i2 = 47 / 0;
        }
    }

    public final void removePlain(String key) {
        int i = oddCounter + 15;
        evenCounter = i % 128;
        if (i % 2 != 0) {
        }
        this.keeva.removeForNonEncryptedKey(key);
        int i2 = oddCounter + 41;
        evenCounter = i2 % 128;
        if (i2 % 2 != 0) {
        }
    }

    public final void removePlainAsync(final String key) {
        getHandler().post(new RemovePlainTask(this, key));
        int i = evenCounter + 69;
        oddCounter = i % 128;
        if (i % 2 == 0) {
        }
    }

    public final HashMap<String, String> queryNonEncrypted(String query) {
        int i = oddCounter + 99;
        evenCounter = i % 128;
        // The whole result comes back as one map; queryNonEncryptedLimit passes a cap on its size
        // through to Keeva.
        HashMap<String, String> forNonEncryptedQuery = this.keeva.getForNonEncryptedQuery(query);
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return forNonEncryptedQuery;
    }

    public final HashMap<String, String> queryNonEncryptedLimit(String query, int limit) {
        int i = oddCounter + 79;
        evenCounter = i % 128;
        HashMap<String, String> forNonEncryptedQuery = this.keeva.getForNonEncryptedQuery(query, limit);
        if (i % 2 != 0) {
            int i2 = 26 / 0;
        }
        return forNonEncryptedQuery;
    }

    public final void queryNonEncryptedAsync(final String query, final MapCallback callback) {
        getHandler().post(new QueryNonEncryptedTask(this, query, callback));
        int i = oddCounter + 73;
        evenCounter = i % 128;
        if (i % 2 != 0) {
            int i2 = 96 / 0;
        }
    }

    public final int countNonEncryptedKeys(String query) {
        int i = evenCounter + 87;
        oddCounter = i % 128;
        int count = this.keeva.countForNonEncryptedQuery(query);
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        int i2 = oddCounter + 99;
        evenCounter = i2 % 128;
        if (i2 % 2 != 0) {
        }
        return count;
    }

    // Stores the value and, under the key plus a suffix, the time it was stored
    public final void storeWithTimestamp(String key, String value) {
        // The value is written before its timestamp in two separate puts, so a reader in between
        // can see the new value with the old timestamp or none.
        this.keeva.putForNonEncryptedKey(key, value);
        String timestampKey = new StringBuilder().append(key)
                .append(decode(new int[]{-1788421339, 1034722378, 1712341013, -233475711, 1509987069, 1598004983}, 11).intern())
                .toString();
        // Kept as a decimal millisecond string so isExpired can read it back with Long.parseLong.
        String timestamp = Long.toString(TimeSource.currentTimeMillis());
        this.keeva.putForNonEncryptedKey(timestampKey, timestamp);
        int i = evenCounter + 43;
        oddCounter = i % 128;
        if (i % 2 == 0) {
        }
    }

    public final void storeWithTimestampAsync(final String key, final String value) {
        getHandler().post(new StoreWithTimestampTask(this, key, value));
        int i = evenCounter + 105;
        oddCounter = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    // True when no store time is kept for the key or it is at least maxAgeMillis old
    public final boolean isExpired(String key, long maxAgeMillis) {
        String timestampKey = new StringBuilder().append(key)
                .append(decode(new int[]{-1788421339, 1034722378, 1712341013, -233475711, 1509987069, 1598004983}, 11).intern())
                .toString();
        String storedTimestamp = this.keeva.getForNonEncryptedKey(timestampKey);
        // A key with no stored time, such as one written only through storePlain, counts as
        // expired.
        if (storedTimestamp == null) {
            return true;
        }
        int i = oddCounter + 43;
        evenCounter = i % 128;
        if (i % 2 != 0) {
            long currentTimeMillis = TimeSource.currentTimeMillis();
            if (Long.parseLong(storedTimestamp) * currentTimeMillis >= maxAgeMillis) {
                return true;
            }
        } else if (TimeSource.currentTimeMillis() - Long.parseLong(storedTimestamp) >= maxAgeMillis) {
            return true;
        }
        int i2 = evenCounter + 85;
        oddCounter = i2 % 128;
        if (i2 % 2 == 0) {
            ((KeevaStore) null).superHashCode();
        }
        return false;
    }

    public final void checkExpiredAsync(final String key, final long maxAgeMillis, final BooleanCallback callback) {
        getHandler().post(new CheckExpiredTask(this, key, maxAgeMillis, callback));
        int i = oddCounter + 119;
        evenCounter = i % 128;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    // Decodes an obfuscated string, two ints at a time
    private static String decode(int[] data, int length) {
        char[] block = new char[4];
        // Two chars come from each int, so the 8-int name gives 16 chars and the 6-int suffix
        // gives 12, before the length cut below.
        char[] chars = new char[data.length << 1];
        // Works on a copy, so any change cipherBlock makes to the array never reaches the shared
        // stringKeys.
        int[] keys = stringKeys.clone();
        int i = evenCounter + 17;
        oddCounter = i % 128;
        if (i % 2 == 0) {
        }
        int index = 0;
        // Reads data[index + 1] on each pass, so data must hold an even number of ints or the last
        // pass goes out of bounds.
        while (index < data.length) {
            int i2 = evenCounter + 69;
            oddCounter = i2 % 128;
            if (i2 % 2 == 0) {
            }
            // Shifting by 16 and casting to char takes the high 16 bits of the int; the plain cast
            // below keeps the low 16 bits.
            block[0] = (char) (data[index] >> 16);
            block[1] = (char) data[index];
            block[2] = (char) (data[index + 1] >> 16);
            block[3] = (char) data[index + 1];
            XteaCipher.cipherBlock(block, keys, false);
            chars[index << 1] = block[0];
            chars[(index << 1) + 1] = block[1];
            chars[(index << 1) + 2] = block[2];
            chars[(index << 1) + 3] = block[3];
            index += 2;
        }
        // length must not exceed chars.length; a larger value makes the String constructor throw.
        // Example: length 15 keeps 15 of the 16 chars.
        String result = new String(chars, 0, length);
        int i3 = evenCounter + 63;
        oddCounter = i3 % 128;
        if (i3 % 2 == 0) {
        }
        return result;
    }

    /**
     * Called by each task after its work; it sets evenCounter from oddCounter plus an odd number,
     * so it stays even.
     */
    static void advanceCounters() {
        int i = oddCounter + 19;
        evenCounter = i % 128;
        if (i % 2 != 0) {
        }
    }

    private int superHashCode() {
        // Returns Object's identity hash for this instance.
        return super.hashCode();
    }
}
