// Stand-in for MoPub's com.mopub.mobileads.MoPubView (MoPub SDK, not rebuilt here): the banner
// container; the Traceback SDK only uses its class name.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public MoPubView(Context context) {
        super(context);
    }
}
