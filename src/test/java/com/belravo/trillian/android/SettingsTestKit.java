package com.belravo.trillian.android;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Shadows;

/** Shared steps of the settings, status, passcode and billing tests (part P8). */
final class SettingsTestKit {

    private SettingsTestKit() {
    }

    /**
     * Waits for the application's start (its own thread reads the stored settings and fills in
     * their defaults) and then for the storage writes queued so far, so a test's own settings are
     * neither dropped by that read nor overwritten by those writes.
     */
    static void waitForStoredSettings() throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (TrillianApplication.getInstance().isStartingUp() && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        // The start's FlushUnsavedData runs on the default job thread and queues the write.
        drain(JobThreads.DEFAULT_THREAD_NAME);
        drain("GLOBAL_PERSISTENT_STORAGE_THREAD_NAME");
    }

    /** Waits until the jobs queued so far on a job thread (which runs them one after another) are done. */
    static void drain(String jobThread) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        JobThreads.Run(jobThread, done::countDown);
        done.await(60, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds (20 seconds at most); false if it never did. */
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
}
