package com.dralatec.traceback.attribution;

import android.text.TextUtils;

final class TracebackCore$4$5 implements KeevaStore.StringCallback
{
	private TracebackCore$4 outer;
	
	TracebackCore$4$5( TracebackCore$4 outer ) { this.outer = outer; }

	@Override
	public void onString( final String key )
	{
		if( TextUtils.isEmpty( key ) )
			outer.core.getKeevaStore().storePlainAsync( decodeCharXor( "" ).intern(), decodeCharXor( "" ).intern() );

		outer.core.getEventTracker().logEvent( decodeCharXor( "" ).intern(),
				EventBuilder.build( outer.withId ? (outer.id !=
					null ? outer.id : decodeCharXor( "" ).intern()) : null,
				outer.core.getLifecycleMonitor(), outer.core.getConnectorManager(),
				new PackageInspector( outer.core.getAppContext() ), outer.core.getAppContext(), TextUtils.isEmpty( key ),
				outer.core.getBaseSettings() ) );
		if( outer.flush )
		{
			outer.core.getEventTracker().sendQueued();
		}
	}

	private static long keyLongB = 6885455526622252703L;

	private static String decodeCharXor( String input )
	{
		int index;
	
		char[] value = input.toCharArray();
		char key = value[0];
		char[] out = new char[value.length-1];
		for( index = 1; index < value.length; index++ )
		{
			out[index-1] = (char) ( value[index] ^ index * key ^ keyLongB );
		}
		return new String( out );
	}
}
