package com.dralatec.traceback.attribution;

final class TracebackCore$3$4 implements KeevaStore.ActionCallback
{
	private TracebackCore$3 outer;
	
	TracebackCore$3$4( TracebackCore$3 outer ) { this.outer = outer; }

	@Override
	public void onDone()
	{
		// nothing to do once the server took the posted events
	}
}
