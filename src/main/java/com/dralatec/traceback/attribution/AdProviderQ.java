/*
 * Passes one fixed string constant to the HiddenNameNetwork constructor and adds no behaviour.
 */
package com.dralatec.traceback.attribution;

// Checker for an ad SDK known by its class name (see NetworkAdapters).
final class AdProviderQ extends NetworkAdapters.HiddenNameNetwork {
    AdProviderQ() {
        super("\ue009");
    }
}
