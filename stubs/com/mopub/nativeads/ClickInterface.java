// Stand-in for MoPub's com.mopub.nativeads.ClickInterface (MoPub SDK, not rebuilt here).
package com.mopub.nativeads;

import android.view.View;

public interface ClickInterface {
    void handleClick(View view);
}
