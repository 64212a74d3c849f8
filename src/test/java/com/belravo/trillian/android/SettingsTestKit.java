package com.belravo.trillian.android;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
}
