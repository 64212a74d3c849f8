/*
 * Batches runnables. The first AddTask after a flush starts a timer with its own delay, later
 * additions join that batch whatever delay they pass, and when the timer fires the whole batch
 * goes to JobThreads in order. The thread name and task id of the latest AddTask apply to every
 * runnable in the batch.
 */
package com.belravo.trillian.android;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DelayedQueueFlush
{
    public static final int DEFAULT_DELAY_TIME = 1000;

    private Vector<Runnable> tasks_ = new Vector<>();
    private long lastDelay_ = DEFAULT_DELAY_TIME;
    private int lastTaskId_ = 0;
    private String lastThreadName_ = "default";
    private boolean setTimer_ = false;
    private Timer timer_ = new Timer();

    public DelayedQueueFlush()
    {
    }

    public void AddTask(String threadName, Runnable run, int taskId, long delay)
    {
        synchronized (tasks_)
        {
            tasks_.add(run);

            lastThreadName_ = threadName;
            lastTaskId_ = taskId;

            if (!setTimer_)
            {
                setTimer_ = true;
                lastDelay_ = delay;
                // setTimer_ stays true until the timer runs, so at most one timer is pending.
                timer_.schedule(new TaskTimerTask(), lastDelay_);
            }
        }
    }

    /**
     * Pending runnables are dropped, but a scheduled timer still fires; it finds the list empty
     * and only resets setTimer_.
     */
    public void RemoveAllTasks()
    {
        synchronized (tasks_)
        {
            tasks_.clear();
        }
    }

    private class TaskTimerTask extends TimerTask
    {
        public TaskTimerTask()
        {
        }

        @Override
        public final void run()
        {
            Vector<Runnable> tasksToRun = null;

            synchronized (tasks_)
            {
                setTimer_ = false;

                if (tasks_.isEmpty())
                {
                    // Nothing to do
                    return;
                }

                // The batch is copied and cleared under the lock and then dispatched outside it,
                // so AddTask calls made during dispatch start a new batch.
                tasksToRun = (Vector<Runnable>)tasks_.clone();
                tasks_.clear();
            }

            if (!tasksToRun.isEmpty())
            {
                for (Runnable run : tasksToRun)
                {
                    JobThreads.Run(lastThreadName_, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                run.run();
                            }
                            catch (Throwable t)
                            {
                            }
                        }
                    }, lastTaskId_);
                }
            }
        }
    }
}
