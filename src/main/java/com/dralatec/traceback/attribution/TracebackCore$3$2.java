package com.dralatec.traceback.attribution;

final class TracebackCore$3$2 implements PendingTask
{
	private TracebackCore$3 outer;
	
	TracebackCore$3$2( TracebackCore$3 outer ) { this.outer = outer; }

	@Override public void onResult( TrackingSession session )
	{
		FieldCheckerRegistry.setFieldChecker( session.getAppInfo() );

		outer.core.getConnectorManager().updateConfig( session.getSettings() );
		outer.core.getEventTracker().logEvent( session.getReport( outer.core.getDebugFlag() ), true );
		outer.core.getEventTracker().start();
		outer.core.getValueLoader().flushPending();
	}
}
