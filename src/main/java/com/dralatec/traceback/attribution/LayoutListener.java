/*
 * Re-runs the tracker's overlay attachment for one view group each time a view it listens to
 * changes layout. The tracker and the group are fixed at construction. Any throwable from the
 * attach goes to the error reporter, with its last flag false, rather than escaping the layout
 * pass.
 */
package com.dralatec.traceback.attribution;

import android.view.View;
import android.view.ViewGroup;

final class LayoutListener implements android.view.View.OnLayoutChangeListener
{

	private TouchTracker owner;

	private ViewGroup group;

	LayoutListener(TouchTracker tracker, ViewGroup group) {
		owner = tracker;
		this.group = group;
	}

	@Override
	public void onLayoutChange(final View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8 )
	{
		try
		{
			// attachOverlay returns at once if the group is null, already contains a view with the
			// overlay id, or holds only text views. Repeated layout passes therefore add no second
			// overlay.
			TouchTracker.attachOverlay(owner, group, this);
		}
		catch (Throwable t)
		{
			ErrorReporter.report(decodeString(new int[]{ },33).intern(),decodeString(new int[]{ },23).intern(),t,false);
		}
	}


	// Decodes an obfuscated string packed two chars per int
	private static String decodeString( int[] buffer,int length )
	{
		char[] chars = new char[ 4 ];
		char[] chars1 = new char[ Math.max( buffer.length << 1, length ) ];
		int[] keyCopy = keyTable.clone();
		int i=0;
		while( i<buffer.length )
		{
			chars[ 0 ]=(char)( buffer[ i ]>>16 );
			chars[ 1 ]=(char)( buffer[ i ] );
			chars[ 2 ]=(char)( buffer[ i+1 ]>>16 );
			chars[ 3 ]=(char)( buffer[ i+1 ] );

			XteaCipher.cipherBlock( chars,keyCopy,false );

			chars1[ i<<1 ] = chars[ 0 ];
			chars1[  (i<<1)+1 ] = chars[ 1 ];
			chars1[  (i<<1)+2 ] = chars[ 2 ];
			chars1[  (i<<1)+3 ] = chars[ 3 ];

			i+=2;
		}

		return new String( chars1,0,length );
	}

	private static int[] keyTable = new int[] { };
}
