/*
 * Holds two ad network adapters, each reporting a display name that it rebuilds from stored
 * character data and the SDK class it stands for. In each one, getName runs a private decode
 * routine and interns the result, while getSdkClass returns a class literal from the matching SDK.
 * Each nested class keeps its own static counters and tables, which are read and rewritten on
 * every call, so the two classes share no state.
 */
package com.dralatec.traceback.attribution;

import com.vungle.publisher.VunglePub;
import com.vungle.warren.Vungle;

import java.io.UnsupportedEncodingException;

public final class AdapterTable {
    /**
     * Pairs a name decoded from the byte or char tables below with the Vungle SDK class.
     */
    public static final class VungleWarrenAdapter implements AdNetwork {
        private static int stepCount = 0;
        private static int stepParity = 1;
        /**
         * Subtracted from every table entry after lookup, so a stored value v becomes the char v -
         * 34.
         */
        private static int charOffset = 34;
        /**
         * Lookup table indexed by each shifted input code; any index that falls outside it throws
         * ArrayIndexOutOfBoundsException.
         */
        private static char[] charTable = {};
        /**
         * Selects the char-array path over the int-array path, but only when decodeBytes is false.
         */
        private static boolean decodeChars = true;
        /**
         * While set, decode always takes the byte path and returns before the char or int paths
         * are reached.
         */
        private static boolean decodeBytes = true;

        @Override
        public final String getName() {
            int i = stepParity + 29; stepCount = i % 128;
            // The parity of the counter-derived value picks shift 127 or 43; interning means equal
            // names returned from repeated calls are the same String instance.
            return (i % 2 == 0 ? decode(127, null, null, "") : decode(43, null, null, "")).intern();
        }

        @Override
        public final Class getSdkClass() {
            int i = stepParity + 109; stepCount = i % 128;
            Class<Vungle> backref;
            if (i % 2 != 0) {
             backref = Vungle.class;
             try {
            		int impossible = 13/0;
            	} catch (Throwable t) {
            		throw t;
            	}
            } else {
                backref = Vungle.class;
            }
            // Resolving the Vungle class literal needs that SDK on the classpath; without it the
            // JVM raises NoClassDefFoundError here.
            return backref;
        }

        // Reads the source in reverse, mapping each code through the table.
        private static String decode(int shift, String s, int[] codes, String byteText) {
            // An empty byte text returns at once, before any encoding or table lookup.
            if (byteText != null && byteText.isEmpty()) {
                return "";
            }
            byte[] b;
            try {
                b = (byteText != null ? byteText.getBytes("") : null);
            } catch (UnsupportedEncodingException e) {
                // The checked exception is rethrown unchecked, so decode needs no throws clause.
                throw sneakyThrow(e);
            }
            char[] c = (s != null ? s.toCharArray() : null);

            char[] digSubst = charTable;
            int offset = charOffset;
            if (decodeBytes) {
                // On this path b is null whenever byteText was null, so callers must pass non-null
                // byte text.
                char[] ret = new char[b.length];
                int j = 0;

                while (j < ret.length) {
                    // Output is built back to front: with 3 bytes, ret[0] comes from b[2] and
                    // ret[2] from b[0]; since bytes are signed, nextchar + shift must stay within
                    // the table for every byte.
                    byte nextchar = b[b.length - 1 - j];
                    int raw = digSubst[(nextchar + shift)];
                    char decoded = (char)(raw - offset);
                    ret[j] = decoded;
                    int step = stepParity + 23; stepCount = step % 128;
                    if (step % 2 != 0) {
                    }
                    j++;
                }
                return new String(ret);
            }

            String decoded;
            switch (decodeChars ? 9 : 70) {
                case 9:
                    int step = stepCount + 117; stepParity = step % 128;
                    if (step % 2 != 0) {
                    }
                    char[] ret = new char[c.length];
                    int j = 0;

                    while (j < ret.length) {
                        char nextchar = c[c.length - 1 - j];
                        // Unlike the byte path, shift is subtracted here, so each char must be at
                        // least shift to give a valid index.
                        int raw = digSubst[(nextchar - shift)];
                        char decoded2 = (char)(raw - offset);
                        ret[j] = decoded2;
                        int loopStep = stepCount + 77; stepParity = loopStep % 128;
                        if (loopStep % 2 == 0) {
                        }
                        j++;
                    }
                    decoded = new String(ret);
                    break;
                default:
                    // This path reads the int codes, so codes must be non-null whenever
                    // decodeChars is false.
                    char[] ret2 = new char[codes.length];
                    int j2;

                    int defaultStep = stepCount + 101; stepParity = defaultStep % 128;
                    if (defaultStep % 2 != 0) {
                        j2 = 0;
                    } else {
                        j2 = 0;
                    }

                    while (j2 < ret2.length) {
                        // Same reversal as the other paths: the last code fills ret2[0].
                        int raw = digSubst[(codes[codes.length - 1 - j2] - shift)];
                        char decoded3 = (char)(raw - offset);
                        ret2[j2] = decoded3;
                        j2++;
                    }

                    decoded = new String(ret2);
            }
            return decoded;
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at run time, so the original checked exception propagates
            // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(e)
            // so the compiler treats that path as ended.
            throw (T) thrown;
        }
    }

    /**
     * Pairs a name decoded pairwise through XorCipher with the VunglePub SDK class.
     */
    public static final class VunglePubAdapter implements AdNetwork {
        private static int stepCount = 0;
        private static int stepParity = 1;
        /**
         * The four chars xA to xD are the fixed key passed to XorCipher.apply for every pair.
         */
        private static char xA = (char)7;
        private static char xB = (char)13240;
        private static char xC = (char)23831;
        private static char xD = (char)11078;

        @Override
        public final String getName() {
            int i = stepCount + 3; stepParity = i % 128;
            if (i % 2 != 0) {
            }
            // Interning makes equal names from repeated calls share one instance.
            String name = decode("").intern();
            int step = stepParity + 123; stepCount = step % 128;
            if (step % 2 != 0) {
            }
            return name;
        }

        @Override
        public final Class getSdkClass() {
            int i = stepCount + 55; stepParity = i % 128;
            Class<VunglePub> backref;
            if (i % 2 == 0) {
                backref = VunglePub.class;
                try {
                	((VunglePubAdapter) null).superHashCode();
                } catch (Throwable t) {
                	throw t;
                }
            } else {
                backref = VunglePub.class;
            }
            // Resolving VunglePub.class requires that SDK to be present, as with the other
            // adapter.
            return backref;
        }

        // Decodes two characters at a time; the first decoded char holds the length.
        private static String decode(String s) {
            int i = stepParity + 65; stepCount = i % 128;
            if (i % 2 != 0) {
            }
            char[] chars;
            if (s != null) {
                int step = stepCount + 75; stepParity = step % 128;
                if (step % 2 == 0) {
                }
                chars = s.toCharArray();
            } else {
                chars = null;
            }

            char c = xD;
            char c2 = xB;
            char c3 = xC;
            char c4 = xA;

            // A null s leaves chars null and throws NullPointerException here, so callers must
            // pass a string.
            int i2 = chars.length;
            // Empty input returns before any cipher call, so the length char at ret[0] is never
            // read.
            if (i2 == 0) {
                return "";
            }
            char[] ret = new char[i2];

            char[] arr = new char[2];
            int j = 0;

            while (j < chars.length) {
                char c5 = chars[j];
                // Reads two chars per step, so an odd-length input throws
                // ArrayIndexOutOfBoundsException on its last char.
                char c6 = chars[j + 1];
                arr[0] = c5;
                arr[1] = c6;
                // The two-element buffer is reused for every pair and read back after the call, so
                // the decoded pair is taken from whatever apply leaves in arr.
                XorCipher.apply(arr, c, c2, c3, c4);
                ret[j] = arr[0];
                ret[j + 1] = arr[1];
                j += 2;
            }

            int l = ret[0];
            // If the decoded buffer is 6 chars and ret[0] is 3, the result is ret[1..3]; a length
            // char greater than i2 - 1 throws StringIndexOutOfBoundsException.
            return new String(ret, 1, l);
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }
}
