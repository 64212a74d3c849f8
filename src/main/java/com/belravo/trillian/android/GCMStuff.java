/*
 * Registers the device for Google Cloud Messaging push delivery and keeps the registration ID in
 * process memory and in private SharedPreferences. Install checks the API level, skips when an ID
 * is already held, and checks Google Play Services. It then reuses a saved ID or schedules a
 * background registration. The registration runnable calls the blocking register on a job thread,
 * reports the ID to the server session when logged in, and saves it with the current versionCode;
 * on failure it reschedules itself with doubling backoff. regID_ and regBackoffTimeMs_ are static
 * state shared across these calls and threads.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMStuff {

	/**
	 * Current registration ID; an empty string means not registered, and both Install and
	 * IsServiceAvailable test its length.
	 */
	private static String regID_ = "";      //GCM registration
	/**
	 * Delay in milliseconds before the next registration attempt: 0 for the first try, raised on
	 * each failure and capped at 1200000 (20 minutes).
	 */
	private static int regBackoffTimeMs_ = 0;	

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String PROPERTY_REG_ID = "GCMStuff.registration_id";
    public static final String PROPERTY_LAST_CHECK_GCM_ERROR_CODE = "GCMStuff.last_check_gcm_error_code";

	private static final String PROPERTY_APP_VERSION = "GCMStuff.appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static final boolean IsServiceAvailable()
	{
		// Returns false until a registration ID has been restored or obtained, even on a supported
		// device.
		return IsServiceSupported() && (GetRegistrationID().length() > 0);
	}

	public static final boolean IsServiceSupported()
	{
		// FROYO is API level 8.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
	}

	public static final String GetRegistrationID()
	{
		return GCMStuff.regID_;
	}

	public static void Install(Activity activity)
	{		
		if (IsServiceSupported() == false)
			return;

		// An ID is already held in this process, so neither restoring nor registering is repeated.
		if (GCMStuff.regID_ != null && GCMStuff.regID_.length() > 0)
			return;

		if (CheckPlayServices(activity))
		{
			final TrillianApplication app = TrillianApplication.GetTrillianAppInstance();
			GoogleCloudMessaging.getInstance(app);
	        // Comes back empty both when nothing was saved and when the app's versionCode changed
	        // since saving, so either case falls through to a fresh registration.
	        GCMStuff.regID_ = GCMStuff.RestoreRegistrationId(app);

	        if (GCMStuff.regID_.length() <= 0)
	        {
	        	RegisterInBackground();
	        }
	        else
	        {
	        	try
				{
					// A restored ID is still pushed to the logged-in session; any failure is
					// swallowed so Install itself does not throw here.
					if (TrillianAPI.GetInstance().IsAstraLoggedIn())
						TrillianAPI.GetInstance().AstraSessionUpdate(-1, GCMStuff.regID_, null);
				}
	        	catch (final Throwable e) {}
	        }
		}
		else
			LogFile.GetInstance().Write("GCMStuff: No valid Google Play Services APK found.");
	}

	public static final void Uninstall() 
	{
	}

	private static boolean CheckPlayServices(Activity activity) 
	{
	    final TrillianApplication app = TrillianApplication.GetTrillianAppInstance();
	    // Availability is checked against the application object; the activity is needed only to
	    // show the resolution dialog.
	    final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app);
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	        if (activity != null) 
	        {
	            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
	            {	
	            	LogFile.GetInstance().Write("GCMStuff: user recoverable error.");

	            	// The dialog is shown only when this error code differs from the last stored
	            	// one, so the same unresolved error does not prompt the user on every Install;
	            	// the Integer.MIN_VALUE default means the first error always shows.
	            	if (GCMStuff.RestoreLastCheckGCMError(app) != resultCode)
	            	{
	            		GCMStuff.StoreLastCheckGCMError(app, resultCode);

	            		GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	            	}
	            } 
	            else 
	            {
	            	LogFile.GetInstance().Write("GCMStuff: This device is not supported.");
	            }
	        }
	        
	        return false;
	    }
	    
	    return true;
	}
	
    private static void RegisterInBackground() 
    {
    	// Uses the current backoff value, which is 0 unless an earlier attempt in this process
    	// failed.
    	TrillianService.ScheduleTimerTask(regRun_, regBackoffTimeMs_);
    }
    
    private static Runnable regRun_ = new Runnable()
    {
		@Override
		public void run() 
		{
			// register blocks on the network, so the work runs on a job thread rather than the
			// timer's thread.
			JobThreads.Run(
				new Runnable()
				{
					@Override
					public void run() 
					{
						final TrillianApplication app = TrillianApplication.GetTrillianAppInstance();
						try
						{
							GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app);					            		
					        GCMStuff.regID_ = gcm.register(GCMStuff.SENDER_ID);
					        // A null result is normalized to empty so the length checks elsewhere
					        // stay valid.
					        GCMStuff.regID_ = (GCMStuff.regID_ == null) ? "" : GCMStuff.regID_;

					        LogFile.GetInstance().Write("GCMStuff: Device registered, registration ID=" + GCMStuff.regID_);
					        
					        try
							{
								if (TrillianAPI.GetInstance().IsAstraLoggedIn())
									TrillianAPI.GetInstance().AstraSessionUpdate(-1, GCMStuff.regID_, null);
							}
				        	catch (final Throwable e) {}
								        
					        StoreRegistrationId(app, GCMStuff.regID_);
						}
						catch (final Throwable e)
						{
					        LogFile.GetInstance().Write("GCMStuff: Error " + e.toString());

					        // Trace: starting from 0 the delay becomes 1000 and is then doubled to
					        // 2000; later failures give 4000, 8000, up to 1024000, after which
					        // 2048000 is clamped to 1200000.
					        regBackoffTimeMs_ = ( regBackoffTimeMs_ <= 0 ) ? 1000 : regBackoffTimeMs_;
				            regBackoffTimeMs_ *= 2; // Increase the backoff time.
				            regBackoffTimeMs_ = Math.min( regBackoffTimeMs_, 1200000);

							TrillianService.ScheduleTimerTask(regRun_, regBackoffTimeMs_);
						}
					}
				}
			);
		}
	
    };

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private static void StoreRegistrationId(Context context, String regId) 
    {
        final SharedPreferences prefs = GetGcmPreferences(context);
        // The versionCode is saved beside the ID so RestoreRegistrationId can discard an ID saved
        // by a different build.
        int appVersion = GetAppVersion(context);
        
        LogFile.GetInstance().Write("GCMStuff: Saving regId on app version " + appVersion);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so the values are on disk when this returns.
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private static String RestoreRegistrationId(Context context) 
    {
        final SharedPreferences prefs = GetGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() <= 0) {
            LogFile.GetInstance().Write("GCMStuff: Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = GetAppVersion(context);
        if (registeredVersion != currentVersion) {
            LogFile.GetInstance().Write("GCMStuff: App version changed.");
            return "";
        }
        return registrationId;
    }

    private static int GetAppVersion(Context context) 
    {
        try 
        {
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (final Throwable e) 
        {
            // Falls back to 0 when the package lookup fails.
            return 0;
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences GetGcmPreferences(Context context) 
    {
        // One private preference file, named after this class's fully qualified name, holds the
        // registration ID, its app version and the last Play Services error code.
        return context.getSharedPreferences(
        		GCMStuff.class.getName(),
                Context.MODE_PRIVATE);
    }

    private static void StoreLastCheckGCMError(Context context, int errorCode) 
    {
        final SharedPreferences prefs = GetGcmPreferences(context);
        LogFile.GetInstance().Write("GCMStuff: Saving last error code for checking of GCM state " + errorCode);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_LAST_CHECK_GCM_ERROR_CODE, errorCode);
        editor.commit();
    }

    private static int RestoreLastCheckGCMError(Context context) 
    {
        final SharedPreferences prefs = GetGcmPreferences(context);
        // Integer.MIN_VALUE is returned when no error code has ever been stored.
        return prefs.getInt(PROPERTY_LAST_CHECK_GCM_ERROR_CODE, Integer.MIN_VALUE);
    }
}
