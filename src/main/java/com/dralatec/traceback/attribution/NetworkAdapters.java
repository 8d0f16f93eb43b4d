package com.dralatec.traceback.attribution;

/**
 * Checkers for an ad SDK whose checkers are absent from the first commit. The SDK's class
 * names are hidden, so getName() is an opaque placeholder and getSdkClass() looks that name
 * up, which finds no class: this SDK is never detected.
 */
final class NetworkAdapters {
    private NetworkAdapters() {
    }

    static final class FirstAdapter implements AdNetwork {
        @Override
        public final String getName() {
            return "\ue012";
        }

        @Override
        public final Class getSdkClass() throws ClassNotFoundException {
            return Class.forName(getName());
        }
    }

    static final class SecondAdapter implements AdNetwork {
        @Override
        public final String getName() {
            return "\ue013";
        }

        @Override
        public final Class getSdkClass() throws ClassNotFoundException {
            return Class.forName(getName());
        }
    }
}
