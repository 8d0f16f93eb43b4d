/*
 * Makes the first attempt to fetch Singular attribution and runs on the main looper. It reads a
 * boolean field of the Singular class by reflection and requests attribution data through a
 * SingularAttributionHandler when the field is true. It then always schedules an
 * AttributionRetryRunnable five seconds later.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;

import net.singular.sdk.Singular;

final class AttributionStartRunnable extends SafeRunnable {
  private AttributionTracker owner;
  private AttributionReporter listener;

  AttributionStartRunnable(AttributionTracker owner, AttributionReporter listener) {
    this.owner = owner;
    this.listener = listener;
  }

  @Override
  public final void safeRun() {
    try {
      // Singular's boolean flag, read by reflection
      Field field = this.owner.reflector.findFieldByType(
          Singular.class, boolean.class, 0, true, 0, 0, false, 0);
      field.setAccessible(true);
      boolean initFinished = (Boolean) field.get(field.getName());
      // This is set before the flag is tested, so the retry runnable keeps polling even when this
      // first read finds the flag false.
      this.owner.singularReady = true;
      if (initFinished) {
        Singular.getAttributionData(new SingularAttributionHandler(
            this.owner, this.listener));
      }
    } catch (Throwable e) {
      ErrorReporter.report(
          AttributionTracker.decodeString("", "", '\0', 0, "").intern(),
          AttributionTracker.decodeString("", "", '\uabcb', 1414611099, "").intern(),
          AttributionTracker.decodeString("", "", '\0', 0, "").intern(), e, null);
    }
    // This also runs after a successful request; the retry returns without rescheduling once
    // attributionSent is true.
    this.reconnect(5000L);
  }

  private void reconnect(long millis) {
    Handler retryHandler = new Handler(Looper.getMainLooper());
    retryHandler.postDelayed(new AttributionRetryRunnable(this.owner, this.listener), millis);
  }
}
