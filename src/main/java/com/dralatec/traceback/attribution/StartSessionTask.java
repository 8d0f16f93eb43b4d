/*
 * Performs SDK startup in one pass. It copies the caller's options into the core's user settings,
 * then builds the shared core objects in dependency order: ReportSender, KeevaStore,
 * TrackingSession, ValueLoader, EventTracker, attribution manager and ConnectorManager. It wires
 * their callbacks back to this task, registers the user id and ends with finishStartup. Log texts
 * and the class name looked up are held as int arrays and turned into strings by decode.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

final class StartSessionTask extends SafeRunnable
{
	private static int antiTamperA = 0;
	private static int antiTamperB = 1;
	private static int[] cipherKey = {};

	/**
	 * Package-visible so the callback objects built with this task, such as SessionReadyTask, can
	 * reach the core and the fields set on it.
	 */
	final TracebackCore core;
	private Application application;
	private boolean testMode;
	private Activity activity;
	private String appKey;
	private boolean collectAdvertisingId;
	private boolean validateVersions;
	private boolean sendAttributionData;
	private String userId;
	
	StartSessionTask( TracebackCore core, Application application, boolean testMode, 
				Activity activity, String appKey, boolean collectAdvertisingId, 
				boolean validateVersions, boolean sendAttributionData, String userId )
	{
		this.core = core;
		this.application = application;
		this.testMode = testMode;
		this.activity = activity;
		this.appKey = appKey;
		this.collectAdvertisingId = collectAdvertisingId;
		this.validateVersions = validateVersions;
		this.sendAttributionData = sendAttributionData;
		this.userId = userId;
	}
	
	@Override
	public void safeRun()
	{
		try
		{
			LogUtils.LogDebug( decode( new int[]{}, 16 ).intern(), decode( new int[]{}, 25 ).intern() );

			LocalBroadcaster.getInstance( application.getApplicationContext() ).init();

			// Test mode is set on the core before the session and the report are built, because
			// both read core.isTestMode().
			core.setTestMode( testMode );
			if( testMode )
				LogUtils.ExtLogError( decode( new int[]{}, 16 ).intern(), decode( new int[]{}, 94 ).intern() );
            
            try
            {
                // A lookup only. Any Throwable is swallowed, so startup continues whether or not
                // the class can be loaded.
                Class.forName( decode( new int[]{}, 20 ).intern() );
            }
            catch( Throwable ignored ) {}

			// The activity may be null here; later lines test activity != null.
			DeviceInfo.cacheScreenMetrics( activity );
			
			
			// Options go into user settings before TrackingSession and EventTracker are created,
			// because both are handed the settings object.
			core.getUserSettings().setAppKey( appKey );

			core.getUserSettings().setCollectAdvertisingId( collectAdvertisingId );
			core.getUserSettings().setValidateVersions( validateVersions );
			core.getUserSettings().setSendAttributionData( sendAttributionData );
			
			
			Context context = application.getApplicationContext();
			// The core keeps the application context rather than the activity.
			core.context = context;
			
			
			core.reportSender = new ReportSender( context );
			
			core.keevaStore = new KeevaStore( context, core.endpoints.getKeevaKey(), new String( new char[]{} ) );
			
			// The session is stored on the core and also kept in a final local for the calls that
			// follow.
			final TrackingSession session = 
				core.session = new TrackingSession( context,
						core.reportSender, core.endpoints, 
						core.getUserSettings(), core.isTestMode() );

			
			core.valueLoader =
					new ValueLoader( context, session, core.reportSender, core.endpoints.getAppKey() );
			
			// Remote config loading starts before the ready callback is queued.
			// RemoteConfigLoadedTask receives this task, which gives it access to the core.
			session.loadRemoteConfig( core.valueLoader, new RemoteConfigLoadedTask( this ) );
			
			
			// SessionReadyTask uses core.eventTracker, core.connectorManager and core.valueLoader.
			// The first two are assigned further down this method, so they must be set before the
			// ready callback runs.
			session.runWhenReady( new SessionReadyTask( this ), true );

			// Also set in SessionReadyTask. Setting it here means field checks use the session's
			// app info from now on, not only once the session is ready.
			FieldCheckerRegistry.setFieldChecker( core.session.getAppInfo() );
				
			
			// Stored data is migrated before the EventTracker is built.
			TracebackCore.migrateStoredValue( core, context );
			TracebackCore.migrateStoredEntries( core, context );
			
			// The last argument tells the tracker whether startup was given an activity.
			core.eventTracker = new EventTracker( context, 
					core.getUserSettings(), core.endpoints, activity != null );
			// The session report is logged now with false, and again with true once the session is
			// ready (SessionReadyTask).
			core.eventTracker.logEvent( core.session.getReport( core.isTestMode() ), false );
			// InAppEventForwarder is added only when the core reports tags as locked.
			if( core.isTagsLocked() )
			{
				core.eventTracker.addListener( new InAppEventForwarder( this ) );
			}
			
			
			core.eventTracker.setListener( new EventsPostedCallback( this ) );
			
			
			core.attributionManager = new InstallTracker().create( context, core.eventTracker );
			core.attributionManager.start( context );
				
			// ConnectorManager needs the session, ValueLoader and EventTracker built above. It
			// takes validateVersions directly rather than reading it from user settings.
			core.connectorManager =
					new ConnectorManager( context, session, core.valueLoader, core.eventTracker, validateVersions );
			core.connectorManager.addAdListener( new AppAdListenerForwarder( this ) );
			
			// Debug line with the endpoints' version appended.
			LogUtils.LogDebug( decode( new int[]{}, 16 ).intern(), decode( new int[]{}, 34 ).intern() + core.endpoints.getVersion() );
			// Registration gets the activity when one was given and the application context
			// otherwise. The last argument records which of the two it was.
			core.registerUserId( ( activity != null ) ? activity : context, userId, true, false, activity != null );
			// Session events are flushed only after the user id has been registered.
			core.session.flushEvents();
			// DataLogger is attached only when sending attribution data is enabled.
			if( sendAttributionData )
				DataLogger.getInstance( context ).attach( context );
			
			
			// The action receiver is registered and finishStartup is called last, after every core
			// field above has been set.
			TracebackCore.registerActionReceiver( core, context );
			core.finishStartup();
		}
		catch ( Exception e )
		{
			// Any exception from the steps above lands here. The steps after the failing one are
			// skipped, and core fields already assigned keep their values.
			ErrorReporter.report( decode( new int[]{}, 16 ).intern(), decode( new int[]{}, 35 ).intern(), e, true );
		}
	}

//--

	// Each int holds two chars; blocks of four chars are deciphered and the first "length" chars are returned.
	private static String decode( int[] data, int length )
	{
		antiTamperA = ( antiTamperB + 59 ) % 128;
		char[] block = new char[4];
		// The buffer holds at least length chars. For example, 4 ints give 8 chars and length 5
		// returns the first 5, while length 10 allocates 10 chars.
		char[] out = new char[Math.max( data.length << 1, length )];
		// The key is cloned on every call, so nothing cipherBlock does to its array reaches
		// cipherKey.
		int[] key = cipherKey.clone();
		int index = 0;
		// Loops while index < data.length, consuming two ints per pass. data must therefore have
		// an even length, because data[index+1] is read.
		while( ( index < data.length ? 0 : 1 ) == 0 )
		{
			// The high 16 bits of an int give the first char. The cast keeps only the low 16 bits
			// for the second char.
			block[0] = (char) ( data[index] >> 16 );
			block[1] = (char) data[index];
			block[2] = (char) ( data[index+1] >> 16 );
			block[3] = (char) data[index+1];
			XteaCipher.cipherBlock( block, key, false );
			// Two ints yield four chars, so the output position is index * 2.
			out[index << 1] = block[0];
			out[(index << 1)+1] = block[1];
			out[(index << 1)+2] = block[2];
			out[(index << 1)+3] = block[3];
			index += 2;
			antiTamperA = ( antiTamperB + 57 ) % 128;
		}
		return new String( out, 0, length );
	}
}
