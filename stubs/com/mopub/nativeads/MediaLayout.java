// Stand-in for MoPub's com.mopub.nativeads.MediaLayout (MoPub SDK, not rebuilt here): the video
// area inside a video native ad's view.
package com.mopub.nativeads;

import android.content.Context;
import android.widget.RelativeLayout;

public class MediaLayout extends RelativeLayout {
    public MediaLayout(Context context) {
        super(context);
    }
}
