package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderQ extends NetworkAdapters.HiddenNameNetwork {
    AdProviderQ() {
        super("\ue009");
    }
}
