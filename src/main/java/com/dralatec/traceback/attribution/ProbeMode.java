package com.dralatec.traceback.attribution;

/**
 * Tells CheckRegistry how to probe for the ad SDKs: through the checkers' class
 * literals (getSdkClass()) rather than by looking their names up.
 */
final class ProbeMode {
    private ProbeMode() {
    }

    static boolean byClassLiteral() {
        return true;
    }
}
