package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderE extends NetworkAdapters.HiddenNameNetwork {
    AdProviderE() {
        super("\ue005");
    }
}
