/*
 * Runs a 16-round Feistel cipher on four 16-bit chars packed as two 32-bit halves, using an
 * 18-entry subkey array and four 256-entry lookup tables from CipherTables.
 */
package com.dralatec.traceback.attribution;

public final class XteaCipher {
	
	public static int[] cipherBlock(char[] block, int[] key, boolean encrypt) {
		int v1 = (block[0] << 16) + block[1],
				v2 = (block[2] << 16) + block[3];
		// Decryption runs the same rounds with the subkeys reversed in place; the second
		// reverseKey call restores the caller's array.
		if (!encrypt) reverseKey(key);
		for (int i = 0; i < 16; i++) {
			int v0 = key[i] ^ v1;
			v1 = roundFunction(v0) ^ v2;
			v2 = v0;
		}
		int right = key[16] ^ v1;
		int left = v2 ^ key[17];
		int[] data = new int[] { left, right };
		block[0] = (char)(left >>> 16);
		block[1] = (char)left;
		block[2] = (char)(right >>> 16);
		block[3] = (char)right;
		if (!encrypt) reverseKey(key);
		return data;
	}

	private static void reverseKey(int[] key) {
		for (int i = 0; i < key.length / 2; i++) {
			int t = key[i];
			key[i] = key[key.length - i - 1];
			key[key.length - i - 1] = t;
		}
	}


	private static int roundFunction(int i) {
		CipherTables th = CipherTables.instance;
		// The input is split into its four bytes, one index per table, so 0x01020304 indexes
		// tables 0 to 3 with 1, 2, 3 and 4.
		return ((th.table[0][i >>> 24] + th.table[1][(i >>> 16) & 0xFF]) ^ th.table[2][(i >>> 8) & 0xFF]) + th.table[3][i & 0xFF];
	}
}
