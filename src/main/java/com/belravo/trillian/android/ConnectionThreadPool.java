/*
 * Hands out ConnectionThread objects from a pool that is created lazily and grows up to a maximum,
 * through a process-wide instance capped at three. GetConnection prefers an idle thread, then
 * creates a new one while under the cap, and otherwise shares the least-loaded thread. Bulk
 * operations apply the same call to every pooled thread and swallow each thread's errors. All
 * public methods except GetInstance synchronize on the pool.
 */
package com.belravo.trillian.android;

import java.util.Vector;

public class ConnectionThreadPool
{
    public ConnectionThreadPool(int maxCount) {
        maxCount_ = maxCount;
    }

    public static ConnectionThreadPool GetInstance() {
        return singelton_;
    }

    /**
     * Cancels each thread's current send and clears its queue; the threads stay pooled for reuse.
     */
    public final synchronized void Reset()
    {
        int size = cons_.size();
        for (int i = 0; i < size; i++)
        {
            ConnectionThread con = cons_.elementAt(i);
            try { con.CancelCurrentSendingRequest(con.GetSendingRequestData()); } catch (Throwable e) {}
            try { con.ClearAllPendingRequests(); } catch (Throwable e) {}
        }
    }

    /**
     * Idle means no queued requests and none in progress. With a cap of 3 and loads 2 and 1, a
     * third thread is created. With loads 2, 1 and 4, the thread with 1 is returned. Ties keep the
     * earlier thread because the comparison is strict.
     */
    public synchronized ConnectionThread GetConnection()
    {
        ConnectionThread foundFallback = null;
        int size = cons_.size();
        for (int i = 0; i < size; i++)
        {
            ConnectionThread con = cons_.elementAt(i);
            if (con.GetTotalRequestNumber() <= 0 && !con.IsProcessingRequest()) { return con; }
            if (foundFallback == null || foundFallback.GetTotalRequestNumber() > con.GetTotalRequestNumber()) { foundFallback = con; }
        }
        if (cons_.size() < maxCount_) { // if a new one can be created
            ConnectionThread con = new ConnectionThread(null);
            cons_.addElement(con);
            return con;
        }
        return foundFallback;
    }

    public synchronized void ClearAllPendingRequests()
    {
        for (ConnectionThread con : cons_)
        {
            try { con.ClearAllPendingRequests(); } catch (Throwable e) {}
        }
    }

    public synchronized void RemoveRequestByHandler(ConnectionThread.IConnectionHandler handler)
    {
        for (ConnectionThread con : cons_)
        {
            try { con.RemoveRequestByHandler(handler); } catch (Throwable e) {}
        }
    }

    public synchronized boolean HasRequestByHandler(ConnectionThread.IConnectionHandler handler)
    {
        boolean hasOne = false;
        for (ConnectionThread con : cons_)
        {
            // Once a match is found the remaining threads are not queried; a thread that throws
            // counts as not holding a request.
            if (!hasOne)
            {
                try { hasOne = con.HasRequestByHandler(handler); } catch (Throwable e) { hasOne = false; }
            }
        }
        return hasOne;
    }

    private Vector<ConnectionThread> cons_ = new Vector<ConnectionThread>(2);
    private static ConnectionThreadPool singelton_ = new ConnectionThreadPool(3);
    /**
     * Field initializers run before the constructor body, so the constructor argument replaces
     * this default.
     */
    private int maxCount_ = 3;
}
