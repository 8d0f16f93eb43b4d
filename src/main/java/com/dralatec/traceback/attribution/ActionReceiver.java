/*
 * onReceive reads core.eventTracker directly; storeFromIntent runs on every broadcast, but the
 * send is skipped while eventTracker is null.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Registered by TracebackCore.registerActionReceiver: on its action the intent's value is stored once
// (PrefsSync) and the queued events are sent now.
final class ActionReceiver extends BroadcastReceiver
{
	private final TracebackCore core;

	ActionReceiver( TracebackCore core ) { this.core = core; }

	@Override
	public void onReceive( Context context, Intent intent )
	{
		PrefsSync.storeFromIntent( context, intent );
		if( core.eventTracker != null )
			core.eventTracker.sendEvents();
	}
}
