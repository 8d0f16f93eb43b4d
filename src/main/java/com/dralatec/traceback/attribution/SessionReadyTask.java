/*
 * Runs once the TrackingSession is ready. In order, it refreshes the field checker from the
 * session's app info, pushes the session settings to the connectors and logs the session report.
 * It then starts the event tracker and flushes the values the ValueLoader held back.
 */
package com.dralatec.traceback.attribution;

final class SessionReadyTask implements PendingTask
{
	private StartSessionTask outer;
	
	SessionReadyTask( StartSessionTask outer ) { this.outer = outer; }

	@Override public void onReady( TrackingSession session )
	{
		FieldCheckerRegistry.setFieldChecker( session.getAppInfo() );

		outer.core.connectorManager.updateConfig( session.getSettings() );
		outer.core.eventTracker.logEvent( session.getReport( outer.core.isTestMode() ), true );
		outer.core.eventTracker.start();
		outer.core.valueLoader.flushPending();
	}
}
