// Stand-in for MoPub's com.mopub.mobileads.MraidVideoPlayerActivity (MoPub SDK, not rebuilt here):
// the activity that plays a VAST video in a VideoView; its intent carries the VastVideoConfig.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

public class MraidVideoPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The VideoView stays empty here, while MoPub's activity plays the video named in its
        // intent.
        setContentView(new VideoView(this));
    }
}
