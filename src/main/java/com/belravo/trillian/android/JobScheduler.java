package com.belravo.trillian.android;

/** BackgroundExecutor (JobThreads) under the name some callers use. */
public final class JobScheduler extends BackgroundExecutor {
}
