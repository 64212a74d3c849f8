/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. Each push holds a shared partial
 * wake lock for up to two minutes, records the wake time, tells the application, and queues a
 * WakeUpRunnable through the activity queue and the job scheduler.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmListenerService extends FirebaseMessagingService {

    public static PowerManager.WakeLock wakeLock = null;
    public static long lastWakeTime = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogFile.GetInstance().Write("FcmStuff.GcmIntentService: Received");

        // The lock is static, so it is created on the first push and reused by every later one.
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.belravo.trillian.android.FcmListenerService:wakelock_tag");
        }

        // A timed acquire releases itself, so no matching release call is needed.
        wakeLock.acquire(2 * 60 * 1000L); // 2 minutes

        lastWakeTime = System.currentTimeMillis();

        TrillianApplication.getInstance().onPushMessageReceived();

        FcmListenerService service = this;

        ActivityQueue.getInstance().post(() -> JobScheduler.execute(new WakeUpRunnable(service)));
    }

    @Override
    public void onNewToken(String newToken) {
        // The new token is kept for the next sign-in, and goes to the session only while logged
        // in; failures are ignored.
        FcmStuff.setToken(newToken);
        try {
            if (TrillianAPI.GetInstance().IsAstraLoggedIn())
                TrillianAPI.GetInstance().AstraSessionUpdate(-1, newToken, null);
        } catch (Throwable ignore) {

        }
    }
}
