/*
 * Runs one 16-round Feistel block over four chars packed into two 32-bit words. It uses p as the
 * subkeys and the shared CipherTables tables in the round function. For decryption p is reversed
 * in place and then restored, so p must not be used by another thread during a call. The result is
 * written back into q and also returned as two words.
 */
package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.attribution.CipherTables;

/**
 * Custom implementation of the BlowFish cipher,
 * working on 'char' arrays.
 */
public final class CharBlowfishCipher {
	/**
	 * @return the processed block as two words
	 */
	public static int[] encryptChars(final char[] q, final int[] p,
			final boolean encrypt) {
		// Each char fills 16 bits, so q[0] becomes the high half and q[1] the low half. q needs at
		// least four entries.
		int Xl = ((q[0] << 16) + q[1]);
		int Xr = ((q[2] << 16) + q[3]);
		
		int temp;
		
		if (!encrypt) {
			reverseArray(p);
		}
		
		int i = 0;
		while (i < 16) {
			Xl ^= p[i];
			
			// F
			temp = Xl;
			Xl = CharBlowfishCipher.sBoxRound(temp);
			Xl ^= Xr;
			Xr = temp;
			i += 1;
		}
		
		temp = Xl;
		Xl = Xr;
		Xr = temp;
		
		// p needs at least 18 entries. When decrypting, these two are the reversed array's last
		// entries.
		Xr ^= p[16];
		Xl ^= p[17];
		
		final int[] outval = new int[] { Xl, Xr };
		
		q[0] = (char) (outval[0] >>> 16);
		q[1] = (char) (outval[0]);
		q[2] = (char) (outval[1] >>> 16);
		q[3] = (char) (outval[1]);
		
		if (!encrypt) {
			reverseArray(p);
		}
		
		return outval;
	}
	
	// just a helper method
	private static void reverseArray(final int[] array) {
		for (int i = 0; i < array.length / 2; ++i) {
			final int tmp = array[i];
			array[i] = array[array.length - i - 1];
			array[array.length - i - 1] = tmp;
		}
	}
	
	private static int sBoxRound(final int temp) {
		// Because + binds tighter than ^, this computes ((t0 + t1) ^ t2) + t3.
		return CipherTables.instance.table[3][temp & 0xff]
				+ (CipherTables.instance.table[0][temp >>> 24]
						+ CipherTables.instance.table[1][(temp >>> 16) & 0xff] ^ CipherTables.instance.table[2][(temp >>> 8) & 0xff]);
	}
	
}
