// Stand-in for MoPub's com.mopub.mraid.MraidBridge (MoPub SDK, not rebuilt here): the bridge
// between an MRAID web view and the ad. The Traceback SDK reads its AdReport field, reaches it from
// the MraidWebView's listener and from its WebViewClient by reflection, and asks the package-private
// isClicked() through com.mopub.mraid.TBMraidBridge.
package com.mopub.mraid;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mopub.common.AdReport;

public class MraidBridge {
    private final AdReport mAdReport;
    private final WebViewClient mMraidWebViewClient = new MraidWebViewClient(this);
    private boolean mIsClicked;

    public MraidBridge(AdReport adReport) {
        mAdReport = adReport;
    }

    public void attachView(MraidWebView mraidWebView) {
        mraidWebView.setVisibilityChangedListener(new BridgeVisibilityListener(this));
        mraidWebView.setWebViewClient(mMraidWebViewClient);
    }

    // What MoPub's touch handling does when the user taps the ad.
    public void onUserClick() {
        mIsClicked = true;
    }

    boolean isClicked() {
        return mIsClicked;
    }

    public static class MraidWebView extends WebView {
        private OnVisibilityChangedListener mOnVisibilityChangedListener;

        public MraidWebView(Context context) {
            super(context);
        }

        void setVisibilityChangedListener(OnVisibilityChangedListener listener) {
            mOnVisibilityChangedListener = listener;
        }
    }

    interface OnVisibilityChangedListener {
        void onVisibilityChanged(boolean isVisible);
    }

    private static final class BridgeVisibilityListener implements OnVisibilityChangedListener {
        private final MraidBridge mBridge;

        BridgeVisibilityListener(MraidBridge bridge) {
            mBridge = bridge;
        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {
        }
    }

    private static final class MraidWebViewClient extends WebViewClient {
        private final MraidBridge mBridge;

        MraidWebViewClient(MraidBridge bridge) {
            mBridge = bridge;
        }
    }
}
