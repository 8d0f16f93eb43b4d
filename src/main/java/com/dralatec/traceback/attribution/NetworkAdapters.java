package com.dralatec.traceback.attribution;

/**
 * Checkers for ad SDKs known by their class name alone (these two and AdProviderA..Z):
 * getName() gives that name and getSdkClass() loads the class of that name.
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
