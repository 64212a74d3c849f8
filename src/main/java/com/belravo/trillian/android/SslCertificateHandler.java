/*
 * Implements a connection listener whose certificate and session checks return true only for input
 * the user has already approved through a dialog. acceptCertificate looks up the fingerprint, and
 * acceptSession looks up the fingerprint together with the peer host, in ';'-separated lists read
 * from GlobalPersistentStorage. On a miss, each check queues a non-cancelable accept/reject dialog
 * through ActivityQueue and returns false at once. Pressing accept appends the entry on
 * BackgroundExecutor, so a later check on the same input finds it. The two static Vectors are
 * parsed again from the stored string on every lookup and are locked on themselves.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SSLSession;

/**
 * Connection listener that asks the user before accepting an unknown certificate or a hostname
 * mismatch. Accepted choices are kept in GlobalPersistentStorage as ';'-separated strings.
 */
public abstract class SslCertificateHandler
    implements ConnectionThread.ConnectionListener {
    /**
     * Request codes are obtained once, when the class loads, one per dialog kind, and are passed
     * to ActivityQueue.requestDialog with the matching factory.
     */
    private static final int certificateDialogId = ActivityQueue.nextRequestCode();
    private static final int hostnameDialogId = ActivityQueue.nextRequestCode();

    /**
     * Parsed form of one stored "fingerprint|encodedHostName" entry; hostName holds the decoded
     * value.
     */
    private class AcceptedHostPair {
        String fingerprint;
        String hostName;

    }

    /**
     * Scratch lists shared by all instances. Each lookup clears and refills them from the stored
     * string, so they only reflect the last string parsed. Every access in this class holds the
     * Vector's own lock.
     */
    private static Vector acceptedHosts = new Vector(3);
    private static Vector acceptedHostPairs = new Vector(5);
    /**
     * Returns the stored list with the fingerprint appended, or the input unchanged when the
     * fingerprint is already present; the caller must write the result back. For example, "aa;bb"
     * with "cc" becomes "aa;bb;cc;", and null becomes ";cc;", whose leading empty entry is skipped
     * when parsed. If an exception occurs, the string is returned as built so far.
     */
    private String addAcceptedHost(
        String acceptedHostString,
        String fingerprint) {
        // isHostAccepted locks the same Vector; Java monitors are reentrant, so the nested call
        // does not block.
        synchronized (acceptedHosts) {
            try {
                if (!isHostAccepted(acceptedHostString, fingerprint)) {
                    if (acceptedHostString == null) {
                        acceptedHostString = "";
                    }

                    // Guarantees a separator before the new entry, so it is not glued onto the
                    // previous fingerprint.
                    if (!acceptedHostString.endsWith(";")) {
                        acceptedHostString = acceptedHostString + ";";
                    }

                    acceptedHostString = acceptedHostString + fingerprint + ";";
                }

            } catch (Throwable t) {
            }

            return acceptedHostString;
        }
    }

    /**
     * Uses the same append scheme as addAcceptedHost, but each entry is the fingerprint, '|', and
     * the encoded host name, so approval is tied to one host. For example, "" with "ab" and host h
     * becomes ";ab|" + encodeValue(h) + ";". encodeValue here must stay the inverse of the
     * decodeValue used when parsing, or stored pairs will never match.
     */
    private String addAcceptedHostPair(
        String acceptedHostString,
        String fingerprint,
        String hostNameInCertificate) {
        synchronized (acceptedHostPairs) {
            try {
                if (!isHostPairAccepted(
                        acceptedHostString,
                        fingerprint,
                        hostNameInCertificate)) {
                    if (acceptedHostString == null)
                        acceptedHostString = "";

                    if (!acceptedHostString.endsWith(";")) {
                        acceptedHostString = acceptedHostString + ";";
                    }

                    acceptedHostString = acceptedHostString + fingerprint + "|" + StringUtils.encodeValue(hostNameInCertificate) + ";";
                }
            } catch (Throwable t) {
            }

            return acceptedHostString;
        }
    }

    /**
     * Returns false at once for a null or empty list. Otherwise it parses the string into
     * acceptedHosts and tests for an exact string match. Any failure counts as not accepted.
     */
    private boolean isHostAccepted(
        String acceptedHostString,
        String fingerprint) {
        if (acceptedHostString == null || acceptedHostString.length() <= 0)
            return false;

        synchronized (acceptedHosts) {
            try {
                loadAcceptedHosts(acceptedHostString);
                return acceptedHosts.contains(fingerprint);
            } catch (Throwable t) {
                return false;
            }

        }
    }

    /**
     * Parses the string into acceptedHostPairs and returns true only when one entry matches both
     * the fingerprint and the host name under StringUtils.equalsNullSafe. Empty input, no match or
     * an exception all give false.
     */
    private boolean isHostPairAccepted(
        String acceptedHostString,
        String fingerprint,
        String hostNameInCertificate) {
        if (acceptedHostString == null || acceptedHostString.length() <= 0)
            return false;

        synchronized (acceptedHostPairs) {
            try {
                loadAcceptedHostPairs(acceptedHostString);
                Iterator iterator = acceptedHostPairs.iterator();
                while (iterator.hasNext()) {
                    AcceptedHostPair acceptedHostPair = (AcceptedHostPair)iterator.next();
                    if (StringUtils.equalsNullSafe(acceptedHostPair.fingerprint, fingerprint) &&
                        StringUtils.equalsNullSafe(acceptedHostPair.hostName, hostNameInCertificate))
                        return true;
                }

                return false;
            } catch (Throwable t) {
                return false;
            }

        }
    }

    /**
     * Splits the string on ';' into acceptedHosts and skips empty segments. For "aa;;bb", a
     * terminator is appended first; the loop then adds "aa" (i=0, s=2), skips the empty segment
     * (i=3, s=3), and adds "bb" (i=4, s=6).
     */
    private void loadAcceptedHosts(String acceptedHostString) {
        synchronized (acceptedHosts) {
            try {
                acceptedHosts.clear();
                if (acceptedHostString == null || acceptedHostString.length() <= 0)
                    return;

                // The appended terminator gives indexOf an end to find for the final entry.
                if (!acceptedHostString.endsWith(";")) {
                    acceptedHostString = acceptedHostString + ";";
                }

                for (int i = 0; i < acceptedHostString.length();) {
                    int s = acceptedHostString.indexOf(';', i);
                    if (s < 0)
                        return;

                    if (i < s) {
                        acceptedHosts.add(acceptedHostString.substring(i, s));
                    }

                    i = s + 1;
                }
            } catch (Throwable t) {
            }
        }
    }

    // Entries are separated by ';', each one stored as "fingerprint|encodedHostName"
    private void loadAcceptedHostPairs(String acceptedHostString) {
        // Clears the list before parsing, so entries from a previously parsed string never leak
        // into this lookup.
        synchronized (acceptedHostPairs) {
            try {
                acceptedHostPairs.clear();
                if (acceptedHostString == null || acceptedHostString.length() <= 0)
                    return;

                if (!acceptedHostString.endsWith(";")) {
                    acceptedHostString = acceptedHostString + ";";
                }

                for (int i = 0; i < acceptedHostString.length();) {
                    int s = acceptedHostString.indexOf(';', i);
                    if (s < 0)
                        return;

                    if (i < s) {
                        String acceptedHostPair = acceptedHostString.substring(i, s);
                        int b = acceptedHostPair.indexOf("|");
                        // Drops entries whose '|' is missing, first or last: b > 0 requires a
                        // non-empty fingerprint, and b + 1 < length requires a non-empty host
                        // part. For "ab|x", b = 2 and 3 < 4, which gives fingerprint "ab" and host
                        // part "x".
                        if (b > 0 && (b + 1) < acceptedHostPair.length()) {
                            String fingerprint = acceptedHostPair.substring(0, b);
                            // Only the first '|' splits the entry, so any later '|' characters
                            // stay in the host part passed to decodeValue.
                            String hostNameInCertificate = StringUtils.decodeValue(acceptedHostPair.substring(b + 1));

                            AcceptedHostPair parsedAcceptedHostPair = new AcceptedHostPair();
                            parsedAcceptedHostPair.fingerprint = fingerprint;
                            parsedAcceptedHostPair.hostName = hostNameInCertificate;

                            acceptedHostPairs.add(parsedAcceptedHostPair);
                        }
                    }

                    i = s + 1;
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Delegates the session check to verifyHostnameWithDialog, which keys on the fingerprint and
     * info.peerHost.
     */
    @Override
    public boolean acceptSession(
        ConnectionThread connection,
        SSLSession session,
        final ConnectionThread.CertificateInfo info) {
        return verifyHostnameWithDialog(session, info);
    }

    /**
     * Logs the exception, pauses the calling thread for 2000 ms (a failed sleep is ignored) and
     * returns false. The exception argument is cast to Throwable to build the log text.
     */
    @Override
    public boolean onError(
        ConnectionThread connection,
        Object message,
        Object exception) {
        LogFile.GetInstance().Write("ConnectionThreadDefaultHandler.OnResponseException Exception: " + ((Throwable)exception).toString());
        try {
            StringUtils.sleep(2000L);

        } catch (Throwable t1) {
        }

        return false;
    }

    /**
     * Delegates to verifyCertificateWithDialog, which returns true only for a fingerprint already
     * stored as accepted.
     */
    @Override
    public boolean acceptCertificate(
        ConnectionThread connection,
        X509Certificate cert,
        ConnectionThread.CertificateInfo info) {
        return verifyCertificateWithDialog(cert, info);
    }

    @Override
    public boolean onStart(
        ConnectionThread connection,
        Object message) {
        return true;
    }

    @Override
    public void onReadProgress(
        ConnectionThread connection,
        Object message,
        long bytesRead,
        long bytesTotal) {

    }

    /**
     * Returns the message unchanged, including null. In logged mode, its toString() is logged
     * first, and any logging failure is swallowed so the message is still returned.
     */
    @Override
    public Object getRequestBody(
        ConnectionThread connection,
        Object message) {
        if (message == null)
            return message;

        try {
            if (LogFile.GetInstance().IsInLoggedMode()) {
                String requestSnippet = message.toString();
                LogFile.GetInstance().Write(
                    "ConnectionThreadDefaultHandler.BeforeRequestSend requestSnippet = ",
                    requestSnippet);
            }

        } catch (Throwable t2) {
        }

        return message;
    }

    /**
     * Only logs the request text and content type when logging is on, then returns true; the
     * stream is not read here.
     */
    @Override
    public boolean onResponse(
        ConnectionThread connection,
        int index,
        Object message,
        String contentType,
        Vector headers,
        InputStream stream) {
        try {
            if (LogFile.GetInstance().IsInLoggedMode()) {
                String requestSnippet = message == null ? "" : message.toString();
                String responseSnippet = contentType == null ? "" : contentType;
                LogFile.GetInstance().Write("ConnectionThreadDefaultHandler.OnResponseData requestSnippet = ", requestSnippet, " responseSnippet = ", responseSnippet);
            }
        } catch (Throwable t2) {
        }

        return true;
    }

    @Override
    public void onWriteProgress(
        ConnectionThread connection,
        Object message,
        long itemsWritten,
        long itemCount) {

    }

    /**
     * Called when the user presses reject in the certificate dialog. It is empty here so
     * subclasses can override it, and the click handler swallows anything it throws.
     */
    public void onCertificateRejected() {

    }

    /**
     * Returns true at once when the fingerprint is in the stored certificate list. Otherwise it
     * queues a dialog and returns false without waiting, so the current check gets false and the
     * user's choice only affects later checks.
     */
    public boolean verifyCertificateWithDialog(
        X509Certificate cert,
        final ConnectionThread.CertificateInfo info) {
        if (!isHostAccepted(
                GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE"),
                info.fingerprint)) {
            ActivityQueue.getInstance().requestDialog(
                certificateDialogId,
                new ActivityQueue.DialogFactory() {
                    @Override
                    public Dialog createDialog(
                        int dialogId,
                        final Activity activity,
                        ActivityQueue.DismissListenerHolder listenerHolder) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // The message is filled from a format resource using key/value pairs:
                        // host, CN and sha1 map to expectedHost, subjectName and fingerprint.
                        // Because the dialog is non-cancelable, it closes only through accept or
                        // reject.
                        builder.setMessage(ResourceProvider.getInstance().getFormattedString(
                                StringResourceIds.certificateWarningFormat,
                                new String[] {
                                    "host",
                                    info.expectedHost,
                                    "CN",
                                    info.subjectName,
                                    "sha1",
                                    info.fingerprint
                                }))
                            .setCancelable(false)
                            .setPositiveButton(
                            activity.getResources().getText(StringResourceIds.acceptButtonText),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                    // Persists the choice on BackgroundExecutor. It rereads the
                                    // stored list at that moment, so entries added while the
                                    // dialog was open are kept, and then writes back the appended
                                    // string.
                                    BackgroundExecutor.execute(new Runnable() {
                                        public void run() {
                                            GlobalPersistentStorage.getInstance().setString(
                                                "GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE",
                                                addAcceptedHost(
                                                    GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE"),
                                                    info.fingerprint),
                                                false);

                                        }

                                    });
                                }

                            })
                            .setNegativeButton(
                            activity.getResources().getText(StringResourceIds.rejectButtonText),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                    try {
                                        // Reject stores nothing, so the same certificate prompts
                                        // again on its next check.
                                        onCertificateRejected();

                                    } catch (Throwable t) {
                                    }
                                }
                            });

                        return builder.create();
                    }

                },
                null);

            return false;
        }

        return true;
    }

    public void onHostnameRejected() {

    }

    /**
     * Follows the same flow as verifyCertificateWithDialog, but keys on the fingerprint with
     * info.peerHost under a separate storage key. A certificate therefore has to be approved once
     * for each host it is presented for.
     */
    public boolean verifyHostnameWithDialog(
        SSLSession session,
        final ConnectionThread.CertificateInfo info) {
        if (!isHostPairAccepted(
                GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION"),
                info.fingerprint,
                info.peerHost)) {
            ActivityQueue.getInstance().requestDialog(
                hostnameDialogId,
                new ActivityQueue.DialogFactory() {
                    @Override
                    public Dialog createDialog(
                        int dialogId,
                        final Activity activity,
                        ActivityQueue.DismissListenerHolder listenerHolder) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Adds "assertedhost" to the message, so the user sees both expectedHost
                        // and peerHost.
                        builder.setMessage(ResourceProvider.getInstance().getFormattedString(
                                StringResourceIds.hostnameWarningFormat,
                                new String[] {
                                    "host",
                                    info.expectedHost,
                                    "assertedhost",
                                    info.peerHost,
                                    "CN",
                                    info.subjectName,
                                    "sha1",
                                    info.fingerprint
                                }))
                            .setCancelable(false)
                            .setPositiveButton(
                            activity.getResources().getText(StringResourceIds.acceptButtonText),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                    // Appends the fingerprint/peer-host pair under the hostname
                                    // key, rereading the stored value first as the certificate
                                    // dialog does.
                                    BackgroundExecutor.execute(new Runnable() {
                                        public void run() {
                                            GlobalPersistentStorage.getInstance().setString(
                                                "GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION",
                                                addAcceptedHostPair(
                                                    GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION"),
                                                    info.fingerprint,
                                                    info.peerHost),
                                                false);

                                        }

                                    });
                                }

                            })
                            .setNegativeButton(
                            activity.getResources().getText(StringResourceIds.rejectButtonText),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                    try {
                                        // Reject stores nothing, so the pair prompts again on the
                                        // next session check.
                                        onHostnameRejected();

                                    } catch (Throwable t) {
                                    }
                                }
                            });

                        return builder.create();
                    }

                },
                null);

            return false;
        }

        return true;
    }
}
