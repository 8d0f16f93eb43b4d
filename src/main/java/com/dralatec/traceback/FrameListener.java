/*
 * Added and removed through setupFrameListener and removeFrameListener on IAgent or
 * IConnectorAdListener.
 */
package com.dralatec.traceback;

// Told on every frame drawn while it is set up.
public interface FrameListener {
    void onFrameChanged();
}
