/*
 * Forwards each layout change of a view to the owning ViewAdOptions' trackView, so the view is
 * tracked again every time it is laid out. Any Throwable from that call goes to ErrorReporter
 * instead of escaping the layout pass.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

final class LayoutChangeListener implements View.OnLayoutChangeListener {
    /**
     * Long XORed into every decoded char; the cast to char keeps only its low 16 bits.
     */
    private static final long mask = 3756617360602238964L;

    private ViewAdEntry.ViewAdOptions owner;

    LayoutChangeListener(ViewAdEntry.ViewAdOptions owner) {
        this.owner = owner;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            owner.trackView(view);
        } catch (Throwable t) {
            ErrorReporter.report(com.dralatec.traceback.attribution.LayoutChangeListener.decodeText("").intern(), com.dralatec.traceback.attribution.LayoutChangeListener.decodeText("").intern(), t, false);
        }
    }

    // XOR-decodes a string whose first character is the seed.
    private static String decodeText(String input) {
        char[] data = input != null ? input.toCharArray() : null;
        if (data.length == 0) {
            return "";
        }
        char seed = data[0];
        char[] result = new char[data.length - 1];
        for (int i = 1; i < data.length; i++) {
            // Each char is XORed with its index times the seed and with mask; for example, the
            // char at index 2 uses 2 * seed.
            result[i - 1] = (char) (data[i] ^ (i * seed) ^ mask);
        }
        return new String(result);
    }
}
