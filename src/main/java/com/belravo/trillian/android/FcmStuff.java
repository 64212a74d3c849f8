/*
 * Fetches the Firebase messaging token on a background thread, stores it under "token" in the
 * "SharedPrefs.FcmStuff" preferences and, when an Astra session is logged in, passes it to
 * TrillianAPI. install schedules registerRunnable through TrillianService.scheduleAlarm, and each
 * failure reschedules the same runnable with a delay that doubles from 2 seconds up to a 20-minute
 * cap. The token is cached in a static field and reloaded from the preferences on demand.
 * FcmListenerService's wake lock and last wake time are read to judge whether the lock is stale
 * and to release it.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public abstract class FcmStuff {
    /**
     * Cached token; null means not yet loaded or not yet received.
     */
    private static String token;
    private static final Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    TrillianApplication.GetInstance();
                    try {
                        Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
                        tokenTask.addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String result) {
                                onTokenReceived(result);
                            }

                            public void onTokenReceived(final String registrationId) {
                                try {
                                    FcmStuff.token = registrationId;
                                    // Turns an empty string into null while keeping null or
                                    // non-empty values, so an empty token takes the retry path
                                    // below.
                                    FcmStuff.token = FcmStuff.token == null || FcmStuff.token.length() > 0 ? FcmStuff.token : null;
                                    if (FcmStuff.token == null) {
                                        throw new Throwable("No FCM token yet.");
                                    }
                                    SharedPreferences.Editor edit = TrillianApplication.GetInstance().getSharedPreferences("SharedPrefs.FcmStuff", 0).edit();
                                    edit.putString("token", FcmStuff.token);
                                    // commit writes synchronously, and Task listeners added
                                    // without an executor run on the main thread, which is why the
                                    // session update below goes to BackgroundExecutor.
                                    edit.commit();
                                    LogFile.GetInstance().Write("FCMStuff: Device registered");
                                } catch (Throwable th) {
                                    LogFile.GetInstance().Write("FCMStuff: Error " + th.toString());
                                    // Exponential backoff, capped at 20 minutes
                                    FcmStuff.retryDelayMs = FcmStuff.retryDelayMs <= 0 ? 1000 : FcmStuff.retryDelayMs;
                                    // Delay trace from 0: 2000, 4000, 8000 ms and so on; after
                                    // 1,024,000 the doubled 2,048,000 is cut to 1,200,000, and
                                    // every later failure stays there.
                                    FcmStuff.retryDelayMs *= 2;
                                    FcmStuff.retryDelayMs = Math.min(FcmStuff.retryDelayMs, 1200000);
                                    TrillianService.scheduleAlarm(FcmStuff.registerRunnable, FcmStuff.retryDelayMs);
                                    return;
                                }
                                try {
                                    BackgroundExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
                                                TrillianAPI.GetInstance().AstraSessionUpdate(-1, registrationId, null);
                                            }
                                        }
                                    });
                                } catch (Throwable th) {
                                }
                            }
                        });
                        tokenTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception th) {
                                LogFile.GetInstance().Write("FCMStuff: Error " + th.toString());
                                FcmStuff.retryDelayMs = FcmStuff.retryDelayMs <= 0 ? 1000 : FcmStuff.retryDelayMs;
                                FcmStuff.retryDelayMs *= 2;
                                FcmStuff.retryDelayMs = Math.min(FcmStuff.retryDelayMs, 1200000);
                                TrillianService.scheduleAlarm(FcmStuff.registerRunnable, FcmStuff.retryDelayMs);
                            }
                        });
                    } catch (Throwable th) {
                        LogFile.GetInstance().Write("FCMStuff: Error " + th.toString());
                        FcmStuff.retryDelayMs = FcmStuff.retryDelayMs <= 0 ? 1000 : FcmStuff.retryDelayMs;
                        FcmStuff.retryDelayMs *= 2;
                        FcmStuff.retryDelayMs = Math.min(FcmStuff.retryDelayMs, 1200000);
                        TrillianService.scheduleAlarm(FcmStuff.registerRunnable, FcmStuff.retryDelayMs);
                    }
                }
            });
        }
    };
    /**
     * Shared by all three failure paths; nothing here resets it after success, so a later install
     * schedules with the last backoff value, or 0 the first time.
     */
    private static int retryDelayMs = 0;

    private static boolean checkPlayServices(Activity activity) {
        TrillianApplication application = TrillianApplication.GetInstance();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(application);
        // Zero is ConnectionResult.SUCCESS; otherwise a resolvable error shows Google's dialog
        // with request code 9000, anything else shows a toast, and registration is skipped.
        if (resultCode != 0) {
            if (availability.isUserResolvableError(resultCode)) {
                availability.getErrorDialog(activity, resultCode, 9000).show();
            } else {
                Toast.makeText(activity, "Fcm error: Google play services is not available!", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    public static final String getToken() {
        // Loaded from preferences on first use; stays null until a token has been stored.
        if (token == null) {
            token = TrillianApplication.GetInstance().getSharedPreferences("SharedPrefs.FcmStuff", 0).getString("token", null);
        }
        return token;
    }

    /** Keeps a token the push service handed over on its own, as a registration does. */
    public static final void setToken(String newToken) {
        // Storing null removes the key from the preferences, so getToken then returns null.
        token = newToken;
        SharedPreferences.Editor edit = TrillianApplication.GetInstance().getSharedPreferences("SharedPrefs.FcmStuff", 0).edit();
        edit.putString("token", newToken);
        edit.commit();
    }

    public static final void resetState() {
    }

    public static void install(Activity activity) {
        try {
            if (!isEnabled()) {
                return;
            }
            // Without an activity there is nowhere to show a Play Services dialog, so registration
            // is scheduled without that check.
            if (activity == null) {
                scheduleRegistration();
            } else if (!checkPlayServices(activity)) {
                LogFile.GetInstance().Write("FcmStuff: No valid Google Play Services APK found.");
            } else {
                scheduleRegistration();
            }
        } catch (Throwable th) {
            LogFile.GetInstance().Write("FcmStuff.Install(activity) Exception: " + th.toString());
        }
    }

    public static final boolean isWakeLockStale() {
        // Stale when there has never been a wake, the last one is over 600000 ms (10 minutes) old,
        // there is no lock, or the lock is no longer held.
        if (FcmListenerService.lastWakeTime <= 0) {
            return true;
        }
        if (System.currentTimeMillis() - FcmListenerService.lastWakeTime > 600000) {
            return true;
        }
        PowerManager.WakeLock wakeLock = FcmListenerService.wakeLock;
        if (wakeLock == null) {
            return true;
        }
        return !wakeLock.isHeld();
    }

    public static final boolean hasToken() {
        // isEnabled always returns true, so this reduces to a stored non-empty token.
        return isEnabled() && getToken() != null && getToken().length() > 0;
    }

    public static final boolean isEnabled() {
        return true;
    }

    private static void scheduleRegistration() {
        TrillianService.scheduleAlarm(registerRunnable, retryDelayMs);
    }

    public static void releaseWakeLock() {
        PowerManager.WakeLock wakeLock = FcmListenerService.wakeLock;
        // Releasing only a held lock avoids the exception WakeLock.release throws when
        // under-locked.
        if (wakeLock == null || !wakeLock.isHeld()) {
            return;
        }
        FcmListenerService.wakeLock.release();
    }
}
