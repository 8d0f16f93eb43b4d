package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

final class TracebackCore$3 extends SafeRunnable
{
	private static int antiTamperA = 0;
	private static int antiTamperB = 1;
	private static int[] cipherKey = {};

	final TracebackCore core;
	private Application application;
	private boolean debug;
	private Activity activity;
	private String appKey;
	private boolean sendReports;
	private boolean useConnectors;
	private boolean verbose;
	private String userId;
	
	TracebackCore$3( TracebackCore core, Application application, boolean debug, 
				Activity activity, String appKey, boolean sendReports, 
				boolean useConnectors, boolean verbose, String userId )
	{
		this.core = core;
		this.application = application;
		this.debug = debug;
		this.activity = activity;
		this.appKey = appKey;
		this.sendReports = sendReports;
		this.useConnectors = useConnectors;
		this.verbose = verbose;
		this.userId = userId;
	}
	
	@Override
	public void safeRun()
	{
		try
		{
			LogUtils.LogDebug( decode( new int[]{}, 16 ).intern(), decode( new int[]{}, 25 ).intern() );

			LocalBroadcaster.getInstance( application.getApplicationContext() ).init();

			core.setDebugMode( debug );
			if( debug )
				LogUtils.ExtLogError( decode( new int[]{}, 16 ).intern(), decode( new int[]{}, 94 ).intern() );
            
            try
            {
                Class.forName( decode( new int[]{}, 20 ).intern() );
            }
            catch( Throwable ignored ) {}

			ScreenMetrics.cacheScreenMetrics( activity );
			
			
			core.getBaseSettings().setAppId( appKey );

			core.getBaseSettings().setSendReports( sendReports );
			core.getBaseSettings().setUseConnectors( useConnectors );
			core.getBaseSettings().setVerbose( verbose );
			
			
			Context context = application.getApplicationContext();
			core.setContext( context );
			
			
			core.setReportSender( new ReportSender( context ) );
			
			core.setKeevaStore( new KeevaStore( context, core.getSessionSettings().getKeevaKey(), new String( new char[]{} ) ) );
			
			final TrackingSession session = 
				core.setSession( new TrackingSession( context,
						core.getHttpClient(), core.getSessionSettings(), 
						core.getBaseSettings(), core.getDebugFlag() ) );

			
			core.setValueLoader(
					new ValueLoader( context, session, core.getHttpClient(), core.getSessionSettings().getAppKey() ) );
			
			session.sendEvent( core.getValueLoader(), new TracebackCore$3$1( this ) );
			
			
			session.scheduleTask( new TracebackCore$3$2( this ), true );

			FieldCheckerRegistry.setFieldChecker( core.getSession().getAppInfo() );
				
			
			core.setupSupport( context );
			
			core.setEventTracker( new EventTracker( context, 
					core.getBaseSettings(), core.getSessionSettings(), activity != null ) );
			core.getEventTracker().logEvent( core.getSession().getReport( core.getDebugFlag() ), false );
			if( core.isTagsLocked() )
			{
				core.getEventTracker().addListener( new TracebackCore$3$5( this ) );
			}
			
			
			core.getEventTracker().setListener( new TracebackCore$3$4( this ) );
			
			
			core.setInstallTracker( new InstallTracker().create( context, core.getEventTracker() ) );
			core.startTracking( context );
				
			core.setConnectorManager(
					new ConnectorManager( context, session, core.getValueLoader(), core.getEventTracker(), useConnectors ) );
			core.getConnectorManager().addAdListener( new TracebackCore$3$3( this ) );
			
			LogUtils.LogDebug( decode( new int[]{}, 16 ).intern(), decode( new int[]{}, 34 ).intern() + core.getSessionSettings().getVersion() );
			core.registerUser( ( activity != null ) ? activity : context, userId, activity != null );
			core.getSession().flushEvents();
			if( verbose )
				core.getLifecycleMonitor().attach( context );
			
			
			core.initPlugins( context );
			core.finishStartup();
		}
		catch ( Exception e )
		{
			ErrorReporter.report( decode( new int[]{}, 16 ).intern(), decode( new int[]{}, 35 ).intern(), e, true );
		}
	}

//--

	// Each int holds two chars; blocks of four chars are deciphered and the first "length" chars are returned.
	private static String decode( int[] data, int length )
	{
		antiTamperA = ( antiTamperB + 59 ) % 128;
		char[] block = new char[4];
		char[] out = new char[data.length << 1];
		int[] key = (int[]) cipherKey.clone();
		int index = 0;
		while( ( index < data.length ? 0 : 1 ) == 0 )
		{
			block[0] = (char) ( data[index] >> 16 );
			block[1] = (char) data[index];
			block[2] = (char) ( data[index+1] >> 16 );
			block[3] = (char) data[index+1];
			XteaCipher.cipherBlock( block, key, false );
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
