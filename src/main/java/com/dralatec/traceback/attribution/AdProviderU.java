package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderU extends NetworkAdapters.HiddenNameNetwork {
    AdProviderU() {
        super("\ue00c");
    }
}
