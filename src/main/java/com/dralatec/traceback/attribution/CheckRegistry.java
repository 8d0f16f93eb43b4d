/*
 * Keeps a fixed, ordered table that maps integration names to the handler objects whose probes
 * decide whether each integration is present. The static initializer fills a character table,
 * decodes each name from its own slice of that table, and pairs the name with either a handler
 * list or null. Callers use listKeys to enumerate every name and isRegistered to ask about one. A
 * name counts as present once any one of its handlers' probes succeeds, and ProbeMode chooses, per
 * handler, between a class-literal probe and a by-name class load.
 */
package com.dralatec.traceback.attribution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps integration names to the checks that detect whether each integration is present.
 */
final class CheckRegistry {

    /**
     * Keeps insertion order and is read-only once the static block ends; a null value marks a name
     * that is listed but can never be reported as present.
     */
    private static final Map<String, List<? extends AdNetwork>> handlersByName;

    static {
        // Must run first, because decode reads encodedChars and xorKey, which would otherwise
        // still be null and zero. Their declarations below have no initializers, so their later
        // textual position does not reset the values set here.
        initData();
        // LinkedHashMap keeps the order of the put calls, and that is the order listKeys returns.
        Map<String, List<? extends AdNetwork>> m = new LinkedHashMap<>();
        // Each slice starts right after the previous one and the last ends at 371, the table's
        // length, so adding an entry means growing the table in initData.
        m.put(decode('\u08e3', 0, 8).intern(), Arrays.asList(
            new AdColonyProvider()));
        m.put(decode('\u3aa4', 8, 8).intern(), null);
        m.put(decode('\uc3cb', 16, 5).intern(), Arrays.asList(
            new MobileAdsProvider()));
        m.put(decode('\0', 21, 7).intern(), Arrays.asList(
            new AdProviderD()));
        m.put(decode('\0', 28, 9).intern(), Arrays.asList(
            new AdRegistrationNetwork()));
        // With two handlers, either one's probe succeeding is enough for this name to count as
        // present.
        m.put(decode('\0', 37, 8).intern(), Arrays.asList(
            new ValueRecord.AppLovinLegacyNetwork(), new ValueRecord.AppLovinNetwork()));
        m.put(decode('\0', 45, 7).intern(), null);
        m.put(decode('\u0496', 52, 8).intern(), null);
        m.put(decode('\0', 60, 10).intern(), Arrays.asList(
            new ChartboostNetwork()));
        m.put(decode('\u7d55', 70, 10).intern(), null);
        m.put(decode('\ub18e', 80, 12).intern(), null);
        m.put(decode('\0', 92, 11).intern(), null);
        m.put(decode('\u6e80', 103, 8).intern(), Arrays.asList(
            new FacebookNetwork()));
        m.put(decode('\u7ced', 111, 6).intern(), Arrays.asList(
            new FlurryNetwork()));
        m.put(decode('\u5d18', 117, 5).intern(), Arrays.asList(
            new FyberAdapter()));
        m.put(decode('\uc967', 122, 4).intern(), Arrays.asList(
            new FuseNetwork()));
        m.put(decode('\0', 126, 6).intern(), Arrays.asList(
            new AdProviderJ()));
        m.put(decode('\0', 132, 6).intern(), Arrays.asList(
            new AdProviderP()));
        m.put(decode('\u5cc0', 138, 6).intern(), Arrays.asList(
            new AdProviderQ()));
        m.put(decode('\0', 144, 11).intern(), Arrays.asList(
            new NetworkAdapters.FirstAdapter(), new NetworkAdapters.SecondAdapter()));
        m.put(decode('\0', 155, 10).intern(), Arrays.asList(
            new IronSourceAdapter()));
        m.put(decode('\udc02', 165, 4).intern(), null);
        m.put(decode('\ue528', 169, 8).intern(), Arrays.asList(
            new AdProviderT()));
        m.put(decode('\0', 177, 10).intern(), Arrays.asList(
            new AdProviderW()));
        m.put(decode('\ub036', 187, 6).intern(), null);
        m.put(decode('\u7b4d', 193, 9).intern(), Arrays.asList(
            new AdProviderU()));
        m.put(decode('\u01c4', 202, 10).intern(), Arrays.asList(
            new AdProviderV()));
        m.put(decode('\ud698', 212, 7).intern(), null);
        m.put(decode('\0', 219, 6).intern(), Arrays.asList(
            new AdProviderA()));
        m.put(decode('\u19d6', 225, 10).intern(), null);
        m.put(decode('\0', 235, 8).intern(), null);
        m.put(decode('\uc5d7', 243, 5).intern(), Arrays.asList(
            new AdProviderS()));
        m.put(decode('\u788e', 248, 7).intern(), null);
        m.put(decode('\0', 255, 5).intern(), Arrays.asList(
            new AdProviderZ()));
        m.put(decode('\uee0a', 260, 5).intern(), Arrays.asList(
            new AdProviderB()));
        m.put(decode('\ub082', 265, 9).intern(), null);
        m.put(decode('\ua416', 274, 9).intern(), null);
        m.put(decode('\ucfd8', 283, 6).intern(), null);
        m.put(decode('\0', 289, 7).intern(), Arrays.asList(
            new AdProviderX()));
        m.put(decode('\u9ddc', 296, 6).intern(), Arrays.asList(
            new AdProviderY()));
        m.put(decode('\ua931', 302, 8).intern(), null);
        m.put(decode('\u58a1', 310, 6).intern(), Arrays.asList(
            new AdProviderC()));
        m.put(decode('\0', 316, 8).intern(), null);
        m.put(decode('\u375c', 324, 8).intern(), Arrays.asList(
            new AdNetworkSources.LegacyUnityAdsProvider(), new AdNetworkSources.UnityMonetizationProvider(), new AdNetworkSources.UnityAdsProvider()));
        m.put(decode('\u3656', 332, 6).intern(), Arrays.asList(
            new AdapterTable.VunglePubAdapter(), new AdapterTable.VungleWarrenAdapter()));
        m.put(decode('\0', 338, 5).intern(), null);
        m.put(decode('\u76ac', 343, 6).intern(), null);
        m.put(decode('\u959c', 349, 8).intern(), Arrays.asList(
            new AdProviderE()));
        m.put(decode('\0', 357, 7).intern(), Arrays.asList(
            new AdProviderF()));
        m.put(decode('\u2318', 364, 7).intern(), null);
        // Wrapped so no entry can change after initialization; listKeys hands out copies instead.
        handlersByName = Collections.unmodifiableMap(m);
    }

    private static char[] encodedChars;
    private static long xorKey;
    /**
     * Sets every slot to its own index and fixes the multiplier that decode uses; calling it again
     * restores the same values.
     */
    static void initData() {
        encodedChars = new char[371];
        for (int i = 0; i < encodedChars.length; i++) {
            encodedChars[i] = (char) i;
        }
        xorKey = -7947411817268714622L;
    }

    /** Decodes a string from the packed character table. */
    private static String decode(char mask, int start, int len) {
        char[] buf = new char[len];
        for (int i = 0; i < len; i++) {
            // A start plus length beyond 371 throws ArrayIndexOutOfBoundsException here, which
            // would fail class initialization.
            char c1 = encodedChars[start + i];
            // This product is the position-dependent part of the mask; at i = 0 it is zero, so the
            // first character depends only on the table entry and the mask argument.
            long c2 = i * xorKey;
            // The XOR runs in long arithmetic and the cast keeps only the low 16 bits, so an
            // overflowing product still yields a valid char.
            char c = (char)(c1 ^ c2 ^ mask);
            buf[i] = c;
        }
        return new String(buf);
    }

    static List<String> listKeys() {
        // Returns a fresh list in registration order that includes names mapped to null; changing
        // the list does not touch the registry.
        return new ArrayList<String>(handlersByName.keySet());
    }

    static boolean isRegistered(String name) {
        // Unknown names and names registered with null both give null here, so both answer false.
        List<? extends AdNetwork> handlers = handlersByName.get(name);
        if (handlers == null) return false;
        return checkAvailable(handlers);
    }

    // True as soon as one handler's check succeeds; any failure moves on to the next handler.
    private static boolean checkAvailable(List<? extends AdNetwork> handlers) {
        // An empty handler list falls through to false.
        for (AdNetwork impl : handlers) {
            boolean byClassLiteral;
            // The mode is read again for each handler; if reading it throws, only that handler is
            // skipped and the rest are still tried.
            try { byClassLiteral = ProbeMode.byClassLiteral(); } catch (Throwable e0) { continue; }
            // Otherwise the class is loaded by the handler's name through Class.forName. In both
            // branches any Throwable, Errors included, is swallowed and the loop moves on to the
            // next handler.
            if (byClassLiteral) try { impl.getSdkClass(); return true; } catch (Throwable e) {}
            else try { Class.forName(impl.getName()); return true; } catch (Throwable e2) {}
        }
        return false;
    }
}
