package com.dralatec.traceback.attribution;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.base.Tracker;
import com.dralatec.traceback.LogUtils;
import com.tenjin.android.TenjinSDK;
import com.yandex.metrica.YandexMetrica;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.text.TextUtils;

import net.singular.sdk.Singular;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the data that each attribution provider sends and reports it.
 */

public abstract class AttributionManager {
    // Control-flow counters; their parity decides which branch the methods below take
    private static int callCounter = 0;
    private static int callIndex = 1;
    private static long keySeed = 5733550628133865114L;
    private static char[] keyChars = new char[498];
    static {
        for (int i = 0; i < keyChars.length; i++) {
            keyChars[i] = (char) i;
        }
    }

    /**
     * Creates the attribution manager.
     */
    public AttributionManager(Context context, EventTracker eventTracker) {
        store = new KeevaStore(
                context,
                decryptString('\u595a',0,27).intern(),
                decryptString('\uDE02',27,26).intern()
        );
        this.eventTracker = eventTracker;
    }

    private List<AttributionSource> modules = new ArrayList<>();

    /**
     * Creates an attribution module for each integrated SDK and starts them.
     */
    final public void start(Context context) {
        try {
            if (initAppsFlyer()) {
                modules.add(new AppsFlyerModule());
            }
            if (initAdjust()) {
                modules.add(new AdjustAttributionFetcher());
            }
            if (initKochava()) {
                modules.add(AttributionHook.createInstance());
            }
            if (initSingular()) {
                modules.add(new AttributionTracker());
            }
            if (initTenjin()) {
                modules.add(new TenjinModule());
            }
            if (initYandex()) {
                modules.add(new YandexModule());
                int step = callIndex + 77;
                callCounter = step % 128;
            }

            modules.add(new PrefsSync());

            for (final AttributionSource m : modules) {
                m.start(context, new AttributionReporter() {
                    @Override
                    final public void report(final String eventName, final Map<String, String> attributes, final String medium) {
                        if (attributes != null) {
                            final String hashHex = Integer.toHexString(attributes.hashCode());
                            store.getPlainAsync(
                                    new StringBuilder()
                                            .append(decryptString((char)0,119,14).intern())
                                            .append(eventName).toString(),
                                    new KeevaStore.StringCallback() {
                                        @Override
                                        final public void onString(String s) throws UnsupportedEncodingException {
                                            if (!TextUtils.isEmpty(s)) {
                                                if (s.equals(hashHex)) {
                                                    return;
                                                }
                                            }
                                            store.storePlainAsync(
                                                    new StringBuilder()
                                                            .append(decodeString(127, null, null, "").intern())
                                                            .append(eventName).toString(),
                                                    hashHex
                                            );
                                            eventTracker.logEvent(decodeString(127, null, null, "").intern(), buildPayload(eventName, attributes, medium));
                                        }
                                    }
                            );
                            int step = callIndex + 87;
                            callCounter = step % 128;
                        }
                        int step = callIndex + 65;
                        callCounter = step % 128;
                        if (step % 2 != 0) {
                            throw new NullPointerException();
                        }
                    }
                });
                int step = callIndex + 91;
                callCounter = step % 128;
            }
        } catch (Throwable maybeTriageBug) {
            ErrorReporter.report(
                    decryptString((char)0,53,25).intern(),
                    decryptString('\u2198',78,30).intern(),
                    decryptString((char)0,108,11).intern(),
                    maybeTriageBug,
                    null
            );
        }
    }

    /**
     * If AppsFlyer is integrated, hands the given data to the AppsFlyer module.
     */
    public final void handleAppsFlyerData(Context context, JSONObject data) {
        int step = callCounter + 65;
        callIndex = step % 128;
        try {
            if (step % 2 == 0) {
                initAppsFlyer();
                throw new NullPointerException();
            }
            if (!initAppsFlyer()) {
                return;
            }
            AppsFlyerModule.handle(context, data);
        } catch (Throwable maybeTriageBug) {
            ErrorReporter.report(
                    decryptString((char)0,53,25).intern(),
                    decryptString('\u62FF',133,26).intern(),
                    decryptString('\u9404',159,9).intern(),
                    maybeTriageBug,
                    null
            );
            return;
        }
        step = callCounter + 23;
        callIndex = step % 128;
    }

    KeevaStore store;
    protected abstract Class yandexClass() throws ClassNotFoundException;
    EventTracker eventTracker;

    private boolean initYandex() {
        boolean doInit;
        int step = callCounter + 85;
        callIndex = step % 128;
        try {
            yandexClass();
            LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString((char)0,445,24).intern());
            doInit = true;
        } catch (Throwable maybeTriageBug) {
            doInit = false;
            LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString((char)0,469,29).intern());
            return doInit;
        }
        step = callCounter + 87;
        callIndex = step % 128;
        if (step % 2 == 0) {
            throw new NullPointerException();
        }
        return doInit;
    }

    private boolean initTenjin() {
        boolean clsPresent;
        int step = callCounter + 27;
        callIndex = step % 128;
        try {
            if (step % 2 != 0) {
                tenjinClass();
                LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString('\uF7B2',400,20).intern());
            } else {
                tenjinClass();
                LogUtils.LogDebug(decryptString((char)0,33,6).intern(), decryptString('\uF7B2',7288,24).intern());
            }
            clsPresent = true;
        } catch (Throwable maybeTriageBug) {
            clsPresent = false;
            LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString('\u9A76',420,25).intern());
            return clsPresent;
        }
        step = callIndex + 113;
        callCounter = step % 128;
        if (step % 2 != 0) {
            throw new NullPointerException();
        }
        return clsPresent;
    }

    private boolean initSingular() {
        boolean hasSingular;
        int step = callCounter + 31;
        callIndex = step % 128;
        try {
            singularClass();
            LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString('\u64E5',351,22).intern());
            hasSingular = true;
        } catch (Throwable maybeTriageBug) {
            hasSingular = false;
            LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString('\u51AF',373,27).intern());
            return hasSingular;
        }
        step = callCounter + 29;
        callIndex = step % 128;
        return hasSingular;
    }

    private boolean initKochava() {
        boolean clsPresent = false;
        int step = callIndex + 63;
        callCounter = step % 128;
        try {
            if (step % 2 != 0) {
                kochavaClass();
                LogUtils.LogDebug(decryptString((char)0,95,36).intern(), decryptString('\u6E8A',16637,123).intern());
            } else {
                kochavaClass();
                LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString('\u6E8A',304,21).intern());
                clsPresent = true;
            }
        } catch (Throwable maybeTriageBug) {
            LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString('\uA41C',325,26).intern());
        }
        return clsPresent;
    }

    protected abstract Class tenjinClass() throws ClassNotFoundException;

    protected abstract Class kochavaClass() throws ClassNotFoundException;

    protected abstract Class singularClass() throws ClassNotFoundException;

    private boolean initAdjust() {
        boolean foundAdjust = true;
        int step = callIndex + 29;
        callCounter = step % 128;
        try {
            if (step % 2 == 0) {
                adjustClass();
                LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString((char)0,259,20).intern());
            } else {
                adjustClass();
                LogUtils.LogDebug(decryptString((char)0,76,108).intern(), decryptString((char)0,17529,41).intern());
            }
        } catch (Throwable maybeTriageBug) {
            foundAdjust = false;
            LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString((char)0,279,25).intern());
            return foundAdjust;
        }
        step = callIndex + 71;
        callCounter = step % 128;
        if (step % 2 != 0) {
            throw new NullPointerException();
        }
        return foundAdjust;
    }

    protected abstract Class adjustClass() throws ClassNotFoundException;

    private boolean initAppsFlyer() {
        boolean clsPresent = true;
        int step = callIndex + 25;
        callCounter = step % 128;
        try {
            if (step % 2 != 0) {
                appsFlyerClass();
                LogUtils.LogDebug(decryptString((char)0,71,8).intern(), decryptString((char)0,30029,118).intern());
                clsPresent = false;
            } else {
                appsFlyerClass();
                LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString((char)0,208,23).intern());
            }
        } catch (Throwable maybeTriageBug) {
            clsPresent = false;
            LogUtils.LogDebug(decryptString((char)0,53,25).intern(), decryptString((char)0,231,28).intern());
        }
        return clsPresent;
    }

    private static JSONObject buildPayload(String eventName, Map<String, String> attributes, String medium) {
        JSONObject out = new JSONObject();
        try {
            out.put(decryptString('\u50DD',168,3).intern(), eventName);
            out.put(decryptString('\u71E1',171,3).intern(), new JSONObject(attributes));
            out.put(decryptString((char)0,174,4).intern(), medium);
        } catch (JSONException maybeTriageBug) {
            LogUtils.LogError(decryptString((char)0,53,25).intern(), decryptString('\u3DE6',178,30).intern(), maybeTriageBug);
        }
        int step = callCounter + 119;
        callIndex = step % 128;
        if (step % 2 == 0) {
            throw new NullPointerException();
        }
        return out;
    }

    protected abstract Class appsFlyerClass() throws ClassNotFoundException;

    static final class DirectTrackerClasses extends ReflectiveTrackerClasses {
        @Override protected final Class appsFlyerClass() throws ClassNotFoundException { return AppsFlyerLib.class; }
        @Override protected final Class adjustClass() throws ClassNotFoundException    { return Adjust.class; }
        @Override protected final Class kochavaClass() throws ClassNotFoundException   { return Tracker.class; }
        @Override protected final Class singularClass() throws ClassNotFoundException  { return Singular.class; }
        @Override protected final Class tenjinClass() throws ClassNotFoundException    { return TenjinSDK.class; }
        @Override protected final Class yandexClass() throws ClassNotFoundException    { return YandexMetrica.class; }

        public DirectTrackerClasses(Context context, EventTracker eventTracker) { super(context, eventTracker); }
    }

    static class ReflectiveTrackerClasses extends AttributionManager {
        private static int callCounter2 = 0;
        private static int callIndex2 = 1;
        private static char cipherKey = 6;
        private static char[] substitutionTable = {
        };

        private static String unscramble(String scrambled, int inputSize, byte shiftByte) {
            char[] input = scrambled != null ? scrambled.toCharArray() : null;
            if (input == null || input.length < inputSize) {
                return new String(new char[inputSize]);
            }
            char[] substitution = substitutionTable;
            char key = cipherKey;
            char[] res = new char[inputSize];
            int i;
            if (inputSize % 2 != 0) {
                i = callCounter2 + 93;
                callIndex2 = i % 128;
                if (i % 2 == 0) {
                    inputSize += 2;
                    res[inputSize] = (char) (input[inputSize] >> shiftByte);
                } else {
                    --inputSize;
                    res[inputSize] = (char) (input[inputSize] - shiftByte);
                }
            }
            if (inputSize > 1) {
                i = callIndex2 + 1;
                callCounter2 = i % 128;
                for (int k = 0; k < inputSize; k += 2) {
                    i = callIndex2 + 41;
                    callCounter2 = i % 128;
                    char first = input[k];
                    char second = i % 2 != 0 ? input[k] : input[k + 1];
                    if (first != second) {
                        int idx1 = CipherUtils.rowOf(first, key);
                        int idx2 = CipherUtils.colOf(first, key);
                        int idx3 = CipherUtils.rowOf(second, key);
                        int idx4 = CipherUtils.colOf(second, key);
                        if (idx2 == idx4) {
                            idx1 = CipherUtils.shift(idx1, key);
                            idx3 = CipherUtils.shift(idx3, key);
                            int r0 = CipherUtils.cellIndex(idx1, idx2, key);
                            int r1 = CipherUtils.cellIndex(idx3, idx4, key);
                            res[k] = substitution[r0];
                            res[k + 1] = substitution[r1];
                        } else {
                            if (idx1 == idx3) {
                                int temp = callIndex2;
                                callCounter2 = ((temp + 9) % 128);
                                int idxa = CipherUtils.shift(idx2, key);
                                int idxb = CipherUtils.shift(idx4, key);
                                int r2 = CipherUtils.cellIndex(idx1, idxa, key);
                                int r3 = CipherUtils.cellIndex(idx3, idxb, key);
                                res[k] = substitution[r2];
                                res[k + 1] = substitution[r3];
                            } else {
                                int r4 = CipherUtils.cellIndex(idx1, idx4, key);
                                int r5 = CipherUtils.cellIndex(idx3, idx2, key);
                                res[k] = substitution[r4];
                                res[k + 1] = substitution[r5];
                            }
                        }
                    } else {
                        res[k] = (char) (first - shiftByte);
                        res[k + 1] = (char) (second - shiftByte);
                    }
                }
            }
            return new String(res);
        }

        public ReflectiveTrackerClasses(Context context, EventTracker eventTracker) { super(context, eventTracker); }

        @Override
        protected Class appsFlyerClass() throws ClassNotFoundException {
            int t = callIndex2 + 17;
            callCounter2 = t % 128;
            Class aClass = Class.forName(unscramble("", 26,(byte) 50).intern());
            t = callCounter2 + 7;
            callIndex2 = t % 128;
            return aClass;
        }

        @Override
        protected Class adjustClass() throws ClassNotFoundException {
            int t = callCounter2 + 37;
            callIndex2 = t % 128;
            Class aClass;
            if (t % 2 == 0) {
                aClass = Class.forName(unscramble("", 35,(byte) 87).intern());
            } else {
                aClass = Class.forName(unscramble("", 21,(byte) 26).intern());
            }
            t = callCounter2 + 97;
            callIndex2 = t % 128;
            if (t % 2 == 0) {
                throw new ArithmeticException("/ by zero");
            }
            return aClass;
        }

        @Override
        protected Class kochavaClass() throws ClassNotFoundException {
            Class aClass;
            int t = callIndex2 + 75;
            callCounter2 = t % 128;
            if (t % 2 != 0) {
                aClass = Class.forName(unscramble("", 109,(byte) 100).intern());
            } else {
                aClass = Class.forName(unscramble("", 24,(byte) 115).intern());
            }
            return aClass;
        }

        @Override
        protected Class singularClass() throws ClassNotFoundException {
            int t = callIndex2 + 3;
            callCounter2 = t % 128;
            Class aClass;
            if (t % 2 != 0) {
                aClass = Class.forName(unscramble("", 52,(byte) 93).intern());
            } else {
                aClass = Class.forName(unscramble("", 25,(byte) 80).intern());
            }
            return aClass;
        }

        @Override
        protected Class tenjinClass() throws ClassNotFoundException {
            int t = callIndex2 + 37;
            callCounter2 = t % 128;
            Class aClass;
            if (t % 2 != 0) {
                aClass = Class.forName(unscramble("", 76,(byte) 46).intern());
            } else {
                aClass = Class.forName(unscramble("", 28,(byte) 20).intern());
            }
            return aClass;
        }

        @Override
        protected Class yandexClass() throws ClassNotFoundException {
            int t = callCounter2 + 119;
            callIndex2 = t % 128;
            Class aClass;
            if (t % 2 != 0) {
                aClass = Class.forName(unscramble("", 32,(byte) 115).intern());
            } else {
                aClass = Class.forName(unscramble("", 69,(byte) 19).intern());
            }
            t = callIndex2 + 121;
            callCounter2 = t % 128;
            if (t % 2 != 0) {
                throw new ArithmeticException("/ by zero");
            }
            return aClass;
        }
    }

    private static String decryptString(char salt, int idx, int length) {
        int step = callCounter + 43;
        callIndex = step % 128;

        char[] out = new char[length];

        step = callIndex + 121;
        callCounter = step % 128;

        for (int i = 0; i < length; i++) {
            out[i] = (char) (keyChars[idx + i] ^ (i * keySeed) ^ salt);
        }

        return new String(out);
    }

    private static int decodeBase = 26;
    private static char[] decodeTable = {
    };
    private static boolean decodeFromChars = true;
    private static boolean decodeFromBytes = true;

    private static String decodeString(int offset, String charSource, int[] codes, String byteSource) throws UnsupportedEncodingException {
        byte[] bytes = byteSource != null ? byteSource.getBytes("ISO-8859-1") : null;

        char[] chars = charSource != null ? charSource.toCharArray() : null;

        char[] table = decodeTable;
        int base = decodeBase;

        if (decodeFromBytes) {
            int length = bytes.length;
            char[] out = new char[length];
            for (int i = 0; i < length; i++) {
                out[i] = (char) (table[bytes[length - 1 - i] + offset] - base);
            }
            return new String(out);
        }

        if (decodeFromChars) {
            int length = chars.length;
            char[] out = new char[length];
            for (int i = 0; i < length; i++) {
                out[i] = (char) (table[chars[length - 1 - i] - offset] - base);
            }
            return new String(out);
        }

        int length = codes.length;
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            out[i] = (char) (table[codes[length - 1 - i] - offset] - base);
        }
        return new String(out);
    }

}
