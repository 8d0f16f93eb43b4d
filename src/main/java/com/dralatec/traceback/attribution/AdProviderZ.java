package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderZ extends NetworkAdapters.HiddenNameNetwork {
    AdProviderZ() {
        super("\ue011");
    }
}
