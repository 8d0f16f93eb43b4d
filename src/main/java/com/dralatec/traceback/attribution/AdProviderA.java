package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderA extends NetworkAdapters.HiddenNameNetwork {
    AdProviderA() {
        super("\ue001");
    }
}
