/*
 * Callback for a KeevaStore string read. When the stored value is empty, it first stores a fixed
 * entry asynchronously. It then logs an event built from the outer ConnectorsStartedTask's id,
 * DataLogger, connectors and package info, and sends events right away when that task asked for a
 * flush.
 */
package com.dralatec.traceback.attribution;

import android.text.TextUtils;

final class UserEventLogger implements KeevaStore.StringCallback
{
	private ConnectorsStartedTask outer;
	
	UserEventLogger( ConnectorsStartedTask outer ) { this.outer = outer; }

	@Override
	public void onString( final String key )
	{
		// TextUtils.isEmpty treats null and "" alike. Both take this branch, and the same result
		// goes to EventBuilder.build as its boolean.
		if( TextUtils.isEmpty( key ) )
			outer.core.keevaStore.storePlainAsync( decodeCharXor( "" ).intern(), decodeCharXor( "" ).intern() );

		outer.core.eventTracker.logEvent( decodeCharXor( "" ).intern(),
				EventBuilder.build( outer.withId ? (outer.id !=
					null ? outer.id : decodeCharXor( "" ).intern()) : null,
				DataLogger.getInstance( outer.core.context ), outer.core.connectorManager,
				new PackageInspector( outer.core.context ), outer.core.context, TextUtils.isEmpty( key ),
				outer.core.getUserSettings() ) );
		if( outer.flush )
		{
			outer.core.eventTracker.sendEvents();
		}
	}

	private static long keyLongB = 6885455526622252703L;

	private static String decodeCharXor( String input )
	{
		int index;
	
		char[] value = input.toCharArray();
		if( value.length == 0 )
			return "";
		// The first char is the per-string key, and an input of n chars yields n-1 chars. Char i
		// is XORed with i * key and with keyLongB, and the char cast keeps only the low 16 bits of
		// that long result.
		char key = value[0];
		char[] out = new char[value.length-1];
		for( index = 1; index < value.length; index++ )
		{
			out[index-1] = (char) ( value[index] ^ index * key ^ keyLongB );
		}
		return new String( out );
	}
}
