package com.dralatec.traceback;

// A SafeRunnable that a connector hands back to run as a callback.
public abstract class CallbackSafeRunnable extends SafeRunnable {
}
