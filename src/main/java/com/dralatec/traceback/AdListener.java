/*
 * Given to DralatecTraceback.setAdListener; each callback receives the placement string and the
 * ad's AdType.
 */
package com.dralatec.traceback;

// Told by the SDK when an ad it tracks is displayed or closed.
public interface AdListener {
    void adDisplayed(String placement, Advertising.AdType adType);

    void adClosed(String placement, Advertising.AdType adType);
}
