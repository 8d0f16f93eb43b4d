/*
 * A RelativeLayout that samples touch events in its intercept step, stamps each with its screen
 * position and two clock readings, and hands the sample to its tracker. The tracker first stores
 * it as the last touch, then walks its listeners. The view never claims an event for itself: it
 * returns RelativeLayout's own intercept decision, so its children keep receiving touches as
 * before.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

final class OverlayView extends RelativeLayout {

	private TouchTracker owner;

	OverlayView(TouchTracker tracker, Context context) {
        super(context);
		owner = tracker;
    }

    @Override
    /*
     * Records every touch that passes through this overlay and hands it to the tracker.
     */
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Raw coordinates are relative to the screen, not to this view, and are rounded to
            // whole pixels. For example, a rawX of 120.5 becomes 121, because Math.round rounds
            // halves up.
            ValueRecord action = new ValueRecord(Math.round(event.getRawX()), Math.round(event.getRawY()),
                    TimeSource.currentTimeMillis(), TimeSource.getElapsedRealtime());

			// The touch is stored before the listeners are walked, so a getLastTouch call made
			// during notification already sees this touch.
			TouchTracker.recordTouch(owner, action);
            TouchTracker.notifyTouchAll(owner, action);
        } catch (Throwable t) {
            ErrorReporter.report(decodeString(-42,1308128792,(short)-125,(byte)0,-1186375680).intern(),decodeString(-45,1308128778,(short)25,(byte)0,-1186375648).intern(),t,false);
        }
        return super.onInterceptTouchEvent(event);
    }

	// Decodes an obfuscated string as running char deltas read backwards from the key tables
	private static String decodeString(int key1, int key2, short key3, byte key4, int key5 )
	{
		StringBuilder sb = new StringBuilder();
		int len = key1 + keyIntB;

		boolean useKey = len == -1;
		if( useKey )
		{
			if( byteKeys != null )
				len = (byte)( byteKeys[ keyIntC+key5 ] + keyIntB );
			else
				len = (short)( shortKeys[ keyIntC+key5 ] + keyIntB );
		}

		if( 0 < len )
		{
			int offset = keyIntC + ( key5 + len - 2 );

			if( useKey )
				offset += 1;

			char c = (char)( keyIntA + key2 );
			sb.append( c );

			int i=1;
			while( i<len )
			{
				if( byteKeys != null )
					c = (char)( ( (byte)( byteKeys[ offset ]+key3 ) ^ key4 ) + c );
				else
					c = (char)( ( (short)( shortKeys[ offset ]+key3 ) ^ key4 ) + c );

				sb.append( c );
				i++;
				offset--;
			}
		}

		return sb.toString();
	}

	private static int keyIntA = -1308128709;
	private static int keyIntB = 75;
	private static int keyIntC = 1186375680;

	private static byte[] byteKeys = new byte[61];
	static {
		for (int i = 0; i < byteKeys.length; i++) {
			byteKeys[i] = (byte) i;
		}
	}
	private static short[] shortKeys;
}
