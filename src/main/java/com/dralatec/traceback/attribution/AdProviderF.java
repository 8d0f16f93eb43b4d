package com.dralatec.traceback.attribution;

// Checker for an ad SDK whose name is hidden: never detected (see NetworkAdapters).
final class AdProviderF extends NetworkAdapters.HiddenNameNetwork {
    AdProviderF() {
        super("\ue006");
    }
}
