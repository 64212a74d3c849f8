/*
 * Runs one worker thread that sends queued HTTP and HTTPS requests one at a time and hands each
 * result to a listener on that thread. Callers add requests to a normal queue or to a priority
 * queue that is always served first. The worker takes a head, asks the listener for the body,
 * connects, writes, reads and reports progress, then uses the listener's boolean answer to remove
 * the head or leave it for another attempt. Cancellation, clearing and pausing come from other
 * threads and reach the worker through the object's monitor, the cancelledRequest field and
 * head-of-queue checks. For HTTPS the system trust and hostname checks run first, and a failure is
 * referred to the listener along with the certificate details. The instance starts paused, so
 * nothing is sent until resumeRequests, wakeUp, resume or Resume is called.
 */
package com.belravo.trillian.android;

import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class ConnectionThread implements Runnable {
    /**
     * Created with this object as its Runnable and started by the constructor; it runs run() until
     * terminate() is called or an interrupt arrives during a wait.
     */
    private final Thread worker = new Thread(this, "ConnectionThread");
    /**
     * The body the listener returned for the request in flight, or null between requests;
     * cancelRequest matches its argument against it, and run passes it to every progress, response
     * and error callback.
     */
    Object body;
    private ConnectionListener listener;
    /**
     * Only the heads of the two queues are ever worked on. A request leaves its queue only when it
     * is removed at the head, or when clearQueues or cancelAllFor removes it.
     */
    private LinkedList requestQueue;
    private LinkedList priorityQueue;
    /**
     * Written by terminate() on any thread and read by the worker outside the lock, hence
     * volatile; the worker checks it after each wait and before each request.
     */
    private volatile boolean terminated;
    /**
     * While true the worker waits; an inner pass stops before taking the next request, never in
     * the middle of one.
     */
    private boolean paused;
    /**
     * Parsed from baseUrl by setBaseUrl and used for every request that has no URL of its own.
     */
    private URL url;
    private String baseUrl;
    /**
     * The queue head being sent; the TLS callbacks read it to find their listener, and
     * cancelRequest compares against it under the lock.
     */
    Request currentRequest;
    /**
     * Both buffers hold BUFFER_SIZE bytes and are reused across requests; readBuffer also takes
     * the discarded bytes of the drain methods, which are called only from run.
     */
    byte[] readBuffer;
    byte[] writeBuffer;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set by cancelRequest under the lock. The worker clears it before taking each head and
     * compares it with currentRequest after the response arrives or in the catch block.
     */
    Request cancelledRequest;
    /**
     * Set to true when a head is taken and back to false only when the outer loop restarts, so it
     * stays true across consecutive requests until both queues are empty or the thread pauses.
     */
    boolean busy;
    /**
     * One Vector reused for every response: readServerHeaders clears and refills it before each
     * onResponse call, so its contents are replaced by the next response.
     */
    private Vector serverHeaders;
    /**
     * tlsInfo is filled by the trust manager before acceptCertificate, and fallbackTlsInfo by the
     * hostname verifier before acceptSession; both are reset at the start of each HTTPS request.
     */
    private CertificateInfo tlsInfo;
    private CertificateInfo fallbackTlsInfo;
    /**
     * Static and so shared by all instances: the wall-clock time at which any instance last opened
     * a connection, written under timeLock.
     */
    private static long lastConnectTime;
    private static Object timeLock = new Object();
    /**
     * Built once from the system trust store on the first HTTPS request of any instance, then
     * reused.
     */
    private static X509TrustManager defaultTrustManager;
    /**
     * An extra name the hostname verifier accepts in subject and alternative names; set by
     * setExpectedHost and may be null.
     */
    private String expectedHost;
    /**
     * Taken from SystemClock.elapsedRealtime() once the body is obtained, so it is monotonic and
     * unaffected by changes to the wall clock.
     */
    long requestStartTime;
    /**
     * Certificate and host details passed to acceptCertificate and acceptSession. host is the URL
     * host; expectedHost is the account name or the fixed domain string; peerHost is the name
     * given to the hostname verifier; subjectName is the CN part of the subject, or the whole
     * subject when it has no CN.
     */
    public class CertificateInfo {
        String fingerprint;
        String subjectName;
        Collection subjectAltNames;
        String host;
        String expectedHost;
        String peerHost;
    }
    /**
     * One queued request. A null url or method means the base URL or POST, and a null listener
     * means the thread's own listener.
     */
    class Request {
        /**
         * Set just before onResponse and reset when the request is taken again; getPendingCount
         * leaves out a head that has it set.
         */
        boolean completed = false;
        Object payload;
        ConnectionListener listener;
        String url;
        String method;
        Hashtable headers;
        /**
         * When true the response is not read into a string; onResponse gets a null string and the
         * open InputStream instead.
         */
        boolean discardBody;
        /**
         * The body length measured on the latest send attempt.
         */
        int sentLength;
        Request(Object pLoad, ConnectionListener f, String url, String m, boolean d, Hashtable h) {
            payload = pLoad;
            listener= f;
            this.url = url;
            method = m;
            discardBody = d;
            headers = h;
        }
    }
    /**
     * A body written in pieces rather than taken from toString(). Before each send run calls
     * reset() and then getLength(). It then calls writeChunk with BUFFER_SIZE and writeBuffer
     * until the returned count is negative, adding each count to the progress total.
     */
    public interface StreamBody {
        long writeChunk(OutputStream out, long chunkSize, byte[] tempBuffer) throws IOException;

        void reset();

        long getLength() throws IOException;
    }
    /**
     * Called on the worker thread. For onResponse, onError and onStart as called from run, true
     * removes the request from its queue, while false leaves it at the head so it is sent again on
     * the next pass.
     */
    interface ConnectionListener {
        /**
         * Called with the queued payload before every attempt; a null return means nothing is sent
         * and the request stays queued.
         */
        Object getRequestBody(ConnectionThread queue, Object lastRequestBody);
        /**
         * data is the body decoded as ISO-8859-1, or "" when no body was read. When discardBody is
         * set, data is null and data2 is the response stream, or null if no stream was opened; the
         * stream is drained and closed after the call returns.
         */
        boolean onResponse(ConnectionThread Queue, int responseCode, Object requestBody, String data, Vector serverHeaders, InputStream data2) throws ConnectionState.StrongSessionErrorException;
        void onWriteProgress(ConnectionThread Queue, Object requestBody, long totalSize, long writeOffset);
        /**
         * Given the Content-Length and the bytes read so far; called only when that length is
         * positive.
         */
        void onReadProgress(ConnectionThread Queue, Object requestBody, long totalSize, long readOffset);
        /**
         * Called when the current request turns out to be cancelled, and for each request that
         * cancelAllFor removes; cancelAllFor ignores the result.
         */
        boolean onStart(ConnectionThread Queue, Object requestBody);
        /**
         * Receives whatever was thrown during the pass, including the exception raised for a 408
         * status.
         */
        boolean onError(ConnectionThread Queue, Object requestBody, Object e);
        /**
         * Consulted only when the default hostname verifier and every name check fail; true
         * accepts the connection.
         */
        boolean acceptSession(ConnectionThread Queue, SSLSession session, CertificateInfo ti);
        /**
         * Called when the system trust manager rejects the chain, with its first certificate;
         * false makes the handshake fail with a CertificateException.
         */
        boolean acceptCertificate(ConnectionThread Queue, X509Certificate certificate, CertificateInfo ti);
    }
    /**
     * The listener of the Pascal-named callers: the same events as ConnectionListener under their
     * names, so a handler is a listener of its own and queue look-ups by handler find it.
     */
    public interface IConnectionHandler extends ConnectionListener {
        Object BeforeRequestSend(ConnectionThread con, Object request);
        /**
         * The argument order is sent then total, the reverse of onWriteProgress; the default
         * onWriteProgress swaps them.
         */
        void OnRequestProgress(ConnectionThread con, Object request, long sent, long total);
        /**
         * May throw checked exceptions. The default onResponse passes them on unchanged through
         * rethrow, so run's catch block reports them to onError.
         */
        boolean OnResponseData(ConnectionThread con, int status, Object request, String data, Vector<String> headers, InputStream in) throws Exception;
        /**
         * The default onStart forwards here, so this receives the cancellation events described
         * for onStart.
         */
        boolean OnCancelledRequest(ConnectionThread con, Object request);
        boolean OnResponseException(ConnectionThread con, Object request, Object exception);

        default void OnDownloadProgress(ConnectionThread con, Object request, long received, long total) {
        }
        /**
         * Returning false by default means a handler that does not override this rejects every
         * certificate the system trust manager rejects.
         */
        default boolean OnCheckTLSCertificate(ConnectionThread con, X509Certificate cert, CertificateInfo info) {
            return false;
        }
        /**
         * Likewise, a handler that does not override this rejects any host that fails all of the
         * verifier's own checks.
         */
        default boolean OnCheckTLSCertificateHostnameVerification(ConnectionThread con, SSLSession session, CertificateInfo info) {
            return false;
        }

        default Object getRequestBody(ConnectionThread queue, Object lastRequestBody) {
            return BeforeRequestSend(queue, lastRequestBody);
        }
        default boolean onResponse(ConnectionThread queue, int responseCode, Object requestBody, String data, Vector serverHeaders, InputStream data2) {
            try {
                return OnResponseData(queue, responseCode, requestBody, data, serverHeaders, data2);
            } catch (Exception e) {
                throw ConnectionThread.<RuntimeException>rethrow(e);
            }
        }
        default void onWriteProgress(ConnectionThread queue, Object requestBody, long totalSize, long writeOffset) {
            OnRequestProgress(queue, requestBody, writeOffset, totalSize);
        }
        default void onReadProgress(ConnectionThread queue, Object requestBody, long totalSize, long readOffset) {
            OnDownloadProgress(queue, requestBody, readOffset, totalSize);
        }
        default boolean onStart(ConnectionThread queue, Object requestBody) {
            return OnCancelledRequest(queue, requestBody);
        }
        default boolean onError(ConnectionThread queue, Object requestBody, Object e) {
            return OnResponseException(queue, requestBody, e);
        }
        default boolean acceptSession(ConnectionThread queue, SSLSession session, CertificateInfo ti) {
            return OnCheckTLSCertificateHostnameVerification(queue, session, ti);
        }
        default boolean acceptCertificate(ConnectionThread queue, X509Certificate certificate, CertificateInfo ti) {
            return OnCheckTLSCertificate(queue, certificate, ti);
        }
    }
    /**
     * The unchecked cast to T lets a checked exception leave a method that does not declare it.
     * Call sites write throw only to satisfy the compiler, because this method always throws.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
    /**
     * Creates both queues and the 200 KB buffers, then pauses before starting the worker. The
     * worker therefore waits on its first pass, and requests sent before the thread is resumed
     * stay queued.
     */
    public ConnectionThread(ConnectionListener f) {
        requestQueue = new LinkedList();
        priorityQueue = new LinkedList();
        terminated = false;
        paused = false;
        readBuffer = new byte[200*1024];
        writeBuffer = new byte[200*1024];
        busy = false;
        serverHeaders = new Vector();
        tlsInfo = new CertificateInfo();
        fallbackTlsInfo = new CertificateInfo();
        listener = f;

        pause();
        worker.start();
    }
    /**
     * Runs after the default Connection and Content-type properties are set, so an entry with the
     * same name replaces them. A key or value that is not a String throws inside the try, and that
     * entry and any later ones in the Hashtable's iteration order are not applied.
     */
    private void applyRequestHeaders(HttpURLConnection conn, Hashtable headers)
    {
        if (headers==null || conn==null)
            return;

        try
        {
            Iterator i = headers.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry en = (Map.Entry)i.next();
                conn.setRequestProperty((String)en.getKey(), (String)en.getValue());
            }
        }
        catch (Throwable t)
        {
        }
    }
    /**
     * Any response code counts as reachable. The result is false on a malformed URL, a connect
     * failure, the 10-second connect timeout, or StringUtils.isBlocked() returning true; an
     * exception from isBlocked itself is ignored. serverHeaders is cleared before connecting and,
     * on success, holds the Server header values.
     */
    public static boolean checkUrlReachable(String url, Vector serverHeaders) {
        try
        {
            if( StringUtils.isBlocked() )
                return false;
        }
        catch(Throwable t)
        {
        }

        boolean b = false;
        try
        {
            HttpURLConnection httpCon = (HttpURLConnection) new URL(url).openConnection();
            httpCon.setConnectTimeout(10*1000);
            try
            {
                if( serverHeaders!=null )
                    serverHeaders.clear();

                httpCon.connect();
                // Reading the code makes the request complete, so the headers exist before they
                // are collected.
                httpCon.getResponseCode();
                collectServerHeaders(httpCon, serverHeaders);
                b = true;
            }
            finally
            {
                try
                {
                    // Runs on success and on failure, so the connection is released either way.
                    httpCon.disconnect();
                }
                catch( Throwable t )
                {
                }
            }
        }
        catch(Throwable t)
        {
            b = false;
        }

        return b;
    }
    /**
     * Reads only the first certificate of the chain. The placeholder text set first stays in place
     * if encoding or parsing throws, and in that case subjectAltNames keeps whatever value it had
     * before.
     */
    private final void fillCertificateInfo(X509Certificate[] certificates, CertificateInfo ti) {
        ti.fingerprint = "corrupted certificate!";
        ti.subjectName = "corrupted certificate!";
        try {
            ti.fingerprint = StringUtils.fingerprintOf(certificates[0].getEncoded());
            ti.subjectName = certificates[0].getSubjectDN().getName();
            ti.subjectAltNames = certificates[0].getSubjectAlternativeNames();

            // keep only the CN part of the subject
            int j = ti.subjectName.indexOf("CN=");
            if(j >= 0) {
                // Example: "CN=h.test, O=Org" moves j past "CN=", finds k at the comma and leaves
                // "h.test". With no comma the rest of the string is taken, and with no CN the full
                // subject stays.
                j += 3;
                int k = ti.subjectName.indexOf(",",  j);
                if(k < 0)
                    k = ti.subjectName.length();
                ti.subjectName = ti.subjectName.substring(j, k);
            }
        } catch(Throwable t) {
        }
    }
    /**
     * Reads the error body to its end into readBuffer and closes it. A null connection, a missing
     * error stream or a read failure just returns.
     */
    private void drainErrorStream(HttpURLConnection c) {
        if( c==null )
            return;

        InputStream trash = null;
        try {
            trash = c.getErrorStream();
            if( trash!=null )
            {
                while( trash.read(readBuffer)>0 );
                trash.close();
            }
        } catch(Throwable t) {
        }
    }

    /**
     * The close has its own try, so it still runs after a read failure.
     */
    private void drainStream(InputStream s) {
        if( s==null )
            return;

        try {
            while( s.read(readBuffer)>0 );
        } catch(Throwable t) {
        }

        try {
            s.close();
        } catch(Throwable t) {
        }
    }
    /**
     * The per-request listener wins; with a null request or a null listener the one given to the
     * constructor is used.
     */
    private ConnectionListener listenerFor(Request rq) {
        ConnectionListener cl = null;
        if( rq!=null )
            cl = rq.listener;
        if( cl==null )
            cl = listener;
        return cl;
    }
    /**
     * Reads from the open connection, so it only has meaning while a request is in progress; run
     * calls it while building the arguments to onResponse.
     */
    private final Vector readServerHeaders() {
        return collectServerHeaders(connection, serverHeaders);
    }
    /**
     * HttpURLConnection gives the status line a null key at index 0, so in that case the scan
     * starts at 1, and it stops at the first null key. Only values of headers named Server are
     * kept, several if the response repeats that header; an exception ends the scan and keeps what
     * was gathered.
     */
    private static final Vector collectServerHeaders(HttpURLConnection c, Vector sh) {
        try {
            sh.clear();

            int i = 0;
            if( c.getHeaderFieldKey(0) == null )
                i = 1;
            String s = c.getHeaderFieldKey(i);
            while( s!= null) {
                if( StringUtils.sameText(s, "Server") ) {
                    String val = c.getHeaderField(i);
                    if( val!=null )
                        sh.add(val);
                }
                s = c.getHeaderFieldKey(++i);
            }
        } catch(Throwable t) {
        }
        return sh;
    }
    /**
     * Only the heads are compared, by identity, because the worker sends only heads. false means
     * clearQueues or cancelAllFor removed the request while it was being sent.
     */
    private final boolean isQueued(Request r) {
        boolean b = false;
        synchronized (this) {
            b = (!requestQueue.isEmpty() && requestQueue.getFirst()==r) ||
                    (!priorityQueue.isEmpty() && priorityQueue.getFirst()==r);
        }
        return b;
    }
    /**
     * Compares by identity and checks the normal queue first; if r heads neither queue, nothing
     * changes.
     */
    private final void removeFromQueue(Request r) {
        synchronized (this) {
            if( requestQueue.isEmpty()==false && requestQueue.getFirst()==r )
                requestQueue.removeFirst();
            else
            if( priorityQueue.isEmpty()==false && priorityQueue.getFirst()==r )
                priorityQueue.removeFirst();
        }
    }
    /**
     * Appends to the normal queue and wakes the worker, which still idles while paused. A null url
     * or method means the base URL or POST, and headers may be null.
     */
    public void sendRequest(Object data, ConnectionListener f, String url, String method, boolean discardBody, Hashtable headers) {
        synchronized (this) {
            LogFile.GetInstance().Write("ConnectionThread.SendRequest(): start, paused_ = " + paused + " terminated_ = " + terminated);
            requestQueue.add(new Request(data, f, url, method, discardBody, headers));
            this.notify();
            LogFile.GetInstance().Write("ConnectionThread.SendRequest(): end");
        }
    }
    /**
     * Goes to the priority queue, so it is sent before any normal request, always with the base
     * URL, POST, no extra headers and a body read into a string.
     */
    public void sendBackgroundRequest(Object data, ConnectionListener f) {
        synchronized (this) {
            priorityQueue.add(new Request(data, f, null, null, false, null));
            notify();
        }
    }
    /**
     * != compares references, so only the same String instance skips the re-parse. A malformed URL
     * updates baseUrl but leaves url at its previous value.
     */
    public void setBaseUrl(String url) {
        if(baseUrl != url) {
            baseUrl = url;
            try {
                this.url = new URL(baseUrl);
            } catch(MalformedURLException e) {
            }
        }
    }
    /**
     * The flag is set before the notify so the woken worker sees it. A request in flight runs to
     * its end, and the worker stops before taking the next one.
     */
    public void terminate() {
        terminated = true;
        synchronized (this) {
            notify();
        }
    }
    /**
     * Has the same effect as resumeRequests.
     */
    public void wakeUp() {
        paused = false;
        synchronized (this) {
            notify();
        }
    }
    public void setExpectedHost(String s)
    {
        expectedHost = s;
    }
    /**
     * A null argument cancels whatever request is current; otherwise the argument must be the
     * current body, payload or Request object, by identity. Queued requests are not touched. The
     * disconnect runs as a separate job so the caller does not wait on the network. The worker
     * then sees either an I/O exception in its catch block or cancelledRequest at its response
     * check, and calls onStart in both cases.
     */
    public void cancelRequest(Object data) {
        HttpURLConnection cnCopy = null;
        boolean b = false;
        synchronized (this) {
            // b first marks a null argument and then means there is something to cancel; with null
            // and no current request a job is still posted, with no connection to close.
            b = data==null;
            if( currentRequest!=null && (body==data || currentRequest.payload==data || currentRequest==data || b) ) {
                LogFile.GetInstance().Write("ConnectionThread.CancelCurrentSendingRequest(): Cancel action (can force next upcoming NullPointerException)");
                cancelledRequest = currentRequest;
                cnCopy = connection;
                b = true;
            }
        }
        if( b ) {
            final HttpURLConnection connToClose = cnCopy;
            BackgroundExecutor.runOnThread("ConnectionThread.JOB_THREAD_CANCEL_HTTP_CONNECTION", new Runnable() {
                @Override
                public void run() {
                    try {
                        if( connToClose!=null) {
                            connToClose.disconnect();
                        }
                    } catch(Throwable t) {
                    }
                }
            });
        }
    }
    /**
     * Empties both queues, including the head in flight, then cancels the current request; the
     * monitor is re-entrant, so cancelRequest's own synchronized block does not block here.
     * Cleared requests get no callback, unlike those removed by cancelAllFor. Because the head is
     * gone, the worker drops the response at its isQueued check, or reports a cancel from the
     * catch block.
     */
    public void clearQueues() {
        synchronized (this) {
            requestQueue.clear();
            priorityQueue.clear();
            cancelRequest(null);
        }
    }
    /**
     * Reads the connection of the request in flight, and run sets that connection to null after
     * onResponse returns, so this only yields headers when called from inside onResponse.
     * Otherwise the NullPointerException is caught and the table is left empty. A repeated header
     * keeps its last value.
     */
    public final void copyResponseHeaders(Hashtable headersDestination) {
        try {
            headersDestination.clear();
            HttpURLConnection c = connection;

            int i = 0;
            if( c.getHeaderFieldKey(0)==null )
                i=1;
            String s = c.getHeaderFieldKey(i);
            while( s!= null) {
                String val = c.getHeaderField(i);
                if( val!=null )
                    headersDestination.put(s, val);
                s = c.getHeaderFieldKey(++i);
            }
        } catch(Throwable t) {
        }
    }
    /**
     * Works like copyResponseHeaders but stores keys in lower case, so "Content-Type" becomes
     * "content-type" whatever casing the server used.
     */
    public final void copyLowerCaseHeaders(Hashtable headersDestination) {
        try {
            headersDestination.clear();
            HttpURLConnection c = connection;

            int i = 0;
            if( c.getHeaderFieldKey(0)==null )
                i=1;
            String s = c.getHeaderFieldKey(i);
            while( s!= null) {
                String val = c.getHeaderField(i);
                if( val!=null )
                    headersDestination.put(s.toLowerCase(), val);
                s = c.getHeaderFieldKey(++i);
            }
        } catch(Throwable t) {
        }
    }
    public Object getBody() {
        return body;
    }
    public String getBaseUrl() {
        return baseUrl;
    }
    /**
     * Counts both queues minus any head already answered. Example: a normal queue of 3 whose head
     * is completed and a priority queue of 1 that is not gives 4 - 1 = 3.
     */
    public int getPendingCount() {
        int c = 0;
        synchronized (this) {
            c = requestQueue.size() + priorityQueue.size();
            if( requestQueue.isEmpty()==false )
                c -= ((Request)requestQueue.getFirst()).completed?1:0;
            if( priorityQueue.isEmpty()==false )
                c -= ((Request)priorityQueue.getFirst()).completed?1:0;
        }
        return c;
    }
    /**
     * Includes heads that are being sent or have been answered but not yet removed.
     */
    public int getQueuedCount() {
        int c = 0;
        synchronized (this) {
            c = requestQueue.size() + priorityQueue.size();
        }
        return c;
    }
    /**
     * Compares each Request's own listener by identity, not the fallback from listenerFor, so
     * requests queued with a null listener match only a null argument.
     */
    public boolean hasRequestFor(ConnectionListener ls) {
        boolean b = false;
        synchronized (this) {
            for( int i=requestQueue.size()-1; i>=0; --i ) {
                if( ((Request)requestQueue.get(i)).listener==ls ) {
                    b = true;
                    break;
                }
            }
            if(b == false)
            {
                for( int i=priorityQueue.size()-1; i>=0; --i ) {
                    if( ((Request)priorityQueue.get(i)).listener==ls ) {
                        b = true;
                        break;
                    }
                }
            }
        }
        return b;
    }
    public boolean isBusy()
    {
        return busy;
    }

    /**
     * Waits on the monitor while both queues are empty or the thread is paused, then works through
     * heads until the queues are empty, the thread pauses or it is terminated. Each pass takes a
     * head, gets its body, builds the connection with TLS hooks for HTTPS, sends, reads and
     * reports. An interrupt during the wait ends the thread.
     */
    @Override
    public void run() {
        Request r = null;
        boolean reQueue = false;

        while(!terminated) {
            busy = false;
            body = null;
            r = currentRequest = null;
            try {
                synchronized(this) {
                    // The wait is skipped when work is queued and the thread is not paused, so a
                    // notify sent while the worker was busy is not lost.
                    if((requestQueue.isEmpty() && priorityQueue.isEmpty()) || paused == true)
                        this.wait();
                }
            } catch(InterruptedException e) {
                return;
            }
            if(terminated)
                break;
            if(paused == true)
                continue;

            while( !requestQueue.isEmpty() || !priorityQueue.isEmpty() ) {
                body = null;
                if(terminated)
                    return;
                if(paused == true)
                    break;
                // Reset on every pass. A continue inside the try skips the removal block at the
                // end, so those paths leave the request in place unless they removed it
                // themselves.
                reQueue = false;
                try {
                    synchronized(this)
                    {
                        // Cleared before each head so that an earlier cancel cannot match the
                        // request taken now.
                        cancelledRequest = null;
                        if( !priorityQueue.isEmpty() )
                            r = currentRequest = (Request)priorityQueue.getFirst();
                        else
                        if( !requestQueue.isEmpty() )
                            r = currentRequest = (Request)requestQueue.getFirst();
                        else
                            continue; //isEmpty, continue to 'while'
                        busy = true;
                        r.completed = false;
                    }
                    ConnectionListener cl = listenerFor(r);
                    // With no body the request stays at the head and the loop makes another pass.
                    if( (body=cl.getRequestBody(this, currentRequest.payload))==null )
                        continue;
                    requestStartTime = SystemClock.elapsedRealtime();

                    String method = currentRequest.method;
                    if( method==null )
                        method = "POST";
                    String baseU = baseUrl;
                    URL u = url;

                    // The request's own URL is used when it is non-null and differs from baseUrl.
                    // When MediaServerDownloader reports that a media token is needed, its own URL
                    // for the request is used instead. A malformed URL leaves the base URL in use.
                    if( currentRequest.url!=null && !StringUtils.sameText(baseU, currentRequest.url) )
                        try {
                            if( MediaServerDownloader.WeKnowThatWeNeedToUseMediaAuthTokenToGetContent(currentRequest.url) ) {
                                String authUrl = MediaServerDownloader.GetTrillianMediaUrlWithPort(currentRequest.url);
                                u = new URL(authUrl);
                                baseU = authUrl;
                            } else {
                                u = new URL(currentRequest.url);
                                baseU = currentRequest.url;
                            }
                        } catch(MalformedURLException e) {
                        }

                    int n = baseU.indexOf('?');
                    if(n>=0)
                        baseU = baseU.substring(0, n);
                    LogFile.GetInstance().Write("ConnectionThread Before opening connection: URL = " + baseU);
                    System.currentTimeMillis();
                    synchronized(timeLock) {
                        lastConnectTime = System.currentTimeMillis();
                    }

                    connection = (HttpURLConnection)u.openConnection();
                    // A connect timeout of 10 s and a read timeout of 40 s; hitting either throws,
                    // and the request goes to onError.
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(40 * 1000);

                    String expHost = u.getHost();

                    if( connection instanceof HttpsURLConnection ) {
                        HttpsURLConnection https = (HttpsURLConnection)connection;

                        // Resetting both info objects keeps a previous request's details out of
                        // this request's callbacks.
                        tlsInfo.host = expHost;
                        tlsInfo.expectedHost = expHost;
                        tlsInfo.fingerprint = null;
                        tlsInfo.subjectName = null;
                        tlsInfo.peerHost = null;

                        fallbackTlsInfo.host = expHost;
                        fallbackTlsInfo.expectedHost = expHost;
                        fallbackTlsInfo.fingerprint = null;
                        fallbackTlsInfo.subjectName = null;
                        fallbackTlsInfo.peerHost = null;

                        //get user expected host
                        try
                        {
                            // A non-empty account name replaces the URL host as expectedHost in
                            // both objects; otherwise the fixed domain string is used. If the
                            // lookup throws, the URL host stays.
                            String exptc = StringUtils.nonEmptyOrNull(TrillianAPI.GetInstance().GetAstraAccountName());
                            if( exptc!=null ) {
                                tlsInfo.expectedHost = exptc;
                                fallbackTlsInfo.expectedHost = exptc;
                            } else {
                                tlsInfo.expectedHost = "trillian.im";
                                fallbackTlsInfo.expectedHost = "trillian.im";
                            }
                        }
                        catch(Throwable t)
                        {
                        }

                        // Takes the first X509TrustManager from the factory initialized with a
                        // null KeyStore, which means the system default store.
                        if( defaultTrustManager==null ) {
                            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            trustManagerFactory.init((KeyStore)null); //system default trust store
                            TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
                            for( TrustManager m: trustManagers ) {
                                if( m instanceof X509TrustManager ) {
                                    defaultTrustManager = (X509TrustManager)m;
                                    break;
                                }
                            }
                        }

                        // falls back to the listener when the default trust manager rejects the chain
                        TrustManager mgrs[] = { new X509TrustManager() {
                            // Fills tlsInfo from the chain and asks the current request's
                            // listener. A refusal aborts the handshake, the failure reaches run's
                            // catch block, and from there onError.
                            private void confirmWithListener(X509Certificate[] certificates, String authType) throws CertificateException {
                                fillCertificateInfo(certificates, tlsInfo);
                                ConnectionListener lst = listenerFor(currentRequest);
                                if( !lst.acceptCertificate(ConnectionThread.this, certificates[0], tlsInfo) )
                                    throw new CertificateException("Trillian TLS check: self-signed SSL certificate was manually marked as \"not trusted\"");
                            }

                            @Override
                            public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                                try {
                                    if( defaultTrustManager!=null )
                                        defaultTrustManager.checkClientTrusted(certificates, authType);
                                } catch(Throwable t) {
                                    confirmWithListener(certificates, authType);
                                }
                            }

                            // Any Throwable from the default check, not only a
                            // CertificateException, passes the decision to the listener.
                            @Override
                            public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                                try {
                                    if( defaultTrustManager!=null )
                                        defaultTrustManager.checkServerTrusted(certificates, authType);
                                } catch(Throwable t) {
                                    confirmWithListener(certificates, authType);
                                }
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        } };
                        // A new context is built for each HTTPS request and set only on this
                        // connection, so other connections keep the default socket factory.
                        SSLContext context = SSLContext.getInstance("TLS");
                        context.init(null, mgrs, new SecureRandom());
                        ((HttpsURLConnection)connection).setSSLSocketFactory(context.getSocketFactory());

                        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                        HostnameVerifier hv = new HostnameVerifier() {
                            // Example with peerHost "h.test": ("h.test", "h.test") and
                            // ("*.h.test", "h.test") both return true, while any call whose second
                            // argument is not "h.test" returns false whatever the first argument
                            // is.
                            private boolean wildcardCheck(String expectedMatch, String wildcard)
                            {
                                boolean wild = false;
                                // a name counts only when it is the host actually contacted
                                if( expectedMatch==null || wildcard==null || !StringUtils.equalsIgnoreCase(wildcard, fallbackTlsInfo.peerHost) )
                                    return false;

                                if( StringUtils.sameText(expectedMatch, wildcard) ) {
                                    return true;
                                }

                                wild = StringUtils.sameText(expectedMatch, "*."+wildcard);
                                return wild;
                            }
                            // Stores the hostname first because wildcardCheck compares against it.
                            // A null default verifier counts as a pass and an exception from it as
                            // a failure.
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                boolean b = false;
                                fallbackTlsInfo.peerHost = hostname;
                                try
                                {
                                    b = defaultVerifier!=null ? defaultVerifier.verify(hostname, session) : true;
                                }
                                catch(Throwable t)
                                {
                                }

                                if( b == false ) {
                                    try {
                                        // The peer chain is read only after the default check
                                        // fails, to fill fallbackTlsInfo for the name checks and
                                        // for acceptSession.
                                        X509Certificate[] certChain = (X509Certificate[]) session.getPeerCertificates();
                                        fillCertificateInfo(certChain, fallbackTlsInfo);
                                    } catch(Throwable t) {
                                    }

                                    try
                                    {
                                        String exptc = StringUtils.nonEmptyOrNull(TrillianAPI.GetInstance().GetAstraAccountName());
                                        // The subject CN is tried against the fixed domain string,
                                        // then the account name, then expectedHost; alternative
                                        // names are tried only if all three fail.
                                        if( wildcardCheck(fallbackTlsInfo.subjectName, "trillian.im") ) {
                                            b = true;
                                        } else
                                        if( exptc!=null && wildcardCheck(fallbackTlsInfo.subjectName, exptc) ) {
                                            b = true;
                                        } else
                                        if( expectedHost!=null && wildcardCheck(fallbackTlsInfo.subjectName, expectedHost) ) {
                                            b = true;
                                        } else
                                        if( fallbackTlsInfo!=null && fallbackTlsInfo.subjectAltNames!=null ) {
                                            Iterator it = fallbackTlsInfo.subjectAltNames.iterator();
                                            while(it.hasNext()) {
                                                // getSubjectAlternativeNames returns each entry as a
                                                // list of an Integer type followed by a value, read
                                                // here in pairs; types 1 and 2 are email and DNS
                                                // names, and they are compared only with
                                                // expectedHost.
                                                List l = (List)it.next();
                                                int i=0;
                                                while( i<l.size() ) {
                                                    Integer type = (Integer)l.get(i++);
                                                    Object o = (Object)l.get(i++);
                                                    if( (type==1 || type==2) && (o instanceof String) ) {
                                                        if( wildcardCheck((String)o, expectedHost) ) {
                                                            b = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if( b )
                                                    break;
                                            }
                                        }
                                    }
                                    catch(Throwable t)
                                    {
                                    }

                                    // The listener has the last word and sees the same
                                    // fallbackTlsInfo that the checks filled.
                                    if( b==false ) {
                                        //ask the listener
                                        ConnectionListener cl = listenerFor(currentRequest);
                                        if( !cl.acceptSession(ConnectionThread.this, session, ConnectionThread.this.fallbackTlsInfo) )
                                            b = false;
                                        else
                                            b = true;
                                    }
                                }
                                return b;
                            }
                        };
                        https.setHostnameVerifier(hv);
                    }
                    // An unknown method name makes setRequestMethod throw, which sends the request
                    // to onError.
                    connection.setRequestMethod(method);
                    // These defaults come before applyRequestHeaders so that the request's own
                    // headers can replace them.
                    if( StringUtils.sameText(method, "POST") ) {
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=utf-8");
                    } else
                    if( StringUtils.sameText(method, "HEAD") ) {
                        connection.setRequestProperty("Connection", "Keep-Alive");
                    } else
                    if( StringUtils.sameText(method, "PUT") ) {
                        connection.setRequestProperty("Connection", "Keep-Alive");
                    }
                    applyRequestHeaders(connection, currentRequest.headers);

                    // If the request was removed while getRequestBody or the setup ran, the pass
                    // ends without connecting.
                    if(getQueuedCount() > 0 && isQueued(currentRequest)) {
                        int length = 0;

                        // message stays empty for a StreamBody; otherwise toString() is encoded in
                        // the default charset, and its length drives Content-Length and progress.
                        byte[]   message = new byte[0];
                        if( body instanceof StreamBody )
                        {
                            StreamBody stream = (StreamBody)body;
                            stream.reset();
                            length = (int)stream.getLength();
                        }
                        else
                        {
                            message = body.toString().getBytes();
                            length = message.length;
                        }
                        currentRequest.sentLength = length;
                        // Bodies of at least BUFFER_SIZE get a progress report at 0 before any
                        // writing starts.
                        if(length>=BUFFER_SIZE )
                            listenerFor(currentRequest).onWriteProgress(ConnectionThread.this, body, length, 0);
                        if( StringUtils.sameText(method, "POST") || StringUtils.sameText(method, "PUT") ) {			//write POST fields
                            connection.setDoOutput(true);

                            // Sends Content-Length and streams without buffering the whole body,
                            // so the bytes written must add up to length.
                            connection.setFixedLengthStreamingMode(length);

                            connection.connect();

                            outputStream = new BufferedOutputStream(connection.getOutputStream());
                            if( body instanceof StreamBody )
                            {
                                int written = 0;
                                int total = 0;
                                listenerFor(currentRequest).onWriteProgress(ConnectionThread.this, body, length, 0);
                                // Example: a 500000-byte stream returning 204800, 204800, 90400
                                // and then -1 reports 204800, 409600 and then 409600 again,
                                // because once total equals length the last chunk is subtracted;
                                // the 100% report comes only after the response code.
                                while (written >= 0 )
                                {
                                    written = (int) (((StreamBody) body).writeChunk(outputStream, BUFFER_SIZE, writeBuffer));
                                    if(written <0) break;
                                    total +=written;
                                    listenerFor(currentRequest).onWriteProgress(ConnectionThread.this, body,
                                            length, (total != (int)length) ? (int)total : (int)(length - written));
                                }
                            }
                            else
                            if (length < BUFFER_SIZE)
                                outputStream.write(message);
                            else {
                                //notify starting progress
                                listenerFor(currentRequest).onWriteProgress(ConnectionThread.this, body, length, 0);
                                //transmit the message in chunks
                                int offset = 0;
                                // Example: 460800 bytes go out as 204800, 204800 and 51200,
                                // reported as 204800, 409600 and then 409600 again, with full
                                // progress reported after the response code.
                                while(offset < length) {
                                    int todo = Math.min(length - offset, BUFFER_SIZE);
                                    outputStream.write(message, offset, todo);
                                    offset += todo;
                                    listenerFor(currentRequest).onWriteProgress(ConnectionThread.this,body,
                                            length,  (offset != (int)length) ? (int)offset : (int)(offset - todo));
                                }
                            }
                            outputStream.flush();
                        } else {
                            // Other methods send no body; the body served only to set the length
                            // and progress.
                            connection.setDoOutput(false);
                            // a HEAD answer has no body anyway; the JDK's HttpURLConnection (unlike Android's) gives
                            // no response code at all when input is switched off
                            connection.connect();
                        }

                        // Blocks until the status line arrives; after that, full write progress is
                        // reported for every method.
                        int hr = connection.getResponseCode();
                        listenerFor(currentRequest).onWriteProgress(ConnectionThread.this, body, length, length);

                        String received = "";
                        // A 408 drains the error body and throws, so the request takes the onError
                        // path.
                        if( hr == 408 ) {
                            drainErrorStream(connection);
                            throw new Exception("Server returned 408 Request Timeout");
                        }

                        // Example: a 204 without Content-Length reads nothing and received stays
                        // "". For a status of 400 or more with a positive length, getInputStream
                        // throws, and the request goes to onError.
                        if(( StringUtils.sameText(method, "POST") || StringUtils.sameText(method, "PUT") || StringUtils.sameText(method, "GET") ) &&
                                (hr == 200 || hr == 201 || connection.getContentLength() > 0) ) {
                            int l = 0;
                            byte[] buffer = readBuffer;
                            StringBuilder sb = null;
                            inputStream = connection.getInputStream();
                            // With discardBody set the stream is left unread so it can be handed
                            // to onResponse.
                            if(!currentRequest.discardBody) {
                                l = connection.getContentLength();

                                // Example: a length of 300000 gets a 300001-byte buffer, so after
                                // 300000 bytes there is still room and the next read returns -1
                                // without the buffer growing; shorter bodies use readBuffer.
                                if( l>= BUFFER_SIZE )
                                    buffer = new byte[l+1];

                                if(l > 0) {
                                    int index = 0;
                                    int offset = buffer.length;
                                    while(true) {
                                        int sent = inputStream.read(buffer,  index,  offset-index);
                                        if(sent < 0)
                                            break;
                                        index += sent;
                                        // A body longer than the buffer doubles it, copying what
                                        // has been read so far.
                                        if(offset <= index) {	//to increment buffer size if it is necessary
                                            byte[] temp = new byte[offset * 2];
                                            java.lang.System.arraycopy(buffer, 0, temp, 0, offset);
                                            buffer = temp;
                                            offset = buffer.length;
                                        }
                                        listenerFor(currentRequest).onReadProgress(ConnectionThread.this, body, l, index);
                                    }
                                    // ISO-8859-1 maps each byte to one char, so the bytes can be
                                    // recovered unchanged from the string.
                                    received = new String( buffer, 0, index, "ISO-8859-1");
                                } else {
                                    // Taken when Content-Length is unknown or 0; since ISO-8859-1
                                    // is single-byte, decoding each chunk separately cannot split
                                    // a character.
                                    sb = new StringBuilder();
                                    int sent = 0;
                                    while(true)
                                    {
                                        sent = inputStream.read(buffer);
                                        if(sent < 0) break;
                                        if(sent > 0)
                                            sb.append(new String( buffer, 0, sent, "ISO-8859-1" ));
                                    }
                                    received = sb.toString();
                                }
                            }
                        }

                        if(getQueuedCount() > 0 && isQueued(currentRequest)) { //the request is still at the head of its queue
                            boolean cancelTheCurrentRequest = false;
                            synchronized(this)
                            {
                                // Read under the lock because cancelRequest writes the field from
                                // another thread.
                                cancelTheCurrentRequest = cancelledRequest==currentRequest;
                            }
                            if( cancelTheCurrentRequest ) {
                                drainStream(inputStream);
                                ConnectionListener lst1 = listenerFor(currentRequest);
                                // On true the request is removed; on false it stays at the head
                                // and is sent again. The continue skips the removal block at the
                                // end either way.
                                if(lst1.onStart(ConnectionThread.this, body)) {
                                    body = null;
                                    removeFromQueue(cancelledRequest);
                                    currentRequest = null;
                                    cancelledRequest = null;
                                }
                                continue;
                            } else
                                currentRequest.completed = true;
                            ConnectionListener l1 = listenerFor(currentRequest);
                            reQueue = l1.onResponse(ConnectionThread.this, hr, body, currentRequest.discardBody ? null : received, readServerHeaders(), currentRequest.discardBody ? inputStream : null);
                            // Runs after the callback, so a listener given the stream can read it
                            // only during the call.
                            drainStream(inputStream);
                        } else {
                            drainStream(inputStream);
                            LogFile.GetInstance().Write("ConnectionThread Queue is empty(has been cleared), ignoring received data");
                            continue;
                        }
                    }
                    else {
                        continue;
                    }
                } catch (Throwable t) {
                    // Catches anything thrown during the pass, including listener exceptions and
                    // the 408 exception.
                    LogFile.GetInstance().Write("ConnectionThread.run Exception: Error during I/O operation. What(): " +  t.toString());
                    drainErrorStream(connection);
                    int err = 0;
                    // A cancel makes the disconnect surface here as an I/O failure, so onStart is
                    // told instead of onError.
                    if( cancelledRequest==currentRequest ) {
                        ConnectionListener lst1 = listenerFor(currentRequest);
                        reQueue = lst1.onStart(ConnectionThread.this, body);
                        err = 0;
                    } else {
                        ConnectionListener lst2 = listenerFor(currentRequest);
                        reQueue = lst2.onError(ConnectionThread.this, body, t);
                        err = 1;
                    }
                    if( err != 0 && cancelledRequest==currentRequest ) { //cancelled while the error was being reported
                        reQueue = listenerFor(currentRequest).onStart(ConnectionThread.this, body) || reQueue;
                    }
                } finally {
                    // Runs on every path, including continue, so after each pass the connection
                    // and streams are null and the copy header methods find nothing.
                    try {
                        if(outputStream != null)
                            outputStream.close();
                    } catch(Throwable t) {
                    }
                    try {
                        if(inputStream != null)
                            inputStream.close();
                    } catch(Throwable t) {
                    }
                    drainErrorStream(connection);
                    connection = null;
                    inputStream = null;
                    outputStream = null;
                }
                // true from the listener removes the request, but only if it is still the head of
                // its queue.
                if( reQueue )
                {
                    synchronized (this) {
                        body = null;
                        removeFromQueue(currentRequest);
                        currentRequest = null;
                        cancelledRequest = null;
                    }
                }
            }
        }
    }
    /**
     * The function receives each Request of the normal queue and then of the priority queue and
     * must return a Boolean. Because apply is on the left of ||, every request is visited even
     * after a match.
     */
    public boolean anyRequestMatches(Function e) {
        boolean b = false;
        synchronized (this) {
            Iterator it = requestQueue.iterator();
            while(it.hasNext()) {
                b = ((Boolean)e.apply((Request)it.next())).booleanValue() || b;
            }
            it = priorityQueue.iterator();
            while(it.hasNext()) {
                b = ((Boolean)e.apply((Request)it.next())).booleanValue() || b;
            }
        }
        return b;
    }
    /**
     * Takes effect before the next request; the request in flight runs to its end.
     */
    public void pause() {
        paused = true;
    }
    /**
     * Cancels the request in flight if its own listener matches, then removes every queued request
     * with that listener from both queues. onStart is called with each removed payload, and its
     * result and any exception are ignored. The head in flight is removed too, so its response is
     * dropped at the worker's isQueued check.
     */
    public void cancelAllFor(ConnectionListener lst) {
        try {
            if( currentRequest!=null && currentRequest.listener==lst )
                cancelRequest(body);
        } catch(Throwable t) {
        }
        synchronized (this) {
            // Walking from the back keeps the lower indices valid after remove(i).
            for(int i=requestQueue.size()-1; i>=0; --i) {
                if( ((Request)requestQueue.get(i)).listener == lst ) {
                    try {
                        ConnectionListener cl = listenerFor(((Request)requestQueue.get(i)));
                        cl.onStart(ConnectionThread.this, ((Request)requestQueue.get(i)).payload);
                    } catch(Throwable t) {
                    }
                    requestQueue.remove(i);
                }
            }
            for(int i=priorityQueue.size()-1; i>=0; --i) {
                if(((Request)priorityQueue.get(i)).listener == lst) {
                    try {
                        ConnectionListener cl = listenerFor(((Request)priorityQueue.get(i)));
                        cl.onStart(ConnectionThread.this, ((Request)priorityQueue.get(i)).payload);
                    } catch(Throwable t) {
                    }
                    priorityQueue.remove(i);
                }
            }
        }
    }
    public void resume() {
        resumeRequests();
    }
    public void resumeRequests() {
        paused = false;
        synchronized (this) {
            notify();
        }
    }
    /**
     * Each overload fills one more default, a null URL, a null method, false for discardBody and
     * null headers, before reaching sendRequest.
     */
    public void sendPlainRequest(Object data, ConnectionListener f) {
        sendRequestWithType(data, f, null, null);
    }
    public void sendRequestWithType(Object data, ConnectionListener f, String url, String method) {
        sendRequestWithFlag(data, f, url, method, false);
    }
    public void sendRequestWithFlag(Object data, ConnectionListener f, String url, String method, boolean discardBody) {
        sendRequest(data, f, url, method, discardBody, null);
    }
    // The same requests under the Pascal names their older callers use
    public void SendRequest(Object data, IConnectionHandler h) {
        sendPlainRequest(data, h);
    }
    public void SendRequest(Object data, IConnectionHandler h, String url, String method) {
        sendRequestWithType(data, h, url, method);
    }
    public void SendRequest(Object data, IConnectionHandler h, String url, String method, boolean discardBody) {
        sendRequestWithFlag(data, h, url, method, discardBody);
    }
    public void SendRequest(Object data, IConnectionHandler h, String url, String method, boolean discardBody, Hashtable headers) {
        sendRequest(data, h, url, method, discardBody, headers);
    }
    public void SetServerURL(String url) {
        setBaseUrl(url);
    }
    public String GetServerURL() {
        return getBaseUrl();
    }
    public void Resume() {
        resumeRequests();
    }
    public void Pause() {
        pause();
    }
    /**
     * The body of the request in flight, or null when idle.
     */
    public Object GetSendingRequestData() {
        return getBody();
    }
    public void CancelCurrentSendingRequest(Object data) {
        cancelRequest(data);
    }
    public void ClearAllPendingRequests() {
        clearQueues();
    }
    /**
     * Works because IConnectionHandler extends ConnectionListener, so a handler is stored and
     * compared as a queue listener.
     */
    public void RemoveRequestByHandler(IConnectionHandler h) {
        cancelAllFor(h);
    }
    public boolean HasRequestByHandler(IConnectionHandler h) {
        return hasRequestFor(h);
    }
    public int GetTotalRequestNumber() {
        return getQueuedCount();
    }
    public boolean IsProcessingRequest() {
        return isBusy();
    }
    /**
     * Like copyLowerCaseHeaders, this yields headers only when called from inside onResponse.
     */
    public void GetHttpHeadersWithLowercasedKeys(Hashtable headersDestination) {
        copyLowerCaseHeaders(headersDestination);
    }
    /**
     * 200 KB: the size of both buffers, the chunk size for writes, and the length from which
     * progress is reported in chunks and a body gets its own read buffer.
     */
    private static final int BUFFER_SIZE = 200*1024;
}
