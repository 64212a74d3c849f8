/*
 * Collects runnables and dispatches them together after a delay. enqueue adds to a shared pending
 * list under that list's lock and starts a one-shot timer only when none is pending; FlushTask
 * later takes every pending runnable and hands each one to BackgroundExecutor with the queue key
 * and priority stored at that moment, swallowing any throwable a runnable raises.
 */
package com.belravo.trillian.android;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BatchScheduler {
	private Timer timer;
	private Vector pending;
	private long delayMillis;
	private int priority;
	private String queueKey;

	private boolean scheduled;
	
	
	public BatchScheduler() {
		pending = new Vector();
		
		delayMillis = 1000;
		scheduled = false;
		priority = 0;
		queueKey = "default";
		timer = new Timer();
	}

	public void enqueue(String queueKey, Runnable r, int priority, long delayMillis) {
		
		synchronized (pending) {
			pending.add(r);

			// Each call overwrites the key and priority, so the whole batch uses the values of the
			// last enqueue before the flush.
			this.queueKey = queueKey;
			this.priority = priority;
			
			if (!scheduled) {
				scheduled = true;
				// The delay is taken only from the call that starts the timer; later calls in the
				// same batch cannot change it.
				this.delayMillis = delayMillis;
				timer.schedule(new FlushTask(), this.delayMillis);
			}				
		}
		
	}

	private final class FlushTask extends TimerTask {
		public final void run() {
		
			Vector queue = null;
			String batchKey = null;
			int batchPriority = 0;
			synchronized (pending) {
				// Cleared before dispatch, so an enqueue made from here on schedules a new flush
				// instead of joining this one.
				scheduled = false;
				
				if (pending.isEmpty()) {
					//Nothing to do
					return;
				}
				
				queue = (Vector)pending.clone();
				pending.clear();
				batchKey = queueKey;
				batchPriority = priority;
			}
			
			if (!queue.isEmpty()) {
				Iterator iter = queue.iterator();
                
                
                while (iter.hasNext()) {
                    final Runnable runnable = (Runnable)iter.next();
                    BackgroundExecutor.runOnQueueWithPriority(batchKey, new Runnable() {
                        public void run() {
                            try {
                                runnable.run();
                            } catch (Throwable t) { }
                        }
                    }, batchPriority);
                }
			}
		}
	}

}
