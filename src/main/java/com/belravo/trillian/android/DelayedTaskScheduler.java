/*
 * Singleton that runs callbacks once after a delay on one shared Timer, keyed by an integer id.
 * Each id has a TaskState in a SparseArray guarded by that array's lock; while a run is pending,
 * further schedule calls only replace the callback and value, so they merge into that single run.
 * When it fires, TaskRunner checks that the state is still registered and of the expected
 * generation, then runs the callback through BackgroundExecutor.runInBackground with throwables
 * swallowed.
 */
package com.belravo.trillian.android;

import android.util.SparseArray;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedTaskScheduler {
	private Timer timer;
	private static int lastId = 1;
	private static DelayedTaskScheduler instance = new DelayedTaskScheduler();
	private SparseArray taskStates = new SparseArray();
	
	private class TaskState {
		Runnable callback;
		int value;
		int lastValue;
		boolean repeating;
		boolean firstRun = true;
		boolean scheduled = false;
		int generation = 1;
	}
	
	private DelayedTaskScheduler() {
		timer = new Timer();
	}

	public static DelayedTaskScheduler getInstance() {
		return instance;
	}

	public void schedule(int id, int value, boolean repeating, Runnable callback, int delayInMilliseconds) {
		scheduleTask(id, value, repeating, callback,  delayInMilliseconds, false);
	}
	
	/**
	 * The delay counts only when a new runner is created: schedule(5, ..., 1000) then schedule(5,
	 * ..., 200) before it fires still runs once at the first deadline, with the second callback
	 * and value, unless forceReschedule is true.
	 */
	public void scheduleTask(int id, int value, boolean repeating, Runnable callback, int delayInMilliseconds, boolean forceReschedule) {

		synchronized (taskStates) {

			TaskState ts = (TaskState)taskStates.get(id);
			if (ts == null) {
				ts = new TaskState();
				ts.firstRun = true;
				taskStates.put(id, ts);
			}

			ts.callback = callback;
			ts.value = value;
			ts.repeating = repeating;
			
			// a new generation makes runners scheduled earlier obsolete
			if (forceReschedule) {
				ts.generation++;
				ts.scheduled = false;
			}

			if (!ts.scheduled) {
				ts.scheduled = true;
				TaskRunner tt = new TaskRunner(ts, ts.generation);
				timer.schedule(tt, delayInMilliseconds);
			}
		}
	}

	public void scheduleOnce(int id, Runnable callback, int delayInMilliseconds) {
		schedule(id, 0, false, callback, delayInMilliseconds);
	}

	/**
	 * Static counter starting at 1, so the first call returns 2.
	 */
	public int generateId() {
		return ++lastId;
	}

	/**
	 * A pending runner then finds no registered state and returns; a later schedule with this id
	 * starts again with firstRun set.
	 */
	public void cancel(int id) {
		synchronized (taskStates) {
			taskStates.remove(id);
		}
	}

	private class TaskRunner extends TimerTask {
		TaskState taskState;
		int expectedGeneration;
		
		TaskRunner(TaskState ts, int expectedGeneration) {
			taskState = ts;
			this.expectedGeneration = expectedGeneration;
		}

		public final void run() {
			
			final TaskState ts;
			boolean execute = false;

			synchronized (taskStates) {
				if (taskStates.indexOfValue(taskState) < 0)
					return;
				
				if (expectedGeneration != taskState.generation)
					return;
				
				ts = taskState;
				// a repeating task runs only when its value changed since the last run
				execute = (ts.value != ts.lastValue) || ts.firstRun || !ts.repeating;
				
				ts.lastValue = ts.value;
				// Nothing reschedules a repeating task here; the next schedule call creates the
				// next runner.
				ts.scheduled = false;
				ts.firstRun = false;
			}

			if (execute) {
				final Runnable callback = ts.callback;
				
				BackgroundExecutor.runInBackground(new Runnable() {
					public void run() {
						try {
							callback.run();
						} catch (Throwable t) { }
					}
				});
			}
		}
	}
}
