package com.dralatec.traceback.attribution;

/**
 * Checkers for ad SDKs whose checkers are absent from the first commit (these two and
 * AdProviderA..Z). The SDKs' class names are hidden, so getName() is an opaque placeholder
 * and getSdkClass() looks that name up, which finds no class: these SDKs are never detected.
 */
final class NetworkAdapters {
    private NetworkAdapters() {
    }

    abstract static class HiddenNameNetwork implements AdNetwork {
        private final String name;

        HiddenNameNetwork(String name) {
            this.name = name;
        }

        @Override
        public final String getName() {
            return name;
        }

        @Override
        public final Class getSdkClass() throws ClassNotFoundException {
            return Class.forName(name);
        }
    }

    static final class FirstAdapter extends HiddenNameNetwork {
        FirstAdapter() {
            super("\ue012");
        }
    }

    static final class SecondAdapter extends HiddenNameNetwork {
        SecondAdapter() {
            super("\ue013");
        }
    }
}
