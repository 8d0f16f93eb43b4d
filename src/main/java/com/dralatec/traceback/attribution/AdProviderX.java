package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderX extends NetworkAdapters.HiddenNameNetwork {
    AdProviderX() {
        super("\ue00f");
    }
}
