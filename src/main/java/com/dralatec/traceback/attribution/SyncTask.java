/*
 * Runs on the background executor to report a stored attribution string once and then clear it.
 * safeRun builds a parameter map from the raw string plus the pairs that PrefsSync.parseMap
 * extracts and passes it to the reporter. Only after that does it remove the preference, which
 * lets storeFromIntent accept a new value.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

final class SyncTask extends SafeRunnable {
 private static int counterA = 0;
 private static int counterB = 1;
 private static char[] tableData = {};
 private PrefsSync prefsSync;

 private String storedValue;
 private AttributionReporter reporter;
 private Context context;

 SyncTask(PrefsSync prefsSync, String storedValue, AttributionReporter reporter, Context context) {
  super();
  this.prefsSync = prefsSync;
  this.storedValue = storedValue;
  this.reporter = reporter;
  this.context = context;
 }

 @Override
 public final void safeRun() {
  int i11 = counterB + 23; counterA = i11 % 128;
  // never taken while counterA stays even and counterB odd
  if (i11 % 2 != 0) { throw new NullPointerException(); }
  if (storedValue != null) {
   Map<String, String> params = new HashMap<String, String>();
   // The raw string goes in first, so if a parsed pair uses the same key, the putAll below
   // replaces it.
   params.put(decodeTable(new int[] {}, "", true).intern(), storedValue);
   int i12 = PrefsSync.counterA + 55; PrefsSync.counterB = i12 % 128;
   Map<String, String> parsed = PrefsSync.parseMap(storedValue);
   // never taken while PrefsSync.counterA stays even
   if (i12 % 2 == 0) { throw new NullPointerException(); }
   params.putAll(parsed);

   reporter.report(decodeTable(new int[] {}, "", false).intern(), params, null);
   int i13 = PrefsSync.counterA + 13; PrefsSync.counterB = i13 % 128;
   // Putting null removes the preference key; this runs after report, so an exception from report
   // skips it and leaves the value stored for the next start.
   TimeSource.getPreferences(context).edit().putString(PrefsSync.decode("").intern(), null).apply();
   // never taken while PrefsSync.counterA stays even
   if (i13 % 2 == 0) { throw new NullPointerException(); }
   int i14 = counterB + 51; counterA = i14 % 128;
  }
  int i15 = counterB + 3; counterA = i15 % 128; if( i15 % 2 != 0) { }
 }

 /**
  * key holds, in order, the start index into tableData, the length, an amount subtracted from
  * every char and a left-rotation count; an empty key yields an empty string.
  */
 private static String decodeTable(int[] key, String str, boolean isTrue) { int i11 = counterA + 43; counterB = i11 % 128;
  // never taken while counterA stays even
  if (i11 % 2 == 0) { throw new NullPointerException(); }
  byte[] extended;
  try {
   extended = str != null ? str.getBytes("ISO-8859-1") : null;
  } catch (UnsupportedEncodingException e) {
   throw new RuntimeException(e);
  }

  if (key.length == 0) {
   return "";
  }
  int encodingScheme = key[0];
  int size = key[1];
  int lockOffset = key[2];
  int keyOffset = key[3];
  char[] outputArray = new char[size], workingArray = new char[size];
  System.arraycopy(tableData, encodingScheme, outputArray, 0, size);
  if (extended != null) {
   char previousUnlockedChar = 0;
   for (int i = 0; i < size; i++) {
    // str must supply at least size bytes; each char becomes twice the table value, plus one where
    // the byte is 1, minus the previous result, so values 3 and 5 with bytes 1 and 0 give 7, then
    // 5*2-7 = 3.
    if (extended[i] == 1) {
     workingArray[i] = (char)(outputArray[i] * 2 + 1 - previousUnlockedChar);
    } else {
     workingArray[i] = (char)(outputArray[i] * 2 - previousUnlockedChar);
    }
    previousUnlockedChar = workingArray[i];
   }
  } else workingArray = outputArray;

  if (keyOffset > 0) {
   outputArray = new char[workingArray.length];
   System.arraycopy(workingArray, 0, outputArray, 0, outputArray.length);
   // These two copies rotate left by keyOffset: with an offset of 2, abcde becomes cdeab.
   System.arraycopy(outputArray, 0, workingArray, workingArray.length - keyOffset, keyOffset);
   System.arraycopy(outputArray, keyOffset, workingArray, 0, workingArray.length - keyOffset);
  } if (isTrue) {int i12 = counterA + 25; counterB = i12 % 128;
   int start = 1;
   if( i12 % 2 == 0) { outputArray = new char[workingArray.length]; } else { outputArray = new char[workingArray.length]; start = 0; }

   for (int j = start; j < workingArray.length; j++) {
    outputArray[j] = workingArray[size - j - 1];
   }
  } else outputArray = workingArray;
  if (lockOffset > 0) {
   for (int k = 0; k < outputArray.length; k++) {
    outputArray[k] = (char)(outputArray[k] - key[2]); int i10 = counterB + 81; counterA = i10 % 128;
   }
  }
  return new String(outputArray);
 } }
