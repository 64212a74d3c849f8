/*
 * Keeps a bounded list of ConnectionThread workers and spreads work across them, through a shared
 * static instance whose limit is three. acquire reuses an idle worker, grows the list up to the
 * limit, and otherwise falls back to the worker with the shortest queue. The other methods walk
 * every worker to clear queues, ask about or cancel requests for a listener, or cancel each
 * worker's current body. Each per-worker call swallows any Throwable, so one failing worker does
 * not stop the sweep. Every method here except the constructor and getInstance is synchronized on
 * the pool.
 */
package com.belravo.trillian.android;

import java.util.Iterator;
import java.util.Vector;

public class ConnectionPool 
{
    private static ConnectionPool instance = new ConnectionPool(3);
    private Vector connections;
    /**
     * The constructor always overwrites this initializer with its argument.
     */
    private int maxSize = 3;

    public ConnectionPool(int maxSize)
    {
        this.maxSize = maxSize;
        // The initial capacity of 2 is only a starting size; the Vector grows up to maxSize
        // entries.
        connections = new Vector(2);
    }

    public static ConnectionPool getInstance()
    {
        return instance;
    }

    public synchronized void closeAll()
    {
        Iterator iterator = connections.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ConnectionThread connectionthread = (ConnectionThread)iterator.next();
            try
            {
                connectionthread.clearQueues();
            }
            catch(Throwable throwable) { }
        } while(true);
    }

    /**
     * Returns an idle connection if there is one, otherwise a new connection while the pool
     * is not full, otherwise the connection with the fewest queued requests.
     */
    public synchronized ConnectionThread acquire()
    {
        int size = connections.size();
        ConnectionThread leastLoaded = null;
        for(int j = 0; j < size; j++)
        {
            ConnectionThread connectionthread = (ConnectionThread)connections.elementAt(j);
            // A worker counts as idle only when nothing is queued and it is not busy; the first
            // idle one in list order wins.
            if(connectionthread.getQueuedCount() <= 0 && !connectionthread.isBusy())
                return connectionthread;
            // The strict comparison keeps the earlier worker on ties, so queue counts 2, 1, 1 pick
            // the second worker.
            if(leastLoaded == null || leastLoaded.getQueuedCount() > connectionthread.getQueuedCount())
                leastLoaded = connectionthread;
        }
        if(connections.size() < maxSize)
        {
            ConnectionThread connectionthread = new ConnectionThread(null);
            connections.addElement(connectionthread);
            return connectionthread;
        }
        // This is null only when the list is empty and maxSize is zero or less.
        return leastLoaded;
    }

    public synchronized boolean hasListener(ConnectionThread.ConnectionListener connectionlistener)
    {
        Iterator iterator = connections.iterator();
        boolean flag = false;
        do
        {
            if(!iterator.hasNext())
                break;
            ConnectionThread connectionthread = (ConnectionThread)iterator.next();
            // Once one worker reports a request for the listener, the loop keeps advancing the
            // iterator but asks no further workers.
            if(flag)
                continue;
            try
            {
                flag = connectionthread.hasRequestFor(connectionlistener);
            }
            catch(Throwable throwable) { }
        } while(true);
        return flag;
    }

    public synchronized void cancelAllFor(ConnectionThread.ConnectionListener connectionlistener)
    {
        Iterator iterator = connections.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ConnectionThread connectionthread = (ConnectionThread)iterator.next();
            try
            {
                connectionthread.cancelAllFor(connectionlistener);
            }
            catch(Throwable throwable) { }
        } while(true);
    }

    public final synchronized void resetAll()
    {
        int i = connections.size();
        
        for(int j = 0; j < i; j++)
        {
            ConnectionThread connectionthread = (ConnectionThread)connections.elementAt(j);
            try
            {
                // Cancels the request each worker currently holds before dropping its queued ones.
                connectionthread.cancelRequest(connectionthread.getBody());
            }
            catch(Throwable throwable) { }
            try
            {
                connectionthread.clearQueues();
            }
            catch(Throwable throwable1) { }
        }
    }
}
