/*
 * Singleton map of numbered runnable lists: callers fill a list with enqueue and drain it with
 * flush, either as a job on the BackgroundExecutor queue named by a thread key or directly on the
 * calling thread. executeQueue copies and clears the list under its lock, then runs each runnable
 * outside it, logging any throwable to LogFile and going on with the next.
 */
package com.belravo.trillian.android;

import android.util.SparseArray;

import java.util.Vector;

public class TaskQueue {
	private SparseArray queues;
	
	private static int lastId = 1;
	private static TaskQueue instance = new TaskQueue();

	private TaskQueue() {
		queues = new SparseArray();
	}

	public static TaskQueue getInstance() {
		return instance;
	}
	
	/**
	 * The list for an id is created on first use, and runnables later run in enqueue order.
	 */
	public void enqueue(int queueId, Runnable r) {
		Vector v = (Vector)queues.get(queueId);
		if (v == null) {
			v = new Vector();
			queues.put(queueId, v);
		}
		
		v.addElement(r);
	}

	public int generateId() {
		return ++lastId;
	}

	public void clear2(int queueId) {
		Vector v = (Vector)queues.get(queueId);
		if (v != null)
			v.removeAllElements();
	}

	public void flushDefault(int queueId) {
		flush("default", queueId);
	}
	
	// a null thread key runs the queue on the calling thread
	public void flush(String threadKey, int queueId) {
		// An unknown id does nothing; the list is drained when the job runs, so runnables added
		// before then are included.
		final Vector queue = (Vector)queues.get(queueId);
		
		if (queue != null) {
			if (threadKey != null) {
				BackgroundExecutor.runOnQueue(threadKey, new Runnable() {
					public void run() {
						executeQueue(queue);
					}
				});
			} else {
				executeQueue(queue);
			}
		}
	}

	
	private void executeQueue(Vector queue) {
		android.util.Log.d("55555777", "ExecuteQueue START");

		Vector queueCopy;
		synchronized (queue) {
			queueCopy = (Vector)queue.clone();
			queue.clear();
		}
		int size = queueCopy.size();
		for (int i = 0; i < size; i++) {
			Runnable r = (Runnable)queueCopy.elementAt(i);
			try {
				r.run();
			} catch (Throwable t) {
				LogFile.GetInstance().Write("TaskQueue.FlushQueue Exception: during executing Runnable object.  What(): " + t.toString());
			}

		}
		queueCopy.clear();
		android.util.Log.d("55555777", "ExecuteQueue END");

	}
	
	
	/**
	 * Empties every list but keeps each id registered, so later enqueues reuse them.
	 */
	public final void clearAll(){
		for (int i = 0, size = queues.size(); i < size; i++) {
			Vector queue = (Vector)queues.valueAt(i);
			queue.clear();
		}
	}

}
