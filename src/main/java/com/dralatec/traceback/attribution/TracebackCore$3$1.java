package com.dralatec.traceback.attribution;

final class TracebackCore$3$1 implements PendingTask
{
	private TracebackCore$3 outer;
	
	TracebackCore$3$1( TracebackCore$3 outer ) { this.outer = outer; }

	@Override public void onReady( TrackingSession session )
	{
		FieldCheckerRegistry.setFieldChecker( session.getAppInfo() );

		outer.core.connectorManager.updateConfig( session.getSettings() );
		outer.core.eventTracker.logEvent( session.getReport( outer.core.isTestMode() ), false );
	}
}
