/*
 * Gives the IronSource adapter a name decoded two chars at a time through a grid lookup and
 * returns the IronSource SDK class. getName picks an output length and subtraction byte from the
 * parity of a counter, then decode rebuilds the text. Equal pairs are shifted by that byte, while
 * unequal pairs are located in a grid through CipherUtils using gridKey and remapped through
 * substTable by same-column, same-row or rectangle rules.
 */
package com.dralatec.traceback.attribution;

import com.ironsource.mediationsdk.IronSource;

public final class IronSourceAdapter implements AdNetwork {
    private static int stepCount = 0;
    private static int stepParity = 1;
    private static char gridKey = (char)4;
    private static char[] substTable = {};

    @Override
    public final String getName() {
        int i = stepCount + 61; stepParity = i % 128;
        // The parity picks either 68 chars with byte 86 or 38 chars with byte 97.
        return (i % 2 == 0 ? decode("", 68, (byte)86) : decode("", 38, (byte)97)).intern();
    }

    @Override
    public final Class getSdkClass() {
        int i = stepCount + 91; stepParity = i % 128;
        if (i % 2 != 0) {
        }
        Class<IronSource> backref = IronSource.class;
        int step = stepCount + 53; stepParity = step % 128;
        if (step % 2 != 0) {
        }
        return backref;
    }

    // Decodes the input two characters at a time using row/column lookups.
    private static String decode(String s, int i, byte b) {
        char[] c;
        if (s != null) {
            int step = stepCount + 21; stepParity = step % 128;
            if (step % 2 == 0) {
            }
            c = s.toCharArray();
            if (c.length == 0) {
                // An empty input is replaced by i zero chars, so the indexing below stays within
                // bounds.
                c = new char[i];
            }
        } else {
            c = null;
        }

        char[] digSubst = substTable;
        char paddingSubst = gridKey;
        // The output length is always the requested i, not the input length.
        char[] ret = new char[i];
        int j = 0;
        // An odd length decodes the last char alone and drops i by one; for i = 5, ret[4] = c[4] -
        // b and the pairs are (0,1) and (2,3).
        if (i % 2 != 0) {
            i--;

            byte left = b;
            ret[i] = (char)(c[i] - left);
        }

        // Lengths of 0 or 1 skip pair decoding, leaving only the lone-char step above.
        if (i > 1) {
            int entryStep = stepCount + 57; stepParity = entryStep % 128;
            if (entryStep % 2 != 0) {
            }

            while (j < i) {
                int c2i = 1;

                char cui = c[j];
                char cui1 = c[j + c2i];

                if (cui == cui1) {
                    byte left = b;
                    // Equal chars are each shifted down by b; with 100 and b = 86 both become 14.
                    ret[j] = (char)(cui - left);

                    byte left2 = b;
                    ret[j + c2i] = (char)(cui1 - left2);
                } else {
                    char c1pair = paddingSubst;
                    // Row and column of each char come from CipherUtils, keyed by gridKey.
                    int c1row = CipherUtils.rowOf(cui, c1pair);
                    int c1col = CipherUtils.colOf(cui, c1pair);
                    char c2pair = paddingSubst;
                    int c2row = CipherUtils.rowOf(cui1, c2pair);
                    int c2col = CipherUtils.colOf(cui1, c2pair);

                    if (c1col == c2col) {
                        char c1padding = paddingSubst;
                        // Same column: each char's row is shifted while the shared column is kept,
                        // then the shifted cell is looked up in substTable.
                        int offset = CipherUtils.shift(c1row, c1padding);

                        char c2padding = paddingSubst;
                        int offset2 = CipherUtils.shift(c2row, c2padding);

                        char nextPadding = paddingSubst;
                        int cell = CipherUtils.cellIndex(offset, c1col, nextPadding);

                        char nextPadding2 = paddingSubst;
                        int cell2 = CipherUtils.cellIndex(offset2, c2col, nextPadding2);

                        ret[j] = digSubst[cell];
                        ret[j + 1] = digSubst[cell2];
                    } else {
                        int branch;
                        if (c1row == c2row) {
                            branch = 19;
                        } else {
                            branch = 34;
                        }
                        switch (branch) {
                            // Same row, different columns
                            case 19:
                                char c1padding = paddingSubst;
                                // Same row: each column is shifted while the row is kept.
                                int c1offset = CipherUtils.shift(c1col, c1padding);

                                char c2padding = paddingSubst;
                                int c2offset = CipherUtils.shift(c2col, c2padding);

                                char nextPadding = paddingSubst;
                                int c1cell = CipherUtils.cellIndex(c1row, c1offset, nextPadding);

                                char nextPadding2 = paddingSubst;
                                int c2cell = CipherUtils.cellIndex(c2row, c2offset, nextPadding2);

                                ret[j] = digSubst[c1cell];
                                ret[j + 1] = digSubst[c2cell];
                                break;
                            // Different rows, different columns
                            default:
                                char nextPadding3 = paddingSubst;
                                // Rectangle case: each char keeps its own row and takes the other
                                // char's column.
                                int swapCell = CipherUtils.cellIndex(c1row, c2col, nextPadding3);

                                ret[j] = digSubst[swapCell];

                                char nextPadding4 = paddingSubst;
                                int swapCell2 = CipherUtils.cellIndex(c2row, c1col, nextPadding4);

                                ret[j + 1] = digSubst[swapCell2];

                                int pairStep = stepParity + 15; stepCount = pairStep % 128;
                                if (pairStep % 2 != 0) {
                                }
                                break;
                        }
                    }
                }
                // Advances by a whole pair; since i is even here, j never reads past c[i - 1].
                j += 2;
            }
        }

        // Any lone trailing char set before the loop remains at the end of ret.
        return new String(ret);
    }
}
