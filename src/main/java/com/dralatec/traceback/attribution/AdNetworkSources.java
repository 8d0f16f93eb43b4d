/*
 * Three nested AdNetwork implementations each pair a name string, rebuilt at call time by the
 * class's own private routine, with the class literal of one Unity ads SDK entry point. getName
 * calls that routine and interns its result, while getSdkClass just returns the class. Each nested
 * class keeps its own static stateCounter and stateIndex, which its methods overwrite with sums
 * modulo 128. In UnityAdsProvider and UnityMonetizationProvider, the parity of stateIndex picks
 * which of two argument sets getName passes to the routine.
 */
package com.dralatec.traceback.attribution;

import com.unity3d.ads2.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;

public final class AdNetworkSources {

    // Provider for com.unity3d.ads2.UnityAds
    public static final class UnityAdsProvider implements AdNetwork {
        @Override
        public final String getName() {
            // With stateIndex still at its initial 1, i is 34, which is even, so the length-25
            // branch runs; the odd case asks for 56 chars instead.
            int i = stateIndex + 33;
            stateCounter = i % 128;
            // intern() returns the pooled instance, so equal names from repeated calls share one
            // String object.
            String s = (i % 2 != 0) ? decodeString(new int[]{}, 56).intern() : decodeString(new int[]{}, 25).intern();
            stateCounter = (stateIndex + 63) % 128;
            return s;
        }

        @Override
        public final Class getSdkClass() {
            stateCounter = (stateIndex + 47) % 128;
            stateIndex = (stateCounter + 85) % 128;
            return UnityAds.class;
        }

        /**
         * decodeString hands cipherBlock a clone of this array, so cipherBlock never receives
         * keyTable itself.
         */
        private static int[] keyTable = new int[0] ;

        private static int stateCounter = 0;
        private static int stateIndex = 1;

        // Unpacks each pair of ints into four chars, runs them through XteaCipher with a copy of keyTable
        // and returns the first strLen chars
        private static String decodeString(int[] in, int strLen) {
            char[] v = new char[4];
            // out must hold both the four chars written per int pair (2 * in.length in total) and
            // the strLen chars read back at the end. For example, four ints and strLen 25 give
            // max(8, 25) = 25.
            char[] out = new char[Math.max(in.length << 1, strLen)];
            int[] sk = keyTable.clone();
            stateIndex = (stateCounter + 37) % 128;
            // Each pair of ints becomes four chars, taken from the high and low 16 bits of each
            // int. For example, i = 2 fills out[4] to out[7].
            for (int i = 0; i < in.length; i += 2) {
                v[0] = (char) (in[i] >> 16);
                v[1] = (char) in[i];
                v[2] = (char) (in[i + 1] >> 16);
                v[3] = (char) in[i + 1];
                XteaCipher.cipherBlock(v, sk, false);
                out[i << 1] = v[0];
                out[(i << 1) + 1] = v[1];
                out[(i << 1) + 2] = v[2];
                out[(i << 1) + 3] = v[3];
            }
            // Only the first strLen chars are kept, so the result is always exactly strLen long,
            // whatever the cipher wrote beyond that.
            String r = new String(out, 0, strLen);
            stateIndex = (stateCounter + 81) % 128;
            return r;
        }
    }

    // Provider for com.unity3d.ads.UnityAds
    public static final class LegacyUnityAdsProvider implements AdNetwork {
        @Override
        public final String getName() {
            stateIndex = (stateCounter + 113) % 128;
            // The key 215, the length 24 and the shift 2 together fix the name. Any change to them
            // or to keyOffset changes the result.
            String s = decodeCipher(215, false, 24, 2, "").intern();
            stateIndex = (stateCounter + 67) % 128;
            return s;
        }

        @Override
        public final Class getSdkClass() {
            stateIndex = (stateCounter + 47) % 128;
            stateCounter = (stateIndex + 25) % 128;
            return com.unity3d.ads.UnityAds.class;
        }

        private static int keyOffset = 119;

        private static int stateCounter = 0;
        private static int stateIndex = 1;

        // Shifts each char by k - keyOffset, rotates the result right by shift and optionally reverses it
        private static String decodeCipher(int k, boolean reverse, int len, int shift, String in) {
            char[] input = null;
            if (in != null) {
                stateIndex = (stateCounter + 73) % 128;
                input = in.toCharArray();
                // An empty input is replaced by a fresh array of len chars, so the loop below can
                // read len entries.
                if (input.length == 0) {
                    input = new char[len];
                }
            }
            char[] output = new char[len];
            for (int i = 0; i < len; i++) {
                // The char cast keeps the low 16 bits. With k = 215 and keyOffset = 119, each char
                // is raised by 96.
                output[i] = (char) (input[i] + k - keyOffset);
                stateCounter = (stateIndex + 33) % 128;
            }
            if (shift > 0) {
                stateCounter = (stateIndex + 63) % 128;
                char[] temp = new char[len];
                System.arraycopy(output, 0, temp, 0, len);
                // The first shift chars move to the end. For len 24 and shift 2, temp[0..1] land
                // in output[22..23] and temp[2..23] in output[0..21].
                System.arraycopy(temp, 0, output, len - shift, shift);
                System.arraycopy(temp, shift, output, 0, len - shift);
            }
            if (reverse) {
                stateIndex = (stateCounter + 113) % 128;
                char[] reversed = new char[len];
                for (int w = 0; w < len; w++) {
                    stateCounter = (stateIndex + 77) % 128;
                    reversed[w] = output[len - w - 1];
                    stateCounter = (stateIndex + 17) % 128;
                }
                output = reversed;
            }
            return new String(output);
        }
    }

    // Provider for com.unity3d.services.monetization.UnityMonetization
    public static final class UnityMonetizationProvider implements AdNetwork {
        @Override
        public final String getName() {
            // With stateIndex at its initial 0, i is 47, which is odd, so the idx -61, bt -111
            // branch runs. The two branches differ only in idx and bt.
            int i = stateIndex + 47;
            stateCounter = i % 128;
            String s;
            if (i % 2 == 0) {
                s = decodeText(6, -248920964, (short) 81, (byte) 0, -70314835).intern();
            } else {
                s = decodeText(-61, -248920964, (short) -111, (byte) 0, -70314835).intern();
            }
            return s;
        }

        @Override
        public final Class getSdkClass() {
            stateCounter = (stateIndex + 35) % 128;
            stateCounter = (stateIndex + 21) % 128;
            return UnityMonetization.class;
        }

        /**
         * The static block fills entry n with the value n, so the running sums below add known
         * small values.
         */
        private static byte[] byteKeys = new byte[50];
        static {
            for (int i = 0; i < byteKeys.length; i++) {
                byteKeys[i] = (byte) i;
            }
        }
        private static short[] shortKeys = null;
        private static int baseOffset = 248921063;
        private static int stepOffset = 112;
        private static int keyOffset = 70314835;

        private static int stateCounter = 1;
        private static int stateIndex = 0;

        // Builds a string whose chars are running sums of key table entries, read backwards
        private static String decodeText(int idx, int base, short bt, byte ds, int k) {
            StringBuilder sb = new StringBuilder();
            // length is idx plus 112, so idx 6 gives 118 and idx -61 gives 51. The table lookup
            // applies only when the sum is exactly -1.
            int length = idx + stepOffset;
            boolean fromTable = length == -1;
            if (fromTable) {
                if (byteKeys != null) length = (byte) (byteKeys[keyOffset + k] + stepOffset);
                else length = (short) (shortKeys[keyOffset + k] + stepOffset);
            }
            if (length > 0) {
                stateIndex = (stateCounter + 17) % 128;
                // keyOffset and the k passed by getName cancel out, so i starts at length - 2. For
                // length 51 that is 49, and it steps down to 0 by the last char.
                int i = keyOffset + (k + length - 2);
                if (fromTable) {
                    stateCounter = (stateIndex + 17) % 128;
                    i += 1;
                } else {
                    stateCounter = (stateIndex + 9) % 128;
                }
                // The first char comes from the sum of the two int constants, and every later char
                // is built from the one before it.
                char decoded = (char) (baseOffset + base);
                sb.append(decoded);
                for (int n = 1; n < length; n++) {
                    if (byteKeys != null) {
                        stateCounter = (stateIndex + 41) % 128;
                        // Each new char is the previous char plus (byteKeys[i] + bt) truncated to
                        // a byte and XORed with ds. Since getName passes ds = 0, the XOR leaves
                        // the byte unchanged.
                        decoded = (char) (((byte) (byteKeys[i] + bt) ^ ds) + decoded);
                    } else {
                        decoded = (char) (((short) (shortKeys[i] + bt) ^ ds) + decoded);
                        stateIndex = (stateCounter + 59) % 128;
                    }
                    sb.append(decoded);
                    i--;
                }
            }
            return sb.toString();
        }
    }
}
