/*
 * Runs DeviceInfo.getDeviceId on the executor thread, off the main thread. It then posts a second
 * runnable that passes the id to the callback on the main thread.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.UidReadyCallback;

// Looks up the advertising id (falling back to the device id) off the main thread and
// hands it to the callback on the main thread.
final class DeviceIdLookupTask extends SafeRunnable
{
	private final Context context;
	private final UidReadyCallback callback;

	/**
	 * The core argument is not kept.
	 */
	DeviceIdLookupTask( TracebackCore core, Context context, UidReadyCallback callback )
	{
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void safeRun()
	{
		// The id is final so that the inner runnable can capture it.
		final String id = DeviceInfo.getDeviceId( context );
		BackgroundExecutor.runOnMainThread( new SafeRunnable()
		{
			@Override
			public void safeRun()
			{
				callback.onUidReady( id );
			}
		} );
	}
}
