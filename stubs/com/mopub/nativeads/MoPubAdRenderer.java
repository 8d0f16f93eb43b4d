// Stand-in for MoPub's com.mopub.nativeads.MoPubAdRenderer (MoPub SDK, not rebuilt here): fills an
// app's ad view with a native ad.
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
