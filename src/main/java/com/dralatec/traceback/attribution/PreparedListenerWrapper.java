package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

/**
 * Prepared listener that first calls the SDK's listener, reporting any exception it throws,
 * and then the original listener if one was set.
 */
public final class PreparedListenerWrapper implements MediaPlayer.OnPreparedListener {

    private final MediaPlayer.OnPreparedListener primaryListener;
    private final MediaPlayer.OnPreparedListener secondaryListener;

    public PreparedListenerWrapper(MediaPlayer.OnPreparedListener primary, MediaPlayer.OnPreparedListener secondary) {
        this.primaryListener = primary;
        this.secondaryListener = secondary;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            secondaryListener.onPrepared(mp);
        } catch (Exception e) {
            ErrorReporter.report("PreparedListenerWrapper", "SDK prepared listener failed", e, false);
        }
        if (primaryListener != null) {
            primaryListener.onPrepared(mp);
        }
    }
}
