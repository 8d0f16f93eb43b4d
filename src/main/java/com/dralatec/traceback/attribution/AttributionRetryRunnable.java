package com.dralatec.traceback.attribution;

import android.os.Handler;

import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;

import net.singular.sdk.Singular;

/**
 * Fetches Singular attribution data again while it has not been sent; reschedules
 * itself every 5 s until it could ask, up to 20 tries.
 */
/*package*/ final class AttributionRetryRunnable extends SafeRunnable {
  private AttributionTracker owner;
  private AttributionReporter listener;

  /*package*/ AttributionRetryRunnable(AttributionTracker owner, AttributionReporter listener) {
    this.owner = owner;
    this.listener = listener;
  }

  @Override
  public final void safeRun() {
    if (this.owner.singularReady && !this.owner.attributionSent) {
      try {
        this.owner.retryCount++;
        try {
          // Singular's boolean flag, read by reflection
          Field field = this.owner.reflector.findFieldByType(
              Singular.class, boolean.class, 0, true, 0, 0, false, 0);
          field.setAccessible(true);
          boolean initFinished = (Boolean) field.get(field.getName());
          this.owner.singularReady = true;
          if (initFinished) {
            Singular.getAttributionData(new SingularAttributionHandler(
                this.owner, this.listener));
            return;
          }
        } catch (Throwable e) {
          ErrorReporter.report(
              AttributionTracker.decodeString("", "", '\0', 0, "").intern(),
              AttributionTracker.decodeString("", "", '\uabcb', 1414611099, "").intern(),
              AttributionTracker.decodeString("", "", '\0', 0, "").intern(), e, null);
        }
        // Singular not initialised yet, or the request failed: ask again later
        if (this.owner.retryCount < 20) {
          this.reconnect(5000L);
        }
      } catch (Exception e) {
        if (e instanceof RuntimeException &&
            this.owner.retryCount < 20) {
          this.reconnect(5000L);
        }
      }
    }
  }

  private void reconnect(long millis) {
    Handler retryHandler = new Handler();
    retryHandler.postDelayed(this, millis);
  }
}
