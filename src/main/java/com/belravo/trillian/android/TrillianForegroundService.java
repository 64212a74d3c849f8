/*
 * Keeps the app's ongoing notification attached to a foreground service and picks the start and
 * stop path by SDK level. The static helpers post their work through ActivityQueue. Below API 26,
 * the service is started and stopped with startService/stopService and made foreground through the
 * static instance. From 26 to 32, promoting starts it with startForegroundService, and the service
 * calls startForeground itself in onCreate and onStartCommand. From 33,
 * ServiceCompat.startForeground is applied to the live instance. The instance field is set in
 * onCreate and cleared in onDestroy.
 */
package com.belravo.trillian.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

public class TrillianForegroundService extends Service {
    private final IBinder binder = new LocalBinder();
    /**
     * Holds the last created service. onCreate sets it, onDestroy clears it only if it still
     * points to that object, and the static helpers reach the service through it.
     */
    private static TrillianForegroundService instance;
    private NotificationManager notificationManager;

    /**
     * Acts only from API 26, where a service started with startForegroundService must call
     * startForeground soon after starting; below 26, promoteToForeground does this step.
     */
    private final void updateForegroundNotification() {
        if (Build.VERSION.SDK_INT >= 26 &&
            TrillianNotificationManager.isForegroundNotificationEnabled()) {
            this.showForeground(
                TrillianNotificationManager.getOngoingNotificationId(),
                TrillianNotificationManager.buildOngoingNotification());
        }
    }

    /**
     * Below 26, this calls showForeground on instance directly, so ensureServiceStarted must
     * already have created the service; otherwise the call throws and the catch swallows it.
     */
    public static final void promoteToForeground() {
        ActivityQueue.getInstance().post(new Runnable() {
            public void run() {
                try {
              	    if (Build.VERSION.SDK_INT < 26) {
                        instance.showForeground(
                            TrillianNotificationManager.getOngoingNotificationId(),
                            TrillianNotificationManager.buildOngoingNotification());
                    } else if (Build.VERSION.SDK_INT < 33) {
                        // From 26 to 32, this only starts the service; startForeground then runs
                        // inside the service in onCreate and onStartCommand.
                        if (TrillianNotificationManager.isForegroundNotificationEnabled()) {
                            Context context =
                                TrillianApplication.getAppContext();
                            context.startForegroundService(
                                new Intent(context, TrillianForegroundService.class));
                        }
                    } else {
                        // From 33, this promotes the existing instance in place with foreground
                        // service type 512 and does nothing if no instance exists.
                        if (TrillianNotificationManager.isForegroundNotificationEnabled() &&
                            instance != null) {

                            ServiceCompat.startForeground(
                                instance,
                                TrillianNotificationManager.getOngoingNotificationId(),
                                TrillianNotificationManager.buildOngoingNotification(),
                                512);
                        }
                    }

                } catch (Throwable t) {
                }
            }
        });
    }

    /**
     * Explicit start and stop only apply below API 26. From 26, starting happens in
     * promoteToForeground, and from 26 to 32, stopping happens in demoteFromForeground.
     */
    public static final void ensureServiceStarted() {
        if (Build.VERSION.SDK_INT < 26) {
            ActivityQueue.getInstance().post(new Runnable() {
                public void run() {
                    Context context = TrillianApplication.getAppContext();
                    context.startService(
                        new Intent(context, TrillianForegroundService.class));
                }

            });
        }
    }

    public static final void ensureServiceStopped() {
        if (Build.VERSION.SDK_INT < 26) {
            ActivityQueue.getInstance().post(new Runnable() {
                public void run() {
                    Context context = TrillianApplication.getAppContext();
                    context.stopService(
                        new Intent(context, TrillianForegroundService.class));
                }

            });
        }
    }

    /**
     * Mirrors promoteToForeground. Below 26, it drops foreground state but keeps the service. From
     * 26 to 32, it stops the service, whose onDestroy also stops foreground. From 33, it removes
     * foreground state and the notification while the service keeps running.
     */
    public static final void demoteFromForeground() {
        ActivityQueue.getInstance().post(new Runnable() {
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT < 26) {
                        instance.stopForegroundNotification(
                            TrillianNotificationManager.getOngoingNotificationId());
                    } else if (Build.VERSION.SDK_INT < 33) {
                        Context context =
                            TrillianApplication.getAppContext();
                        context.stopService(
                            new Intent(context, TrillianForegroundService.class));
                    } else {
                        if (instance != null)
                            ServiceCompat.stopForeground(
                                instance,
                                ServiceCompat.STOP_FOREGROUND_REMOVE);
                    }

                } catch (Throwable t) {
                }
            }
        });
    }

    /**
     * startForeground needs a notification, so a null argument is replaced with an empty
     * Notification, which is then cancelled by id so nothing stays shown. notificationManager must
     * already have been set by onCreate.
     */
    void showForeground(int id, Notification notification) {
        Notification defaultNotification = new Notification();

        if (notification == null)
            notification = defaultNotification;
        startForeground(id, notification);
        if (notification == defaultNotification)
            notificationManager.cancel(id);
    }

    /**
     * stopForeground(true) leaves foreground state and also removes the notification shown with
     * it.
     */
    void stopForegroundNotification(int id) {
        stopForeground(true);
    }

    /**
     * LocalBinder declares no methods, so a bound client receives only the binder object itself.
     */
    public class LocalBinder
        extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Fetched before showForeground can run, because showForeground uses it to cancel a
        // placeholder notification.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            if (Build.VERSION.SDK_INT < 33) {
                if (TrillianNotificationManager.isForegroundNotificationEnabled()) {
                    this.showForeground(
                        TrillianNotificationManager.getOngoingNotificationId(),
                        TrillianNotificationManager.buildOngoingNotification());
                }
            } else if (TrillianNotificationManager.isForegroundNotificationEnabled()) {
                if (instance != null) {
                    ServiceCompat.startForeground(
                        instance,
                        TrillianNotificationManager.getOngoingNotificationId(),
                        TrillianNotificationManager.buildOngoingNotification(),
                        512);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForegroundNotification(TrillianNotificationManager.getOngoingNotificationId());
        // Clears the shared reference only when no newer instance has replaced it.
        if (instance == this)
            instance = null;
    }

    @Override
    public void onStart(Intent intent,
        int startId) {
        super.onStart(intent, startId);
        updateForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent,
        int flags,
        int startId) {
        super.onStartCommand(intent, flags, startId);
        updateForegroundNotification();
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }


}
