/*
 * A store action callback whose onDone does nothing, built with the StartSessionTask it belongs
 * to.
 */
package com.dralatec.traceback.attribution;

final class EventsPostedCallback implements KeevaStore.ActionCallback
{
	private StartSessionTask outer;
	
	EventsPostedCallback( StartSessionTask outer ) { this.outer = outer; }

	@Override
	public void onDone()
	{
		// nothing to do once the server took the posted events
	}
}
