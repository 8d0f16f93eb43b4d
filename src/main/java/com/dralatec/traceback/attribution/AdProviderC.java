package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderC extends NetworkAdapters.HiddenNameNetwork {
    AdProviderC() {
        super("\ue003");
    }
}
