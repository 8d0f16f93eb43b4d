package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderT extends NetworkAdapters.HiddenNameNetwork {
    AdProviderT() {
        super("\ue00b");
    }
}
