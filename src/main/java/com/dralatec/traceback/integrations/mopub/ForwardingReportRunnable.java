/*
 * Finds the ad report that belongs to a given VAST video config and passes it to a callback
 * through MopubAdTracker.deliverReport. It walks the keys of the receiver map the tracker returns.
 * For each EventForwardingBroadcastReceiver, it asks MopubAdTracker.findAdReport for a report
 * matching the config. The first non-null report is delivered and the run ends. If no report is
 * found, the map is null, or the search throws, deliverReport is called with null instead. The
 * error is first sent to the agent with the connector's display name.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;

import com.mopub.common.AdReport;
import com.mopub.mobileads.EventForwardingBroadcastReceiver;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.SafeRunnable;

import java.util.AbstractMap;

final class ForwardingReportRunnable extends SafeRunnable {

    private MopubAdTracker outer;
    private VastVideoConfig config;
    private MopubAdTracker.ReportCallback listener;

    ForwardingReportRunnable(MopubAdTracker adTracker, VastVideoConfig vastVideoConfig,
                             MopubAdTracker.ReportCallback callback) {
        this.outer = adTracker;
        this.config = vastVideoConfig;
        this.listener = callback;
    }

    @Override
    public final void safeRun() {

        try {
            // A null map skips the search and falls through to the null delivery.
            AbstractMap<BroadcastReceiver, ?> receiverMap = outer.findReceiverMap();
            if (receiverMap != null) {
                for (BroadcastReceiver receiver : receiverMap.keySet()) {
                    if (receiver instanceof EventForwardingBroadcastReceiver) {

                        AdReport adReport =
                                MopubAdTracker.findAdReport(outer, (EventForwardingBroadcastReceiver) receiver, this.config);
                        if (adReport != null) {
                            MopubAdTracker.deliverReport(outer, adReport, this.listener);
                            // Returning here skips the null delivery at the end, so a successful
                            // run makes only one deliverReport call.
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            outer.getAgent().sendErrorForIntegration($(true, new int[]{}, "").intern(),
                    $(true, new int[]{}, "").intern(), outer.getConnector().getConnectorDisplayName(), ex);
        }

        MopubAdTracker.deliverReport(outer, null, this.listener);
    }

    private static char[] table = {};

    /**
     * Rebuilds a string from a slice of the table. params holds offset, length, shift and
     * rotation, and fewer than four params returns an empty string. When bits is not null, each
     * char is first doubled, has the previous output subtracted, and gains 1 where its bit byte is
     * 1. The chars are then rotated left, optionally reversed, and finally have shift subtracted.
     */
    private static String $(boolean reverse, int[] params, String bits) {
        try {
            if (params.length < 4) {
                return "";
            }
            byte[] bitBytes = bits != null ? bits.getBytes("ISO-8859-1") : null;
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];

            char[] cs = new char[length];
            System.arraycopy(table, offset, cs, 0, length);

            if (bitBytes != null) {
                char[] newChars = new char[length];
                char previous = 0;
                for (int i = 0; i < length; i++) {
                    if (bitBytes[i] == 1) {
                        // With cs[i] = 3, previous = 2 and bit 1, this gives (6 + 1) - 2 = 5,
                        // which becomes previous for the next char.
                        newChars[i] = (char) (((cs[i] << 1) + 1) - previous);
                    } else {
                        newChars[i] = (char) ((cs[i] << 1) - previous);
                    }
                    previous = newChars[i];
                }
                cs = newChars;
            }

            if (rotation > 0) {
                char[] newChars = new char[length];
                System.arraycopy(cs, 0, newChars, 0, length);
                // With length 5 and rotation 2, "abcde" becomes "cdeab": the first two chars move
                // to the end.
                System.arraycopy(newChars, 0, cs, length - rotation, rotation);
                System.arraycopy(newChars, rotation, cs, 0, length - rotation);
            }

            if (reverse) {
                char[] newChars = new char[length];
                for (int i = 0; i < length; i++) {
                    newChars[i] = cs[length - i - 1];
                }
                cs = newChars;
            }

            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    cs[i] = (char) (cs[i] - params[2]);
                }
            }

            return new String(cs);
        } catch (Throwable thrown) {
            // Lets any failure, including the checked exception getBytes can declare, leave
            // unwrapped.
            throw sneakyRethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
