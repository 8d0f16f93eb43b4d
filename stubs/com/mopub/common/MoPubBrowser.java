// Stand-in for MoPub's com.mopub.common.MoPubBrowser (MoPub SDK, not rebuilt here): the in-app
// browser activity; the Traceback SDK only uses its class.
package com.mopub.common;

import android.app.Activity;

public class MoPubBrowser extends Activity {
}
