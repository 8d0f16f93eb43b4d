package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderV extends NetworkAdapters.HiddenNameNetwork {
    AdProviderV() {
        super("\ue00d");
    }
}
