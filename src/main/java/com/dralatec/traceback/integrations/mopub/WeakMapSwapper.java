/*
 * When run, it looks up a static WeakHashMap field on MoPub's native ad view helper class through
 * reflection and replaces its value with a SwappedWeakMap that wraps the current map. Any failure
 * is reported to the agent with three decoded strings and the exception, so nothing is thrown out
 * of safeRun. decode unpacks pairs of ints into four-char blocks and deciphers each block with a
 * copy of the key words.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.TBNativeAdViewHelper;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

final class WeakMapSwapper extends SafeRunnable {
	final NativeAdIntegration owner;
	
	WeakMapSwapper(final NativeAdIntegration owner) {
		this.owner = owner;
	}
	
	@Override
	public final void safeRun() {
		try {
			final Field allHelpers = this.owner.getAgent().getFirstFieldOfType(TBNativeAdViewHelper.getNativeAdViewHelperClass(), WeakHashMap.class, 8, 0);
			allHelpers.setAccessible(true);
			
			// Passing null works only for a static field; for an instance field this throws, and
			// the catch below handles it.
			final WeakHashMap current = (WeakHashMap) allHelpers.get(null);
			
			allHelpers.set(null, new SwappedWeakMap(WeakMapSwapper.this, current));
			
		} catch (final Throwable exc) {
			this.owner.getAgent().sendErrorForIntegration(
					WeakMapSwapper.decode(new int[] {}, 36).intern(),
					WeakMapSwapper.decode(new int[] {}, 27).intern(), WeakMapSwapper.decode(new int[] {}, 5).intern(),
					exc);
		}
	}
	
	// Decodes an obfuscated string: each pair of ints is run through the cipher as one block of four chars.
	private static String decode(final int[] data, final int length) {
		// The buffer is at least length chars long, so the final new String never reads past its
		// end.
		final char[] ret = new char[Math.max(data.length << 1, length)];
		int idx = 0;
		int i = 0;
		final char[] d = new char[4];
		{
			// The copy keeps the in-place reversal done during decryption off the shared key
			// array.
			final int[] k = WeakMapSwapper.keyWords.clone();
			// data must hold an even number of ints, because each step reads data[i + 1].
			while (i < data.length) {
				d[0] = (char) (data[i] >> 16);
				d[1] = (char) (data[i]);
				d[2] = (char) (data[i + 1] >> 16);
				d[3] = (char) (data[i + 1]);
				CharBlowfishCipher.encryptChars(d, k, false);
				ret[idx++] = d[0];
				ret[idx++] = d[1];
				ret[idx++] = d[2];
				ret[idx++] = d[3];
				i += 2;
			}
		}
		return new String(ret, 0, length);
	}
	
	private static int[] keyWords = new int[] {};
}
