package com.belravo.trillian.android;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Shadows;

/** Shared steps of the calls/notifications/services/logs/address-book tests (part P9). */
final class P9Support {
    private P9Support() {
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < until) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Waits for the application's start thread (storage read, notification channels). */
    static void waitForStart() throws Exception {
        waitFor(() -> !TrillianApplication.getInstance().isStartingUp());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
