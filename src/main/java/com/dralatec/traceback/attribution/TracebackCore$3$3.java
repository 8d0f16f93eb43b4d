package com.dralatec.traceback.attribution;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;

final class TracebackCore$3$3 implements AdListener
{
	private TracebackCore$3 outer;
	
	TracebackCore$3$3( TracebackCore$3 outer ) { this.outer = outer; }

	@Override
	public void adDisplayed( final String eventId, final Advertising.AdType type )
	{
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
