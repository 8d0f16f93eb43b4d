package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderW extends NetworkAdapters.HiddenNameNetwork {
    AdProviderW() {
        super("\ue00e");
    }
}
