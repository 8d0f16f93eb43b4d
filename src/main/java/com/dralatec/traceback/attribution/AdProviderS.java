package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderS extends NetworkAdapters.HiddenNameNetwork {
    AdProviderS() {
        super("\ue00a");
    }
}
