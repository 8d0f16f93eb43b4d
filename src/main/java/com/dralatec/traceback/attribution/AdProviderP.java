package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderP extends NetworkAdapters.HiddenNameNetwork {
    AdProviderP() {
        super("\ue008");
    }
}
