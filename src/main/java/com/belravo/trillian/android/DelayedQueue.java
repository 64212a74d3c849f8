/*
 * Debounces work per task id on one shared Timer. AddTask records the newest runnable and value
 * for an id and schedules a timer only when none is pending, so repeated calls within the delay
 * collapse into one run of the latest runnable. When the timer fires, the runnable is sent to
 * JobThreads if this is the first run, the value changed since the last run, or value comparison
 * is off. A per-task timer id lets a restart supersede a pending timer, and Clear turns any
 * pending timer into a no-op.
 */
package com.belravo.trillian.android;

import android.util.SparseArray;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedQueue
{
    /**
     * State for one task id, shared between AddTask and its timers under the tasks_ lock.
     */
    private class Task
    {
        public Runnable run_;
        public int lastRunValue_;
        public int value_;
        public boolean compareValue_;
        public boolean isInitial_ = true;
        public boolean triggeredTimer_ = false;
        public int currentTimerID_ = 1;

        public Task()
        {
        }
    }

    private class TaskTimerTask extends TimerTask
    {
        Task task_;
        int timerID_;

        public TaskTimerTask(Task task, int timerID)
        {
            task_ = task;
            timerID_ = timerID;
        }

        @Override
        public final void run()
        {
            boolean b = false;

            synchronized (tasks_)
            {
                // The lookup compares by identity, so after Clear and a re-add, the old timer
                // finds only the new Task and stops.
                if (tasks_.indexOfValue(task_) < 0)
                {
                    // the task has been removed, so do nothing and return here.
                    return;
                }

                if (timerID_ != task_.currentTimerID_)
                {
                    // there is already another timer in the queue, so do nothing and return here.
                    return;
                }

                // Example with compareValue true: value 5 runs the first time; a later timer with
                // the value still 5 skips the runnable, and value 6 runs it.
                if (task_.value_ != task_.lastRunValue_ || task_.isInitial_ || !task_.compareValue_)
                {
                    b = true;
                }

                task_.lastRunValue_ = task_.value_;

                task_.triggeredTimer_ = false;
                task_.isInitial_ = false;
            }

            if (b)
            {
                final Runnable runFinal = task_.run_;

                // Runs outside the lock, so the runnable can call AddTask again without blocking;
                // exceptions it throws are caught and dropped.
                JobThreads.Run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            runFinal.run();
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                });
            }
        }
    }

    /**
     * Default delay in milliseconds for the three-argument AddTask.
     */
    private static int DELAY_TIME = 10000;
    private static int nextQueueID_ = 1;

    private static DelayedQueue singelton_ = new DelayedQueue();
    private Timer timer_ = new Timer();
    private SparseArray<Task> tasks_ = new SparseArray<>();

    private DelayedQueue()
    {
    }

    public static DelayedQueue GetInstance()
    {
        return singelton_;
    }

    /**
     * Ids start above 1: the first call returns 2.
     */
    public int BuildNextTaskID()
    {
        nextQueueID_++;

        return nextQueueID_;
    }

    public void AddTask(int taskID, int value, Runnable run)
    {
        AddTask(taskID, value, true, run, DELAY_TIME);
    }

    public void AddTask(int taskID, Runnable run, int delay)
    {
        AddTask(taskID, 0, false, run, delay);
    }

    public void AddTask(int taskID, int value, boolean compareValue, Runnable run, int delay)
    {
        AddTask(taskID, value, compareValue, run, delay, false);
    }

    public void AddTask(int taskID, int value, boolean compareValue, Runnable run, int delay, boolean restart)
    {
    	synchronized (tasks_)
        {
            Task task = tasks_.get(taskID);

            if (task == null)
            {
                task = new Task();

                task.isInitial_ = true;

                tasks_.put(taskID, task);
            }

            task.run_ = run;
            task.value_ = value;
            task.compareValue_ = compareValue;

            // Restart bumps the timer id, so the pending timer becomes stale and a fresh full
            // delay starts now.
            if (restart)
            {
                task.currentTimerID_++;
                task.triggeredTimer_ = false;
            }

            if (!task.triggeredTimer_)
            {
                task.triggeredTimer_ = true;
                timer_.schedule(new TaskTimerTask(task, task.currentTimerID_), delay);
            }
        }
    }

    public void ClearAll()
    {
        synchronized (tasks_)
        {
            tasks_.clear();
        }
    }

    public void Clear(int taskID)
    {
        synchronized (tasks_)
        {
            tasks_.remove(taskID);
        }
    }
}
