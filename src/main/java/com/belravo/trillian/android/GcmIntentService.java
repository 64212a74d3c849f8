package com.belravo.trillian.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM intents handed over by GcmBroadcastReceiver, which holds a wake lock until
 * completeWakefulIntent is called.
 */
public class GcmIntentService extends IntentService 
{
	public GcmIntentService() 
	{
		super("GcmIntentService");
	}

	private static final String WAKELOCK_KEY = "C2DM_LIB_TrillianReceiver";
	/**
	 * Created once and shared by every intent this service handles.
	 */
	private static PowerManager.WakeLock mWakeLock_;

    public static final int NOTIFICATION_ID = 1;

    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty extras skip all handling but still reach completeWakefulIntent below, so the
        // receiver's wake lock is released on every path.
        if (extras.isEmpty() == false) 
        {  
            // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM will
             * be extended in the future with new message types, just ignore any message
             * types you're not interested in, or that you don't recognize. 
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
            {
            	LogFile.GetInstance().Write("GCMStuff.GcmIntentService: Send error: " + extras.toString());
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
            {
            	LogFile.GetInstance().Write("GCMStuff.GcmIntentService: Deleted messages on server: " + extras.toString());
            // If it's a regular GCM message, do some work. 
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
            {
            	LogFile.GetInstance().Write("GCMStuff.GcmIntentService: Received");

            	if (mWakeLock_ == null) 
            	{
            		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            		mWakeLock_ = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            	}

            	// Released by its 40-second timeout, which keeps the CPU awake after the
            	// receiver's lock is released below.
            	mWakeLock_.acquire( 40 * 1000 /* 40 sec */);

            	// Battery-saving mode is turned off only for a logged-in session.
            	if (TrillianAPI.GetInstance().IsAstraLoggedIn())
            		TrillianAPI.GetInstance().SetBatterySavingMode(false);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}
