/*
 * One callback that gives the key asked for and its loaded string value.
 */
package com.dralatec.traceback;

// Receives a remote value once it is loaded.
public interface OnValueReceivedListener {
    void onValueReceived(String key, String value);
}
