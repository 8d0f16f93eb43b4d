/*
 * Gives the Fyber adapter a name built by XOR-ing entries of a small fixed table with a
 * position-scaled key and one char, and returns the Fyber SDK class. getName picks the table slice
 * from the parity of a counter; decode does the per-position XOR and the result is interned.
 */
package com.dralatec.traceback.attribution;

import com.fyber.Fyber;

public final class FyberAdapter implements AdNetwork {
    private static int stepCount = 0;
    private static int stepParity = 1;
    /**
     * Filled with 0 to 14, so the entry at index k is just k.
     */
    private static char[] charTable = new char[15];
    static {
        for (int i = 0; i < charTable.length; i++) {
            charTable[i] = (char) i;
        }
    }
    private static long xorKey = 6924556400542617005L;

    @Override
    public final String getName() {
        int i = stepCount + 125; stepParity = i % 128;
        // Both slices fit the 15-entry table: offset 1 with length 9 ends at index 9, and offset 0
        // with length 15 ends at index 14.
        return (i % 2 == 0 ? decode('ℐ', 1, 9) : decode('ℐ', 0, 15)).intern();
    }

    @Override
    public final Class getSdkClass() {
        int i = stepCount + 67; stepParity = i % 128;
        if (i % 2 != 0) {
        }

        Class<Fyber> backref = Fyber.class;
        int step = stepCount + 61; stepParity = step % 128;
        if (step % 2 != 0) {
        }
        return backref;
    }

    // XORs each table entry with the position-scaled key and c.
    private static String decode(char c, int off, int len) {
        char[] chars = new char[len];

        int i = stepCount + 33; stepParity = i % 128;
        if (i % 2 == 0) {
        }

        for (int pos = 0; pos < len; pos++) {
            // At pos 0 the key term is zero, so the char is charTable[off] ^ c; for later
            // positions the long product may overflow and wrap, and the char cast keeps only its
            // low 16 bits.
            chars[pos] = (char)(charTable[off + pos] ^ (pos * xorKey) ^ c);
            int step = stepParity + 51; stepCount = step % 128;
            if (step % 2 != 0) {
            }
        }
        return new String(chars);
    }
}
