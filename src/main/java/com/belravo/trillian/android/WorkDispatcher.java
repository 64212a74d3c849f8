package com.belravo.trillian.android;

import java.util.concurrent.atomic.AtomicInteger;

/** BackgroundExecutor (JobThreads) as an object, with the count of cancelled work backlogs. */
public final class WorkDispatcher extends BackgroundExecutor {
	private static final WorkDispatcher instance = new WorkDispatcher();

	public final AtomicInteger workEpoch = new AtomicInteger();

	public static WorkDispatcher instance() {
		return instance;
	}
}
