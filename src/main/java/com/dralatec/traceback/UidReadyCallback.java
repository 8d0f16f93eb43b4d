/*
 * Given to getGAIDWithFallbackAsync, which passes the uid string to onUidReady.
 */
package com.dralatec.traceback;

public interface UidReadyCallback {
    void onUidReady(String uid);
}
