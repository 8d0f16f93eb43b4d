/*
 * Delivers a converted Singular attribution map to the reporter. safeRun passes a label built by
 * decodePacked and the map to report, then marks the owning tracker as sent. Once that flag is
 * set, AttributionRetryRunnable stops asking Singular again. decodePacked rebuilds the label from
 * a two-entry char table, using one of three input forms chosen by static flags.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import java.nio.charset.Charset;
import java.util.Map;

final class AttributionDataRunnable extends SafeRunnable {
  private AttributionTracker owner;
  private AttributionReporter listener;
  private Map attributionData;

  AttributionDataRunnable(AttributionTracker owner,
      AttributionReporter listener, Map attributionData) {
    super();

    this.owner = owner;
    this.listener = listener;
    this.attributionData = attributionData;
  }

  @Override
  public final void safeRun()
      throws Exception {
    this.listener.report(decodePacked(127, null, null, "").intern(), this.attributionData, null);
    // This line is reached only after report returns, so a throwing reporter leaves
    // attributionSent false.
    this.owner.attributionSent = true;
  }

  private static int cipherKey = 242;
  private static char[] cipherTable = { '\u0165', '\u0159' };
  /**
   * With reverseMode true the byte branch always runs, and charText and indices are ignored;
   * useTable only matters when reverseMode is false.
   */
  private static boolean useTable = true;
  private static boolean reverseMode = true;

  // Decodes back to front from the bytes, the chars or the indices, depending on the flags.
  private static String decodePacked(int shift, String charText, int[] indices, String byteText) {
    byte[] bytes = null;
    if (byteText != null)
      bytes = byteText.getBytes(Charset.forName("ISO-8859-1"));
    String resultStr;
    char[] resultChars;
    int idx;
    char[] encChars = (charText == null) ? null : charText.toCharArray();
    char[] table = cipherTable;
    int k = cipherKey;

    // The byte branch dereferences bytes, so byteText must be non-null whenever reverseMode is
    // set.
    if (reverseMode)
    {
      int len = bytes.length;
      resultChars = new char[len];
      idx = 0;
      while (idx < len) {
        byte byteIdx = bytes[len - 1 - idx];
        // The signed byte plus shift must land on 0 or 1, or the table read throws. For example,
        // -127 with a shift of 127 reads table[0]. The entry minus cipherKey becomes the output
        // char.
        int shiftedIdx = byteIdx + shift;
        int idxVal = table[shiftedIdx];
        int decrypted = idxVal - k;
        resultChars[idx] = (char) decrypted;
        idx++;
      }
      resultStr = new String(resultChars);

    } else {
      if (useTable) {
        int len = encChars.length;
        resultChars = new char[len];
        idx = 0;
        while (idx < len) {
          char chIdx = encChars[len - 1 - idx];
          // The char and index branches subtract shift, whereas the byte branch adds it.
          int shiftedIdx = chIdx - shift;
          int idxVal = table[shiftedIdx];
          int decrypted = idxVal - k;
          resultChars[idx] = (char) decrypted;
          idx++;
        }
        resultStr = new String(resultChars);
      } else {
        int len = indices.length;
        resultChars = new char[len];
        int iIdx = 0;
        while (iIdx < len) {
          int idxIdx = indices[len - 1 - iIdx];
          int shiftedIdx = idxIdx - shift;
          int idxVal = table[shiftedIdx];
          int decrypted = idxVal - k;
          resultChars[iIdx] = (char) decrypted;
          iIdx++;
        }
        resultStr = new String(resultChars);
      }

    }

    return resultStr;
  }
}
