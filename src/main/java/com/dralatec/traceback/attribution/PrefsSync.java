/*
 * Keeps one attribution string in shared preferences and hands it to a background task for
 * reporting. storeFromIntent copies a string extra from an Intent into preferences only while
 * nothing is stored, so the first value wins until it is cleared. start reads the stored value and
 * posts a SyncTask that reports it.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.Map;

public final class PrefsSync implements AttributionSource {
	static int counterA = 0;
	static int counterB = 1;
	/**
	 * These four chars are the key material passed to XorCipher.apply for every two-char block
	 * that decode handles.
	 */
	private static char keyChar = 51243;
	private static char tagKey = 3913;
	private static char saltA = 4807;
	private static char saltB = 41783;

	@Override
	public final void start(Context context, AttributionReporter reporter) {
		// The value is read here, before posting, so the task works on a snapshot; a later
		// storeFromIntent call does not change what this task reports.
		String storedValue = TimeSource.getPreferences(context).getString(decode("").intern(), null);
		BackgroundExecutor.postToBackground(new SyncTask(this, storedValue, reporter, context));
		int i2 = counterA + 39; counterB = i2 % 128; if( i2 % 2 == 0) { } 
	}
	
	static Map<String,String> parseMap(String s) {
		Map<String,String> result = new HashMap<String,String>();
		String[] entries = s.split(decode("").intern());
		for (String entry : entries) {
			int i3 = counterB + 69; counterA = i3 % 128; 
			try {
				// Each entry is split again into key and value; an entry with no second part
				// throws inside the try and is logged and skipped, and a duplicate key keeps the
				// later value.
				String[] parts = entry.split(decode("").intern());
				result.put(parts[0], parts[1]);
			} catch (Exception e) {
				LogUtils.LogError(decode("").intern(), decode("").intern() + entry, e);
			}
			int i4 = counterA + 111; counterB = i4 % 128; 
		}
		return result;
	}

	public static void storeFromIntent(Context context, Intent intent) {
		if (intent != null) {
			boolean alreadyStored;
			try {
				// Any failure to read preferences is logged and ends the call without touching the
				// Intent.
				alreadyStored = TimeSource.getPreferences(context).getString(decode("").intern(), null) != null;
			} catch (Throwable e) {
				LogUtils.LogError(decode("").intern(), decode("").intern());
				LogUtils.LogError(decode("").intern(), decode("").intern(), e);
				return;
			}
			if (alreadyStored) {
				int i5 = counterA + 97; counterB = i5 % 128; if( i5 % 2 == 0) { } 
				return;
			}
			String intentValue;
			try {
				intentValue = intent.getStringExtra(decode("").intern());
			} catch (Throwable e) {
				LogUtils.LogError(decode("").intern(), decode("").intern());
				LogUtils.LogError(decode("").intern(), decode("").intern(), e);
				return;
			}
			if (intentValue != null) {
				int i6 = counterB + 37; counterA = i6 % 128; if( i6 % 2 != 0) { } 
				try {
					TimeSource.getPreferences(context).edit().putString(decode("").intern(), intentValue).apply();
				} catch (Throwable e) {
					LogUtils.LogError(decode("").intern(), decode("").intern());
					LogUtils.LogError(decode("").intern(), decode("").intern(), e);
					return;
				}
				int i7 = counterB + 29; counterA = i7 % 128; if( i7 % 2 != 0) { } 
			}
		}
		int i8 = counterA + 17; counterB = i8 % 128; if( i8 % 2 == 0) { } 
	}

	// Decodes in two-char blocks; the first decoded char holds the length of the result.
	static String decode (String s) { int i4 = counterA + 31; counterB = i4 % 128; if( i4 % 2 == 0) { } 
		int chunkSize = 2;
		char[] source = s.toCharArray();
		if (source.length == 0) {
			return "";
		}
		int destSize = source.length;
		char[] destination = new char[destSize];
		char[] block = new char[chunkSize];
		int i5 = counterA + 29; counterB = i5 % 128; if( i5 % 2 == 0) { } 
		int offset = 0;
		while (offset < source.length) {
			// The source length must be even, since each copy takes two chars; an odd length makes
			// the last copy run past the end of the array.
			System.arraycopy(source, offset, block, 0, block.length);
			XorCipher.apply(block, saltB, tagKey, saltA, keyChar);
			System.arraycopy(block, 0, destination, offset, block.length);
			offset += chunkSize;
		}
		return new String(destination, 1, destination[0]);
	}
}
