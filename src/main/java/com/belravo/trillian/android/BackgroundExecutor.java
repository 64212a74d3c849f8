package com.belravo.trillian.android;

/**
 * The camelCase face of JobThreads: every job runs on a JobThreads thread, the default one unless
 * a thread key is named. JobScheduler and WorkDispatcher are the same runner under other names.
 */
public class BackgroundExecutor {

	// --- the default thread

	public static void execute(Runnable r) {
		JobThreads.Run(r);
	}

	public static void post(Runnable r) {
		JobThreads.Run(r);
	}

	public static void submit(Runnable r) {
		JobThreads.Run(r);
	}

	public static void runInBackground(Runnable r) {
		JobThreads.Run(r);
	}

	public static void runAsync(Runnable r) {
		JobThreads.Run(r);
	}

	/** True on the default job thread itself. */
	public static boolean isCurrentThread() {
		synchronized (JobThreads.threads_) {
			return Thread.currentThread() == JobThreads.threads_.get(JobThreads.DEFAULT_THREAD_NAME);
		}
	}

	// --- a named thread

	public static void execute(String threadKey, Runnable r, int taskId) {
		JobThreads.Run(threadKey, r, taskId);
	}

	public static void post(String threadKey, Runnable r) {
		JobThreads.Run(threadKey, r);
	}

	public static void post(String threadKey, Runnable r, int taskId) {
		JobThreads.Run(threadKey, r, taskId);
	}

	public static void submitNamed(String threadKey, Runnable r) {
		JobThreads.Run(threadKey, r);
	}

	public static void executeOnThread(String threadKey, Runnable r) {
		JobThreads.Run(threadKey, r);
	}

	public static void runOnThread(String threadKey, Runnable r) {
		JobThreads.Run(threadKey, r);
	}

	public static void runOnJobThread(String threadKey, Runnable r) {
		JobThreads.Run(threadKey, r);
	}

	public static void runOnQueue(String threadKey, Runnable r) {
		JobThreads.Run(threadKey, r);
	}

	public static void runOnQueueWithPriority(String threadKey, Runnable r, int taskId) {
		JobThreads.Run(threadKey, r, taskId);
	}

	public static void postToThread(String threadKey, Runnable r) {
		JobThreads.Run(threadKey, r);
	}

	public static void startThread(String threadKey, Runnable r) {
		JobThreads.Run(threadKey, r);
	}

	// --- task ids

	/** The id of tasks queued without one. */
	public static int getDefaultFlags() {
		return JobThreads.USER_TASK_ID_NOT_SET;
	}

	/** Tasks with this id still waiting or running on the named thread. */
	public static int pendingCount(String threadKey, int taskId) {
		return JobThreads.GetCountOfTasksInThreadWithoutLooper(threadKey, taskId);
	}
}
