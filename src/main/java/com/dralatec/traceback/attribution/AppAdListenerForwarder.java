/*
 * Forwards ad displayed and closed events to the app's listener held in the StartSessionTask's
 * core. The listener is read at each call, so one set or cleared later takes effect for the next
 * event.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;

final class AppAdListenerForwarder implements AdListener
{
	private StartSessionTask outer;
	
	AppAdListenerForwarder( StartSessionTask outer ) { this.outer = outer; }

	@Override
	public void adDisplayed( final String eventId, final Advertising.AdType type )
	{
		// With no listener set, the event is dropped.
		if( outer.core.adListener != null )
			outer.core.adListener.adDisplayed( eventId, type );
	}
	
	@Override
	public void adClosed( final String eventId, final Advertising.AdType type )
	{
		if( outer.core.adListener != null )
			outer.core.adListener.adClosed( eventId, type );
	}
}
