/*
 * Drops the connector states and feeds the session settings to the connector manager, in that
 * order. It then asks the store, asynchronously, for a plain value under a key decoded here, and
 * hands the result to a UserEventLogger built with this task.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class ConnectorsStartedTask extends SafeRunnable
{
	 final TracebackCore core;
	 final String id;
	 final boolean withId;
	 final boolean flush;
	
	 ConnectorsStartedTask( TracebackCore core, boolean withId, String id, boolean flush )
	{
		this.core = core;
		this.withId = withId;
		this.id = id;
		this.flush = flush;
	}
	
	@Override
	public void safeRun()
	{
		core.connectorManager.disposeStates();
		core.connectorManager.updateConfig( core.session.getSettings() );
		
		// The read is asynchronous, so safeRun returns before the value arrives.
		core.keevaStore.getPlainAsync( decodeXor( "", "\0\0\0\0", '\ucc1f', 0, "" ).intern(), new UserEventLogger( this ) );
		
	}

	private static char keyChar = '\ue0cc';

	private static long keyLong = 0L;

	private static int keyInt = 0;

	/**
	 * Produces a string as long as value. The key is copied and padded to at least four chars, its
	 * first char is XORed with keyFix, and the third nonce char is raised by nonceDelta. For each
	 * index, CharMixer.mix first updates the key; the char is then XORed with key char (index + 3)
	 * % 4 and with the three static keys.
	 */
	private static String decodeXor( String keyRaw, String nonceRaw, char keyFix, int nonceDelta, String value )
	{
		char[] v;
		char[] nonce;
		int index = 0;
		switch( ( ( value != null ) ? 0 : 1 ) )
		{
			case 0:
				v = value.toCharArray();
				break;

			default:
				v = null;
				break;
		}
		char[] valueData = v;
		switch( ( ( nonceRaw != null ) ? 0 : 1 ) )
		{
			case 0:
				nonce = nonceRaw.toCharArray();
				break;

			default:
				nonce = null;
				break;
		}
		char[] nonceData = nonce;
		char[] key = null;
		switch( ( ( keyRaw != null ) ? 0 : 1 ) )
		{
			case 1:
				key = null;
				break;

			default:
				key = keyRaw.toCharArray();
				break;
		}
		// keyRaw, nonceRaw and value must not be null, and nonceRaw needs at least three chars.
		// copyOf, clone, nonceKey[2] and valueData.length are all used without a guard.
		char[] keyData = java.util.Arrays.copyOf( key, Math.max( key.length, 4 ) );
		char[] nonceKey = nonceData.clone();
		keyData[0] ^=  keyFix;
		nonceKey[2] += (char) nonceDelta;
		char[] out = new char[ valueData.length ];
		while( ( index < valueData.length ? 0 : 1 ) == 0 )
		{
			CharMixer.mix( keyData, nonceKey, index );
			out[index] = (char) ( valueData[index] ^ keyData[(index+3) % 4] ^ keyLong ^ keyInt ^ keyChar );
			index++;
		}
		return new String( out );
	}
}
