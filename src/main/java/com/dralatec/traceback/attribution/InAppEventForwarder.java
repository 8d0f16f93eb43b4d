package com.dralatec.traceback.attribution;

import org.json.JSONObject;

class InAppEventForwarder implements SessionListener
{
	private StartSessionTask outer;
	
	InAppEventForwarder( StartSessionTask outer ) { this.outer = outer; }

	@Override
	public void onEventReceived( final JSONObject event )
	{
		LocalEventBus.sendEvent( outer.core.context, JsonKeys.EVENT, event );
	}
}
