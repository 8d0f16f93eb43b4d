package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderY extends NetworkAdapters.HiddenNameNetwork {
    AdProviderY() {
        super("\ue010");
    }
}
