/*
 * Converts bytes to and from standard Base64. encode turns each group of three bytes into four
 * alphabet characters, padding with '='; decode shifts six bits per character into an int and
 * emits a byte whenever eight are available.
 */
package com.dralatec.keeva;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks).
 */
public final class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Reverse of ALPHABET over the 128 ASCII codes; -1 marks characters that decode skips.
     */
    private static final int[] VALUES = new int[128];

    static {
        java.util.Arrays.fill(VALUES, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            VALUES[ALPHABET[i]] = i;
        }
    }

    private Base64() {
    }

    public static String encode(byte[] data) {
        StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            out.append(ALPHABET[b0 >>> 2]);
            out.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)]);
            // For example, "Ma" (0x4D 0x61) has no third byte, so the last 4 bits of 'a' give 'E',
            // the fourth character is '=', and the result is "TWE=".
            out.append(i + 1 < data.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=');
            out.append(i + 2 < data.length ? ALPHABET[b2 & 0x3f] : '=');
        }
        return out.toString();
    }

    /**
     * Decodes Base64 text; characters outside the alphabet (line breaks, spaces) are skipped.
     *
     * @throws IllegalArgumentException when the text does not end on a whole byte
     */
    public static byte[] decode(String text) {
        byte[] out = new byte[text.length() * 3 / 4];
        int length = 0;
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') {
                break;
            }
            int value = c < 128 ? VALUES[c] : -1;
            if (value < 0) {
                continue;
            }
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                // Tracing "TWE=": T (19) and W (22) make 12 bits, whose top 8 are 77 ('M'); E (4)
                // brings 10 bits and gives 0x61 ('a'). The cast keeps only the low 8 bits.
                out[length++] = (byte) (buffer >>> bits);
            }
        }
        // Six or more leftover bits mean a lone character that cannot form a byte; fewer are just
        // padding bits.
        if (bits >= 6) {
            throw new IllegalArgumentException("Truncated Base64 text");
        }
        return java.util.Arrays.copyOf(out, length);
    }
}
