// Stand-in for MoPub's com.mopub.common.MoPub (MoPub SDK, not rebuilt here): the SDK's version.
package com.mopub.common;

public class MoPub {
    public static final String SDK_VERSION = "5.18.0";
}
