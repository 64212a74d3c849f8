/*
 * Sends HTTP requests for the logged-in session over one shared ConnectionThread and passes each
 * outcome back to TrillianAPI. sendRequest creates and resumes the thread on first use;
 * cancelRequest clears its queues, terminates it and drops it, so the next request starts a new
 * thread. Each request records the session value at send time, and replies or errors that arrive
 * after it changed are dropped.
 */
package com.belravo.trillian.android;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class HttpRequestHelper  {
    private static ConnectionThread httpRequest = null;

    public static final void cancelRequest() {
        if (httpRequest == null) return;
        httpRequest.clearQueues();
        httpRequest.terminate();
        httpRequest = null;
    }

    public static final void sendRequest(String method, String url, String file, String postdata, String cookies, Hashtable headers) {
        // Without an active login nothing is sent and no connection thread is created.
        if (!TrillianAPI.GetInstance().IsAstraLoggedIn()) return;

        if (httpRequest == null) {
            httpRequest = new ConnectionThread(null);
            httpRequest.resume();
        }

        final String session = TrillianAPI.GetInstance().GetSessionInfoResponseVar("session");
        // A null cookie string becomes empty; non-empty cookies are added to the caller's header
        // table, or to a new one when none was given.
        if (cookies == null) cookies = "";
        // The cookies go in their header; the post data is the request's body.
        if (cookies.length() > 0) {
            if (headers == null) headers = new Hashtable();
            headers.put("Cookie", cookies);
        }

        final String token_url = url;
        final String token_file = file;
        final String token_postdata = postdata;
        // Null post data is sent as an empty body.
        httpRequest.sendRequest(postdata == null ? "" : postdata, new SslCertificateHandler() {
            // Counted per request, since every call builds its own handler.
            private int errorCount = 0;

            @Override
            public boolean onError(ConnectionThread connectionThread, Object o, Object e) {
                LogFile.GetInstance().Write("OctopusHttpRequestEventHandler.ProcessHttpRequestEvent.OnResponseException Exception: " + ((Throwable) e).toString());

                errorCount++;
                // For the first four errors the handler sleeps two seconds and returns false; the
                // fifth reports HttpError with code 0 and returns true, unless the session
                // changed.
                if (errorCount >= 5) {
                    String current_session = TrillianAPI.GetInstance().GetSessionInfoResponseVar("session");
                    if (!StringUtils.equals(session, current_session)) return true;

                    if (TrillianAPI.GetInstance().IsAstraLoggedIn())
                        TrillianAPI.GetInstance().HttpError(token_url, token_file, token_postdata, 0, null, null);
                    return true;
                }

                try {
                    StringUtils.sleep(2000L);
                } catch (Throwable ignore) {
                }

                return false;
            }

            @Override
            public boolean onResponse(ConnectionThread connectionThread, int responseCode, Object o, String body, Vector v, InputStream inputStream) {
                // Logs at most the first 20 characters; a null body leaves the preview empty
                // through the catch.
                String preview = "";
                try {
                    preview = body.substring(0, Math.min(20, body.length()));
                } catch (Throwable t) {
                }

                try {
                    LogFile.GetInstance().Write("OctopusHttpRequestEventHandler.ProcessHttpRequestEvent.OnResponseData response code: " + responseCode + " response data: " + ((preview == null) ? "" : preview));

                    String current_session = TrillianAPI.GetInstance().GetSessionInfoResponseVar("session");
                    if (!StringUtils.equals(session, current_session)) return true;

                    // A 2xx code goes to HttpResponse and any other code to HttpError, each with
                    // the copied response headers and body, and only while still logged in.
                    if (responseCode >= 200 && responseCode < 300) {
                        if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
                            Hashtable headers = new Hashtable<String, String>();
                            connectionThread.copyResponseHeaders(headers);
                            TrillianAPI.GetInstance().HttpResponse(token_url, token_file, token_postdata, responseCode, headers, body);
                        }
                    } else {
                        if (TrillianAPI.GetInstance().IsAstraLoggedIn()) {
                            Hashtable headers = new Hashtable<String, String>();
                            connectionThread.copyResponseHeaders(headers);
                            TrillianAPI.GetInstance().HttpError(token_url, token_file, token_postdata, responseCode, headers, body);
                        }
                    }
                } catch (Throwable e) {
                    LogFile.GetInstance().Write("OctopusHttpRequestEventHandler.ProcessHttpRequestEvent.OnResponseData Exception: " + e.toString());
                }

                // Returns true whatever the outcome, including when handling the response threw.
                return true;
            }
        }, url, method, false, headers);
    }
}
