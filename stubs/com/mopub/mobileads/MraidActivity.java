// Stand-in for MoPub's com.mopub.mobileads.MraidActivity (MoPub SDK, not rebuilt here): the activity
// of a full-screen HTML/MRAID interstitial; the Traceback SDK reads its MraidController field by
// reflection. The loaded ad's controller is handed over in sPendingController before the start.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Bundle;

import com.mopub.mraid.MraidController;

public class MraidActivity extends Activity {
    public static MraidController sPendingController;

    private MraidController mMraidController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMraidController = sPendingController;
    }
}
