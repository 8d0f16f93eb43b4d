package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderB extends NetworkAdapters.HiddenNameNetwork {
    AdProviderB() {
        super("\ue002");
    }
}
