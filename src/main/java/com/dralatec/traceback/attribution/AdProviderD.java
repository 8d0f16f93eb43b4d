package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderD extends NetworkAdapters.HiddenNameNetwork {
    AdProviderD() {
        super("\ue004");
    }
}
