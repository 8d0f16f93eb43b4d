// Stand-in for MoPub's com.mopub.nativeads.NativeClickHandler (MoPub SDK, not rebuilt here): sets a
// native ad view's click listener, which holds the ad as its ClickInterface.
package com.mopub.nativeads;

import android.view.View;

public class NativeClickHandler {

    public void setOnClickListener(View view, final ClickInterface clickInterface) {
        // Only this view gets the listener; MoPub's also sets it on a ViewGroup's children.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickInterface.handleClick(v);
            }
        });
    }
}
