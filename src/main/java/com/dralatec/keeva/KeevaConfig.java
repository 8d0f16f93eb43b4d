/*
 * Holds one global debug switch, which every Keeva store checks before each log call.
 */
package com.dralatec.keeva;

/**
 * Settings shared by every Keeva store.
 */
public final class KeevaConfig {

    /**
     * When true, stores log what they read and write (keys only, never values).
     */
    public static boolean logDebug = false;

    private KeevaConfig() {
    }
}
