package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderJ extends NetworkAdapters.HiddenNameNetwork {
    AdProviderJ() {
        super("\ue007");
    }
}
