package com.dralatec.traceback.attribution;

final class RemoteConfigLoadedTask implements PendingTask
{
	private StartSessionTask outer;
	
	RemoteConfigLoadedTask( StartSessionTask outer ) { this.outer = outer; }

	@Override public void onReady( TrackingSession session )
	{
		FieldCheckerRegistry.setFieldChecker( session.getAppInfo() );

		outer.core.connectorManager.updateConfig( session.getSettings() );
		outer.core.eventTracker.logEvent( session.getReport( outer.core.isTestMode() ), false );
	}
}
