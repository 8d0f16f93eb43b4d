/*
 * Wraps the two enums the SDK uses for ad kinds and advertiser id kinds, each constant carrying a
 * fixed int code.
 */
package com.dralatec.traceback;

public class Advertising {

    public enum AdType {
        BANNER(0), INTERSTITIAL(1), REWARDED_VIDEO(2), NATIVE(3), NATIVE_HTML(4), EXTERNAL(5);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants: fromInt(2) gives REWARDED_VIDEO, while an unknown code
         * such as 7 gives null, which callers must check for.
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AdvertiserIdType {
        PACKAGE_NAME(0), DOMAIN(1), AMAZON_ID(2);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
