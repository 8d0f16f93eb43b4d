// Stand-in for MoPub's com.mopub.mraid.MraidBridge (MoPub SDK, not rebuilt here): the bridge
// between an MRAID web view and the ad. The Traceback SDK tells its MraidWebView apart from other
// web views, and asks the package-private isClicked() through com.mopub.mraid.TBMraidBridge.
package com.mopub.mraid;

import android.content.Context;
import android.webkit.WebView;

public class MraidBridge {
    private boolean mIsClicked;

    boolean isClicked() {
        return mIsClicked;
    }

    public static class MraidWebView extends WebView {

        public MraidWebView(Context context) {
            super(context);
        }
    }
}
