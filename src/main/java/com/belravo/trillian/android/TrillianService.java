/*
 * Handles replies sent from notifications and schedules alarms whose work runs in this process.
 * The schedule methods store a Runnable under a numeric run_id and register a broadcast to
 * OnAlarmReceiver. On each broadcast, the receiver looks up and removes the Runnable, holds a wake
 * lock for up to ten seconds, runs it, and then calls every registered IntentListener. Work handed
 * to the JobIntentService goes to handleMessageIntent, which sends the reply text to the matching
 * message window.
 */
package com.belravo.trillian.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Hashtable;
import java.util.Vector;

public class TrillianService
    extends androidx.core.app.JobIntentService {
    public interface IntentListener {
        public void onIntent(
            Intent intent);

    }

    public interface IntentDecorator {
        public void decorate(
            Intent intent);

    }

    /**
     * Incremented inside the class-locked schedule methods and used as both the run_id and the
     * PendingIntent request code. Each alarm therefore gets its own PendingIntent, rather than
     * FLAG_UPDATE_CURRENT replacing an earlier one. The first call yields run_id "1" and request
     * code 1.
     */
    private static int requestCounter;
    /**
     * Maps run_id to Runnable in memory only, so an alarm that fires in a fresh process finds
     * nothing here and only notifies listeners.
     */
    private static Hashtable pendingRunnables = new Hashtable(2);
    private static Vector listeners = new Vector();

    /**
     * Duplicates are rejected by equals, so a listener added twice is still called once per alarm.
     */
    public static final void addListener(IntentListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    private static PowerManager.WakeLock wakeLock;
    /**
     * Created lazily and shared by all alarms. Each acquire passes a timeout, so the lock releases
     * itself after that time.
     */
    private static final synchronized PowerManager.WakeLock getWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager)TrillianApplication.getAppContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "com.belravo.trillian.android.TrillianService.WakeLock");
        }

        return wakeLock;
    }

    /**
     * Each listener is wrapped separately, so one that throws does not stop the rest.
     */
    private static void notifyListeners(Intent intent) {
        for (IntentListener listener : (Vector<IntentListener>)listeners) {
            try {
                listener.onIntent(intent);

            } catch (Throwable t) {
            }
        }
    }

    /**
     * Schedules a wall-clock (RTC_WAKEUP) alarm that first fires at now + relativeMillis and then
     * repeats every relativeMillis. The Runnable is removed on the first fire, so later repeats
     * only reach the listeners.
     */
    public static final synchronized void scheduleRepeatingAlarm(
        Runnable r,
        long relativeMillis,
        IntentDecorator decorator) {
        Context context = TrillianApplication.getAppContext();
        if (context == null)
            return;

        String runId = String.valueOf(++requestCounter);
        if (r != null)
            pendingRunnables.put(runId, r);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, OnAlarmReceiver.class);
        intent.putExtra("run_id", runId);
        // Extras added by the decorator travel with the broadcast, and listeners see them in
        // onIntent.
        if (decorator != null)
            decorator.decorate(intent);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCounter,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + relativeMillis,
            relativeMillis,
            pendingIntent);

    }

    /**
     * Shorthand for a one-shot alarm with no decorator.
     */
    public static final synchronized void scheduleAlarm(
        Runnable r,
        long relativeMillis) {
        scheduleOneShotAlarm(r, relativeMillis, null);
    }

    /**
     * Uses the elapsed-realtime clock, so wall-clock changes do not move the alarm; a
     * relativeMillis of 5000 fires about five seconds after the call.
     */
    public static final synchronized void scheduleOneShotAlarm(
        Runnable r,
        long relativeMillis,
        IntentDecorator decorator) {
        Context context = TrillianApplication.getAppContext();
        if (context == null)
            return;

        String runId = String.valueOf(++requestCounter);
        if (r != null)
            pendingRunnables.put(runId, r);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, OnAlarmReceiver.class);
        intent.putExtra("run_id", runId);
        if (decorator != null)
            decorator.decorate(intent);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCounter,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + relativeMillis,
            pendingIntent);

    }

    /**
     * Removes the entry after looking it up, so each run_id runs its Runnable at most once.
     */
    public static class OnAlarmReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Runnable r = null;
            try {
                r = (Runnable)pendingRunnables.get(intent.getStringExtra("run_id"));

            } catch (Throwable t) {
            }

            try {
                pendingRunnables.remove(intent.getStringExtra("run_id"));

            } catch (Throwable t) {
            }

            try {
                PowerManager.WakeLock wakeLock = getWakeLock();
                // The 10000 ms timeout limits how long the device is kept awake while the Runnable
                // and the listeners run.
                wakeLock.acquire(10000L);

            } catch (Throwable t) {
            }

            try {

                if (r != null)
                    r.run();

            } catch (Throwable t) {
            }

            notifyListeners(intent);
        }
    }

    /**
     * Accepts only the remote-input and remote-button actions, and returns true for them even when
     * no message is sent.
     */
    private final boolean handleMessageIntent(Intent intent) {
        if (intent == null ||
            (!StringUtils.textEquals(intent.getAction(), TrillianNotificationManager.remoteInputAction) &&
             !StringUtils.textEquals(intent.getAction(), TrillianNotificationManager.remoteButtonAction))) {

            return false;
        }

        // Text typed into the notification arrives in the RemoteInput results. When there are
        // none, a button intent may carry the text as a plain string extra under the same key.
        Bundle results = androidx.core.app.RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = null;
        if (results != null)
            reply = results.getCharSequence(TrillianNotificationManager.remoteInputKey);
        else
            reply = intent.getStringExtra(TrillianNotificationManager.remoteInputKey);

        // Empty replies and intents without a window id send nothing.
        if (reply != null &&
            reply.length() > 0 &&
            MessageWindowsActivity.hasWindowId(intent)) {
            int windowId = MessageWindowsActivity.getWindowId(intent);
            MessageWindowsActivity.getThreadIndex(intent);
            MessageWindows.MessageWindow window =
                MessageWindows.getInstance().findWindowById(
                    windowId,
                    1);

            // If no window matches the id, nothing is sent; otherwise flushAck runs on the window
            // before the reply is handed to NewMessageBar.SendMessageHelper.
            if (window != null) {
                window.flushAck();
                NewMessageBar.SendMessageHelper(
                    reply.toString(),
                    window,
                    0);
            }

        }

        return true;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The handled result returned by handleMessageIntent is not used.
        handleMessageIntent(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
