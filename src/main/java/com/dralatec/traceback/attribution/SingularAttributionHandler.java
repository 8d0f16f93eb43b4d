/*
 * Serves as the callback for Singular.getAttributionData. handle converts the JSON attribution to
 * a map and posts an AttributionDataRunnable to the main thread. Any Throwable is passed to
 * ErrorReporter, with labels built by decodeTag.
 */
package com.dralatec.traceback.attribution;

import net.singular.sdk.AttributionDataHandler;

import org.json.JSONObject;

final class SingularAttributionHandler implements AttributionDataHandler {
  private static char keyA = (char) 32391;
  private static char keyB = (char) 24544;
  private static char keyC = (char) 52484;
  private static char keyD = (char) 24981;
  private AttributionTracker owner;
  private AttributionReporter listener;

  SingularAttributionHandler(AttributionTracker owner,
      AttributionReporter listener) {
    this.owner = owner;
    this.listener = listener;
  }

  @Override
  public final void handle(JSONObject attribution) {
    try {
      BackgroundExecutor.runOnMainThread(new AttributionDataRunnable(this.owner, this.listener,
          JsonMapConverter.toMap(attribution)));
    } catch (Throwable e) {
      ErrorReporter.report(
          SingularAttributionHandler.decodeTag("").intern(),
          SingularAttributionHandler.decodeTag("").intern(), e, false);
    }
  }

  // Decodes in pairs of chars; the first decoded char holds the length.
  private static String decodeTag(String z) {
    char[] content = z.toCharArray();
    if (content.length == 0) {
      return "";
    }
    char[] result = new char[content.length];
    char[] temp = new char[2];
    // The input length must be even, since each step reads content[k + 1].
    for (int k = 0; k < content.length; k += 2) {
      temp[0] = content[k];
      temp[1] = content[k + 1];
      // Each pair is run through XorCipher.apply with the four static keys in the order D, B, C,
      // A.
      XorCipher.apply(temp, keyD, keyB, keyC, keyA);
      result[k] = temp[0];
      result[k + 1] = temp[1];
    }
    char lenc = result[0];

    int len = lenc;
    // The label spans chars 1 to len; for example, result[0] = 3 yields chars 1 to 3. A len beyond
    // content.length - 1 makes the String constructor throw.
    return new String(result, 1, len);
  }
}
