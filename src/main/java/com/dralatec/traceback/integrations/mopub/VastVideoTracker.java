/*
 * Tracks VAST video interstitials that MoPub plays in MraidVideoPlayerActivity. Setup registers
 * this tracker as the ad handler for that activity class. When the activity is shown, showAd
 * registers a click receiver and, on the main thread, hooks a completion listener onto the first
 * VideoView in the window. On the connector thread it then starts a report run whose
 * VastReportCallback fills in the ad's data before the show flow continues. destroy() removes the
 * activity handlers, and the ad counts as active until its activity is finishing.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.attribution.ListenerInjector;

// Tracks MoPub's VAST videos shown in MraidVideoPlayerActivity: the activity's display and close,
// and the video's completion.
final class VastVideoTracker extends MopubAdTracker {

    VastVideoTracker(DralatecConnector connector) {
        super(connector);
    }

    @Override
    public void setupListeners() {
        // The handler key combines the activity's class name with this tracker's class name.
        setupActivityAdHandler(buildActivityKey(MraidVideoPlayerActivity.class.getName(), getClass().getName()), this);
    }

    @Override
    public void register() {
    }

    @Override
    public void destroy() {
        clearActivityAdHandlers();
    }

    @Override
    Advertising.AdType getAdType() {
        return Advertising.AdType.INTERSTITIAL;
    }

    // Finds the interstitial that shows the activity's VAST video; its report completes the ad's
    // data before the display is sent.
    @Override
    void showAd(final Activity activity, Runnable showFlow) {
        registerClickReceiver(activity);
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // The view tree is searched on the main thread; if no VideoView is found, no
                // completion is tracked for this ad.
                VideoView videoView = findVideoView(activity.getWindow().getDecorView());
                if (videoView != null) {
                    new ListenerInjector().hookCompletionListener(VideoView.class, videoView, new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // The completion is passed on to the connector thread, where the
                            // report run below also executes.
                            runOnConnectorThread(new SafeRunnable() {
                                @Override
                                public void safeRun() {
                                    trackVideoCompleted();
                                }
                            });
                        }
                    });
                }
            }
        });
        // When the config is null, VastReportCallback takes its values from the intent extras
        // instead.
        VastVideoConfig config = getVastConfig(activity);
        runOnConnectorThread(new ForwardingReportRunnable(this, config,
                new VastReportCallback(this, (MraidVideoPlayerActivity) activity, config, showFlow)));
    }

    /**
     * Searches depth-first in child order and returns the first VideoView it meets, or null if the
     * tree has none.
     */
    private static VideoView findVideoView(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = findVideoView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    boolean isAdActive(Activity activity) {
        // The ad stays active until the activity starts finishing, which happens when the user
        // closes the video.
        return !activity.isFinishing();
    }
}
