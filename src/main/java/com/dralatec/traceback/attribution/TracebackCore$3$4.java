package com.dralatec.traceback.attribution;

final class TracebackCore$3$4 implements KeevaStore.ActionCallback
{
	private TracebackCore$3 outer;
	
	TracebackCore$3$4( TracebackCore$3 outer ) { this.outer = outer; }

	@Override
	public void onDone()
	{
		// This called core.notifyReady(), which TracebackCore has no counterpart of: nothing to do.
	}
}
