package com.dralatec.traceback.attribution;

/**
 * Checker for an ad SDK whose checker is absent from the first commit. The SDK's class
 * name is hidden, so getName() is an opaque placeholder and getSdkClass() looks that name
 * up, which finds no class: this SDK is never detected.
 */
final class AdProviderE implements AdNetwork {
    @Override
    public final String getName() {
        return "\ue005";
    }

    @Override
    public final Class getSdkClass() throws ClassNotFoundException {
        return Class.forName(getName());
    }
}
