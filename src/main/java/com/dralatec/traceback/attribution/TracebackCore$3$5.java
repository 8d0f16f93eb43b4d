package com.dralatec.traceback.attribution;

import org.json.JSONObject;

class TracebackCore$3$5 implements SessionListener
{
	private TracebackCore$3 outer;
	
	TracebackCore$3$5( TracebackCore$3 outer ) { this.outer = outer; }

	@Override
	public void onEventReceived( final JSONObject event )
	{
		LocalEventBus.sendEvent( outer.core.context, JsonKeys.EVENT, event );
	}
}
