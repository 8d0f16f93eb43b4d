package com.dralatec.traceback.attribution;

import com.upsight.mediation.al.sdk.AppLovinSdk;

public final class ValueRecord {
    private int x;
    private int y;
    private long timestamp;
    private long elapsed;

    public ValueRecord() { }

    public ValueRecord(final int x, final int y, final long timestamp, final long elapsed) {
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
        this.elapsed = elapsed;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final long getElapsed() {
        return elapsed;
    }

    public static final class AppLovinNetwork implements AdNetwork {
        @Override
        public final String getName() {
            int step = flipCounter + 83;
            flipState = step % 128;
            String name = decodeString("").intern();
            // Never taken: the counters keep their parity
            if (step % 2 != 0) {
                ((AppLovinNetwork) null).baseHashCode();
            }
            return name;
        }

        @Override
        public final Class getSdkClass() {
            int step = flipState + 95;
            flipCounter = step % 128;
            Class<AppLovinSdk> sdkClass = AppLovinSdk.class;
            int next = flipCounter + 23;
            flipState = next % 128;
            return sdkClass;
        }

        private static int flipState = 0;
        private static int flipCounter = 1;
        private static char keyA = '\u6af8';
        private static char keyB = '\u634b';
        private static char keyC = '\ud23f';
        private static char keyD = '\u7981';

        private static String decodeString(String encoded) {
            char[] chars;
            if (encoded != null) {
                chars = encoded.toCharArray();
                int step = flipCounter + 55;
                flipState = step % 128;
            } else {
                chars = null;
            }
            if (chars.length == 0) {
                return "";
            }
            char[] decoded = new char[chars.length];
            char[] pair = new char[2];
            for (int index = 0; index < chars.length; index += 2) {
                pair[0] = chars[index];
                pair[1] = chars[index + 1];
                XorCipher.apply(pair, keyD, keyB, keyC, keyA);
                decoded[index] = pair[0];
                decoded[index + 1] = pair[1];
                int next = flipState + 69;
                flipCounter = next % 128;
            }
            // The first decoded char holds the length of the text
            char length = decoded[0];
            String result = new String(decoded, 1, length);
            int step = flipCounter + 117;
            flipState = step % 128;
            if (step % 2 != 0) {
                ((AppLovinNetwork) null).baseHashCode();
            }
            return result;
        }

        private int baseHashCode() {
            return super.hashCode();
        }
    }

    public static final class AppLovinLegacyNetwork implements AdNetwork {
        @Override
        public final String getName() {
            int step = flipState + 55;
            flipCounter = step % 128;
            String name;
            if (step % 2 == 0) {
                name = decodeBlocks("", 10, (byte) 105).intern();
            } else {
                name = decodeBlocks("", 28, (byte) 58).intern();
            }
            int next = flipState + 121;
            flipCounter = next % 128;
            // Never taken: the counters keep their parity
            if (next % 2 == 0) {
                int trap = ((Object[]) null).length;
            }
            return name;
        }

        @Override
        public final Class getSdkClass() {
            int step = flipCounter + 99;
            flipState = step % 128;
            if (step % 2 != 0) {
                int trap = 58 / 0;
            }
            return com.applovin.sdk.AppLovinSdk.class;
        }

        private static int flipState = 0;
        private static int flipCounter = 1;
        private static char key = '\u0004';
        private static char[] grid = {};

        private static String decodeBlocks(String encoded, int length, byte delta) {
            char[] chars = encoded != null ? encoded.toCharArray() : null;
            if (chars != null && chars.length == 0) {
                chars = new char[length];
            }
            char[] alphabet = grid;
            char gridKey = AppLovinLegacyNetwork.key;
            char[] decoded = new char[length];
            if (length % 2 != 0) {
                length--;
                decoded[length] = (char) (chars[length] - delta);
            }
            if (length > 1) {
                for (int index = 0; index < length; index += 2) {
                    int step = flipState + 39;
                    flipCounter = step % 128;
                    char first = chars[index];
                    char second = chars[index + 1];
                    if (first != second) {
                        int firstRow = CipherUtils.rowOf(first, gridKey);
                        int firstColumn = CipherUtils.colOf(first, gridKey);
                        int secondRow = CipherUtils.rowOf(second, gridKey);
                        int secondColumn = CipherUtils.colOf(second, gridKey);
                        if (firstColumn == secondColumn) {
                            int next = flipCounter + 59;
                            flipState = next % 128;
                            int shiftedFirstRow = CipherUtils.shift(firstRow, gridKey);
                            int shiftedSecondRow = CipherUtils.shift(secondRow, gridKey);
                            int firstCell = CipherUtils.cellIndex(shiftedFirstRow, firstColumn, gridKey);
                            int secondCell = CipherUtils.cellIndex(shiftedSecondRow, secondColumn, gridKey);
                            decoded[index] = alphabet[firstCell];
                            decoded[index + 1] = alphabet[secondCell];
                        } else if (firstRow == secondRow) {
                            int next = flipCounter + 111;
                            flipState = next % 128;
                            int shiftedFirstColumn = CipherUtils.shift(firstColumn, gridKey);
                            int shiftedSecondColumn = CipherUtils.shift(secondColumn, gridKey);
                            int firstCell = CipherUtils.cellIndex(firstRow, shiftedFirstColumn, gridKey);
                            int secondCell = CipherUtils.cellIndex(secondRow, shiftedSecondColumn, gridKey);
                            decoded[index] = alphabet[firstCell];
                            decoded[index + 1] = alphabet[secondCell];
                        } else {
                            int firstCell = CipherUtils.cellIndex(firstRow, secondColumn, gridKey);
                            int secondCell = CipherUtils.cellIndex(secondRow, firstColumn, gridKey);
                            decoded[index] = alphabet[firstCell];
                            decoded[index + 1] = alphabet[secondCell];
                            int next = flipState + 117;
                            flipCounter = next % 128;
                        }
                    } else {
                        int next = flipState + 121;
                        flipCounter = next % 128;
                        if (next % 2 == 0) {
                            decoded[index] = (char) (first / delta);
                            decoded[index / 1] = (char) (second >>> delta);
                        } else {
                            decoded[index] = (char) (first - delta);
                            decoded[index + 1] = (char) (second - delta);
                        }
                    }
                }
            }
            return new String(decoded);
        }
    }
}
