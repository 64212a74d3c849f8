package com.belravo.trillian.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
    Class for handling Runners - smarter than a list of threads!

    each thread in JobThreads.java:
        has a queue of things to run.
        loops running first object on queue, then removing.
        if a new item is queued it just adds it to the end of the list and continues looping
        the loop waits when no more objects are in the queue
        when a new item is queued it will start processing again from the 1st item.
*/


public final class JobThreads
{
    /**
     * Starts at 1 and GenerateUserTaskID pre-increments it, so the first generated id is 2. The
     * looper RemoveAllTasks sweeps ids up to this value.
     */
    static int lastGenerateUserTaskID_ = 1;

    /**
     * Every task queued without an id shares this value, so removing by -1 drops all such tasks on
     * that thread.
     */
    static final int USER_TASK_ID_NOT_SET = -1;

    static final String DEFAULT_THREAD_NAME = "default";
    public static final String BACKGROUND_NOT_IMPORTANT_THREAD_NAME = "BackgroundNotImportantThread";

	public static final String MODAL_DIALOG_STUFF_THREAD_NAME = "JobThreads.ModalDialog_Stuff_Thread";

    /**
     * One thread per key, created on first use and never removed from these maps.
     */
    static final Hashtable<String, JobThread> threads_ = new Hashtable<>(3);
    static final Hashtable<String, JobThreadLooper> threadsLooper_ = new Hashtable<>(3);


    // only statics in here
    private JobThreads()
    {
    }

 
    // ---------------------------------------
    //  - NO LOOPER

    static private class Task
    {
        Runnable run_;
        int userTaskID_;

        Task(Runnable r, int userTaskid)
        {
            run_ = r;
            userTaskID_ = userTaskid;
        }
    }


    static class JobThread extends Thread
    {
        /**
         * Tasks already queued still run after Stop, because the inner loop in run() never checks
         * this flag.
         */
        boolean terminate_ = false;

        /**
         * The running task stays at index 0 until it returns. Removal and counting methods
         * therefore see it too.
         */
        Vector<Task> runs = new Vector<>(2);

        JobThread()
        {
            start();
        }

        void Stop()
        {
            // flag the termination
            terminate_ = true;
            synchronized (this)
            {
                notify();
            }
        }

        void AddRunObject(Task r)
        {
            synchronized (this)
            {
                // add object to queue
                runs.addElement(r);

                // signal the notify so a waiting thread will un-wait
                notify();
            }
        }

		/**
		 * This also clears the task currently running. That task still finishes, and run() then
		 * skips its removal.
		 */
		void RemoveAllTasks()
		{
			synchronized(this)
			{
				runs.clear();
			}
		}

        void RemoveAllPendingTasksWithID(int userTaskID)
        {
            synchronized(this)
            {
                // loop over all tasks - there may be several with the same id
                int size = runs.size();
                for (int i = 0; i < size; ++ i)
                {
                    Task t = runs.elementAt(i);
                    if (t.userTaskID_ == userTaskID)
                    {
                        runs.removeElementAt(i);
                        // Step back so the element shifted into slot i is checked. Example: ids
                        // [5,5,3] with i=0 becomes [5,3] with i back at 0.
                        --i; --size;
                    }
                }
            }
        }

        /**
         * The count includes the task currently running, since it is still at index 0.
         */
        int GetCountOfTasksInThread(int userTaskID)
        {
            int cnt = 0;

            synchronized(this)
            {
                // loop over all tasks - there may be several with the same id
                int size = runs.size();
                for (int i = 0; i < size; ++ i)
                {
                    Task t = runs.elementAt(i);
                    if (t.userTaskID_ == userTaskID)
                    {
                        ++cnt;
                    }
                }
            }

            return cnt;
        }

        public void run()
        {
            // An empty queue is checked under the lock before waiting, so a task added between
            // iterations is not missed.
            while (true)
            {
                // isolate runtime exceptions

                try
                {
                    // thread loops until Stop is called....
                    // if Stop was called at any point, terminate_ is set true
                    if (terminate_)
                    {
                        // time to go home...
                        break;          // from main loop
                    }

                    // wait for the next thing to do
                    synchronized (this)
                    {
                        // see if wait required...
                        if (runs.isEmpty())
                        {
                            // wait call puts the thread to sleep until notify is called from add
                            wait();
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // interrupted - leave the thread
                    break;
                }

                // should code continue?
                if (terminate_)
                {
                    // time to go home..
                    break;          // from main loop
                }

                try
                {
                    // process all incoming objects
                    while (runs.isEmpty() == false)
                    {
                        Task t = null;

                        // lock out multi thread access
                        synchronized(this)
                        {
                            // Only the read is locked. The task runs outside the lock, so other
                            // threads can queue or remove tasks meanwhile.
                            t = runs.elementAt(0);
                        } // sync

                        try
                        {
                            // be safe in case of exception in the task
                            t.run_.run();
                        }
                        catch (Throwable e)
                        {
                            // Errors in a task are logged and the loop continues with the next
                            // task.
                            LogFile.GetInstance().Write("JobThreads.JobThread.run Exception: error during processing of job. What(): " + e.toString());
                        }

                        synchronized(this)
                        {
                            // remove the run we started with, if it is still the 1st object
                            // (the queue may have been cleared or changed meanwhile)
                            if ((runs.isEmpty() == false) && (runs.elementAt(0) == t))
                            {
                                // Matched by identity, so a task queued while the old head was
                                // being cleared or removed is not dropped unrun.
                                runs.removeElementAt(0);
                            }
                        } // sync
                    } // while loop
                }
                catch (Throwable e)
                {
                    LogFile.GetInstance().Write("JobThreads.JobThread.run Exception: . What(): " + e.toString());
                }
            }
        }
    } // class
     
    
    // ---------------------------------------
    //  -- HANDLER / LOOPER
    
    static private class HandlerJob extends Handler
    {
        /**
         * Messages without a Task in obj are ignored. Exceptions are logged so the looper keeps
         * running.
         */
        @Override public void handleMessage(Message msg)
        {
            // be careful about exceptions...
            try
            {
                // process incoming messages here
                if (msg.obj instanceof Task)
                {
                    Task runner = (Task) msg.obj;

                    // execute task
                    runner.run_.run();
                }
            }
            catch(Throwable uber)
            {
                LogFile.GetInstance().Write("JobThreads.JobThreadLooper.run Exception: error during processing of job. What(): " + uber.toString());
            }
        }
    }


    // Looper thread - tasks are queued as messages on its handler.
    static class JobThreadLooper extends Thread
    {
        boolean terminate_ = false;

        /**
         * Assigned in run() on the new thread. It stays null until that thread reaches it.
         */
        public Handler handler_;

        JobThreadLooper()
        {
        }
        
        /**
         * Kept apart from the constructor so RunLooper can hold the monitor first. That way
         * notifyAll in run() cannot fire before wait().
         */
        void StartThread()
        {
            start();
        }

        void Stop()
        {
            // flag the termination
            terminate_ = true;

            // quit the looper
            final Looper looper = handler_.getLooper();
            looper.quit();
        }

        void AddRunObject(Task r)
        {
            synchronized (this)
            {
                // add object to queue
                Message msg = Message.obtain(handler_, r.userTaskID_, r);

                // send the message
                handler_.sendMessage(msg);
            }
        }

        void RemoveAllTasks()
        {
            synchronized (this)
            {
                // removes all messages from the queue
                // need to go over all possible task id values
                for(int i = (JobThreads.USER_TASK_ID_NOT_SET); i <= lastGenerateUserTaskID_; ++ i)
                {
                    try
                    {
                        handler_.removeMessages(i);
                    }
                    catch(Throwable uber)
                    {
                    }
                }
            }
        }

        void RemoveAllPendingTasksWithID(int userTaskID)
        {
            synchronized (this)
            {
                handler_.removeMessages(userTaskID);
            }
        }

        /**
         * Only messages still queued are seen, so a task currently being handled is not reported.
         */
        boolean HasTasksInThread(int userTaskID)
        {
            synchronized (this)
            {
                return(handler_.hasMessages(userTaskID));
            }
        }

        public void run()
        {
            // prepare the looper for this thread
            Looper.prepare();

            // task handler - manages the jobs...
            handler_ = new HandlerJob();

            // looper is ready
            synchronized (this)
            {
                // Signalled after handler_ is set, waking RunLooper, which waits on this same
                // monitor.
                notifyAll();
            }

            // loop forever - the looper we created
            Looper.loop();
        }
    }



    // ---------------------------------------
    //  -- GENERIC
    
    // runs on the default thread
    public static void Run(Runnable runner)
    {
        Run(DEFAULT_THREAD_NAME, runner);
    }


    public static void Run(String threadKey, Runnable r)
    {
        Run(threadKey, r, USER_TASK_ID_NOT_SET);
    }

    public static void Run(String threadKey, Runnable r, int userTaskID)
    {
        // Lookup and creation share one lock, so two callers cannot create two threads for the
        // same key.
        synchronized (threads_)
        {
            // get the thread
            JobThread t = threads_.get(threadKey);

            // need to create?
            if (t == null)
            {
                t = new JobThread();

                // add the new thread to our store
                threads_.put(threadKey, t);
            }

            // add the thread job to our runner
            t.AddRunObject(new Task(r, userTaskID));
        }
    }


    // --

    // runs on the default looper thread
    public static void RunLooper(Runnable runner)
    {
        RunLooper(DEFAULT_THREAD_NAME, runner);
    }

    public static void RunLooper(String threadKey, Runnable r)
    {
        RunLooper(threadKey, r, USER_TASK_ID_NOT_SET);
    }

    public static void RunLooper(String threadKey, Runnable r, int userTaskID)
    {
        synchronized (threadsLooper_)
        {
            // Get the ThreadLooper thread and add the run task

            // get the thread
            JobThreadLooper t = threadsLooper_.get(threadKey);

            // need to create?
            if (t == null)
            {
                t = new JobThreadLooper();

                // wait for thread to init
                synchronized (t)
                {
                    // Started while holding t's monitor. run() blocks on notifyAll until wait()
                    // below releases it.
                    t.StartThread();

                    try
                    {
                        // The wait is bounded to 3000 ms, and interruptions are swallowed.
                        t.wait(3000);
                    }
                    catch (Throwable uber)
                    {
                        // be kind...
                    }
                }

                // store the thread
                threadsLooper_.put(threadKey, t);
            }

            // add to the task list, which will wake the looper and process the items.
            t.AddRunObject(new Task(r, userTaskID));
        }
    }


    /**
     * Only pending tasks are dropped. Tasks currently executing finish, and no thread is stopped.
     */
    public static void Reset()
    {
        // Clear pending tasks of all threads - the threads keep running.
        synchronized (threads_)
        {
            Enumeration<JobThread> iter = threads_.elements();

            while (iter.hasMoreElements())
            {
                // isolate exceptions
                try
                {
                    JobThreads.JobThread t = iter.nextElement();

                    // running object queue
                    t.RemoveAllTasks();
                }
                catch (Throwable tt)
                {
                    // ignore
                }
           }
        } // sync

        // Clear pending tasks of all Looper threads - the threads keep running.
        synchronized (threadsLooper_)
        {
            Enumeration<JobThreadLooper> iter = threadsLooper_.elements();

            while (iter.hasMoreElements())
            {
                // isolate exceptions
                try
                {
                    JobThreads.JobThreadLooper t = iter.nextElement();

                    // objects on to-do list
                    t.RemoveAllTasks();
                }
                catch (Throwable tt)
                {
                    // ignore
                }
            }
        } // sync
    }


    /**
     * The same key is looked up in both maps, so matching tasks are removed from both a plain and
     * a looper thread.
     */
    public static void RemoveAllPendingTasksWithID(String threadKey, int userTaskID)
    {
        // remove from thread's in the default queue
        synchronized (threads_)
        {
            // get the thread
            JobThread t = threads_.get(threadKey);

            // got a thread 2 remove from
            if (t != null)
            {
                t.RemoveAllPendingTasksWithID(userTaskID);
            }
        }

        // remove from Looper thread's in the looper queue
        synchronized (threadsLooper_)
        {
            // get the thread
            JobThreadLooper t = threadsLooper_.get(threadKey);

            // got a thread 2 remove from
            if (t != null)
            {
                t.RemoveAllPendingTasksWithID(userTaskID);
            }
        }
    }



    /**
     * Counts plain threads only. Looper threads are queried through HasTasksInThread.
     */
    public static int GetCountOfTasksInThreadWithoutLooper(String threadKey, int userTaskID)
    {
        // default count
        int cnt = 0;

        synchronized (threads_)
        {
            // get the thread
            JobThread t = threads_.get(threadKey);

            // got a thread to count in
            if (t != null)
            {
                cnt = t.GetCountOfTasksInThread(userTaskID);
            }
        }

        return cnt;
    }


    /**
     * Returns 2 on the first call.
     */
    public static synchronized int GenerateUserTaskID()
    {
        // get next available task id for queue
        return(++lastGenerateUserTaskID_);
    }
}
