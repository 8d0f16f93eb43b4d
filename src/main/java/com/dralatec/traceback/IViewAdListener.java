package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;

// Told what happens to an ad shown in a view of an activity.
public interface IViewAdListener extends IAdListener<View, Activity> {
}
