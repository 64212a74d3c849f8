/*
 * Logs requests and responses when the log file is in logged mode, and asks the user, through a
 * queued dialog, whether to trust a TLS certificate or a hostname mismatch not seen before.
 * Accepted certificate fingerprints are kept in a persistent option as a ';'-separated list, and
 * accepted fingerprint/host pairs in a second option as 'hash|encodedHost;' entries. Each check
 * re-parses the stored string into a static Vector, and locks on that Vector, then looks up the
 * entry. A check for an unknown entry shows the dialog and returns false at once. Pressing the
 * allow button appends the entry on a job thread, so a later check of the same certificate returns
 * true.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.SSLSession;

public class ConnectionThreadDefaultHandler implements ConnectionThread.IConnectionHandler
{
    private static final int DIALOG_ACCEPT_SSL_CERTIFICATE_ID = ActivityQueue.BuildUniqueDialogID();
    private static final int DIALOG_ACCEPT_SSL_CERTIFICATE_HOSTNAME_VERIFICATION_ID = ActivityQueue.BuildUniqueDialogID();

    @Override
    public Object BeforeRequestSend(ConnectionThread con, Object objRequest)
    {
        // A null request is passed through untouched and nothing is logged.
        if (objRequest == null) { return objRequest; }
        // Logging errors are swallowed so they can never stop the request from being sent.
        try
        {
            if (LogFile.GetInstance().IsInLoggedMode())
            {
                String snippet = objRequest.toString();
                LogFile.GetInstance().Write("ConnectionThreadDefaultHandler.BeforeRequestSend requestSnippet = ", snippet);
            }
        }
        catch (Throwable e) {}
        return objRequest;
    }

    @Override
    public void OnRequestProgress(ConnectionThread con, Object objRequest, long sent, long total) {}
    @Override
    public void OnDownloadProgress(ConnectionThread con, Object objRequest, long received, long total) {}

    @Override
    public boolean OnResponseData(ConnectionThread con, int status, Object objRequest,
            String url, Vector<String> arrHeader, InputStream inStream) throws Exception
    {
        try
        {
            if (LogFile.GetInstance().IsInLoggedMode())
            {
                // Null request or URL is logged as an empty string, not as "null".
                String snippet0 = objRequest == null ? "" : objRequest.toString();
                String snippet1 = url == null ? "" : url;
                LogFile.GetInstance().Write("ConnectionThreadDefaultHandler.OnResponseData requestSnippet = ", snippet0, " responseSnippet = ", snippet1);
            }
        }
        catch (Throwable e) {}
        // True is returned whatever the status; the stream is not read here.
        return true;
    }

    @Override
    public boolean OnCancelledRequest(ConnectionThread con, Object objRequest) { return true; }

    @Override
    public boolean OnResponseException(ConnectionThread con, Object objRequest, Object exception)
    {
        // Waits 2000 ms after logging before reporting false; an interrupted or failed wait is
        // ignored.
        LogFile.GetInstance().Write("ConnectionThreadDefaultHandler.OnResponseException Exception: " + ((Throwable)exception).toString());
        try { Utils.Wait(2000l); } catch (Throwable e) {}
        return false;
    }

    @Override
    public boolean OnCheckTLSCertificate(ConnectionThread con, X509Certificate x509Cert, ConnectionThread.CertificateInfo certInfo)
    {
        return OnCheckTLSCertificateHelper(x509Cert, certInfo);
    }

    @Override
    public boolean OnCheckTLSCertificateHostnameVerification(ConnectionThread con, SSLSession sslSession, ConnectionThread.CertificateInfo certInfo)
    {
        return OnCheckTLSCertificateHostnameVerificationHelper(sslSession, certInfo);
    }

    /**
     * Empty hook run when the user cancels the certificate dialog; subclasses can override it, and
     * anything it throws is swallowed by the caller.
     */
    public void OnCheckTLSCertificateDialogDisallow() {}
    /**
     * Returns true only when the fingerprint is already in the stored list. Otherwise it queues
     * the dialog and returns false without waiting for the user, so the current connection is
     * refused either way and only a later check can pass.
     */
    public boolean OnCheckTLSCertificateHelper(X509Certificate x509Cert, final ConnectionThread.CertificateInfo certInfo)
    {
        if (!HasCertificateHashInList(GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE"), certInfo.fingerprint))
        {
            ActivityQueue.GetInstance().ShowDialog(DIALOG_ACCEPT_SSL_CERTIFICATE_ID, new ActivityQueue.DialogBuilder() {
                @Override
                public Dialog Create(int dialogId, Activity ma, ActivityQueue.ExtendedDialogBuilderData builderData)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ma);
                    // Placeholder values go to GetString as alternating name/value pairs.
                    builder.setMessage(
                            ResourcesStuff.GetInstance().GetString(R.string.TEXT__Trillian__Dialog__Accept_SSL_Certificate, 
                                    new String[] {"host", certInfo.host, "CN", certInfo.subjectName, "sha1", certInfo.fingerprint}))
                           .setCancelable(false)
                           .setPositiveButton(ma.getResources().getText(R.string.TEXT__Button__AllowAnyway), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   // Saving runs on a job thread and re-reads the option before
                                   // appending, so it adds to whatever is stored at that moment.
                                   JobThreads.Run(new Runnable() {
                                       @Override
                                       public void run()
                                       {
                                           GlobalPersistentStorage.GetInstance().SetOptionValue("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE",
                                                   AddCertificateHashToList(GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE"),
                                                           certInfo.fingerprint), false);
                                       }
                                   });
                               }
                           })
                           .setNegativeButton(ma.getResources().getText(R.string.TEXT__Button__Cancel), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   // Cancelling stores nothing, so the same certificate will
                                   // prompt again next time.
                                   try { OnCheckTLSCertificateDialogDisallow(); } catch (Throwable e) {}
                               }
                           });
                    return builder.create();
                }
            }, null);
        }
        else { return true; }
        return false;
    }

    /**
     * Empty hook run when the user cancels the hostname dialog; exceptions from overrides are
     * swallowed by the caller.
     */
    public void OnCheckTLSCertificateHostnameVerificationDialogDisallow() {}
    /**
     * Same flow as the certificate check, but keyed on the fingerprint together with the peer
     * host, so trusting a certificate for one asserted host does not cover another.
     */
    public boolean OnCheckTLSCertificateHostnameVerificationHelper(SSLSession sslSession, final ConnectionThread.CertificateInfo certInfo)
    {
        if (!HasHostInVerifiedList(
                GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION"),
                certInfo.fingerprint, certInfo.peerHost))
        {
            ActivityQueue.GetInstance().ShowDialog(DIALOG_ACCEPT_SSL_CERTIFICATE_HOSTNAME_VERIFICATION_ID, new ActivityQueue.DialogBuilder() {
                @Override
                public Dialog Create(int dialogId, Activity ma, ActivityQueue.ExtendedDialogBuilderData builderData)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ma);
                    builder.setMessage(
                            ResourcesStuff.GetInstance().GetString(R.string.TEXT__Trillian__Dialog__Accept_SSL_Hostname_Verification, 
                                    new String[] {"host", certInfo.host, "assertedhost", certInfo.peerHost,
                                        "CN", certInfo.subjectName, "sha1", certInfo.fingerprint}))
                           .setCancelable(false)
                           .setPositiveButton(ma.getResources().getText(R.string.TEXT__Button__AllowAnyway), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   JobThreads.Run(new Runnable() {
                                       @Override
                                       public void run()
                                       {
                                           // Stores the fingerprint and peer host pair that was
                                           // just shown, matching what HasHostInVerifiedList looks
                                           // for.
                                           GlobalPersistentStorage.GetInstance().SetOptionValue("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION",
                                                   AddHostToVerifiedList(GlobalPersistentStorage.GetInstance().GetOptionValue("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION"),
                                                           certInfo.fingerprint, certInfo.peerHost), false);
                                       }
                                   });
                               }
                           })
                           .setNegativeButton(ma.getResources().getText(R.string.TEXT__Button__Cancel), new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   try { OnCheckTLSCertificateHostnameVerificationDialogDisallow(); } catch (Throwable e) {}
                               }
                           });
                    return builder.create();
                }
            }, null);
        }
        else { return true; }
        return false;
    }

    /**
     * Rebuilds certList_ from the stored string on every call and holds its lock across parse and
     * lookup, so another thread cannot clear the list in between. Null or empty input returns
     * false without parsing. Matching is exact and case-sensitive.
     */
    private boolean HasCertificateHashInList(String accepted, String hash)
    {
        if (accepted != null && accepted.length() > 0)
        {
            synchronized (certList_)
            {
                try
                {
                    ReadCertificateList(accepted);
                    return certList_.contains(hash);
                }
                catch (Throwable e) {}
            }
        }
        return false;
    }
    
    /**
     * Returns the list string with the hash appended unless it is already present. A missing
     * separator is added first: "ab" plus "cd" gives "ab;cd;", and null plus "cd" gives ";cd;",
     * whose leading empty piece the parser skips. The lookup also replaces the contents of
     * certList_. The nested lock on certList_ is reentrant.
     */
    private String AddCertificateHashToList(String prevList, String hash)
    {
        synchronized (certList_)
        {
            try
            {
                if (!HasCertificateHashInList(prevList, hash))
                {
                    if (prevList == null) { prevList = ""; }
                    if (!prevList.endsWith(";")) { prevList = prevList + ";"; }
                    prevList += hash + ";";
                }
            }
            catch (Throwable e) {}
        }
        return prevList;
    }

    /**
     * Clears first, so empty or null input leaves an empty list. A trailing ';' is ensured so the
     * last piece is found, and empty pieces are dropped: "a;;b" becomes [a, b].
     */
    private void ReadCertificateList(String accepted)
    {
        synchronized (certList_)
        {
            try
            {
                certList_.clear();
                if (accepted == null || accepted.length() <= 0) { return; }
                
                if (!accepted.endsWith(";")) { accepted = accepted + ";"; }
                int pos = 0;
                while (pos < accepted.length())
                {
                    int until = accepted.indexOf(';', pos);
                    if (until < 0) { break; }
                    if (pos < until)
                    {
                        String hash = accepted.substring(pos, until);
                        certList_.add(hash);
                    }
                    pos = until + 1;
                }
            }
            catch (Throwable e) {}
        }
    }

    /**
     * Unlike the certificate list, both fingerprint and host are compared ignoring case.
     */
    private boolean HasHostInVerifiedList(String accepted, String hash, String host)
    {
        if (accepted != null && accepted.length() > 0)
        {
            synchronized (certToHostnameVerifier_)
            {
                try
                {
                    ReadCertificateToVerifedHostList(accepted);
                    for (VerifiedHost vh : certToHostnameVerifier_)
                    {
                        if (Utils.strEqualIgnoreCase(vh.certHash, hash) && Utils.strEqualIgnoreCase(vh.host, host)) { return true; }
                    }
                }
                catch (Throwable e) {}
            }
        }
        return false;
    }
    
    private String AddHostToVerifiedList(String prevList, String hash, String host)
    {
        synchronized (certToHostnameVerifier_)
        {
            try
            {
                // Only an absent pair is appended, so repeated approvals do not grow the stored
                // string.
                if (!HasHostInVerifiedList(prevList, hash, host))
                {
                    if (prevList == null) { prevList = ""; }
                    if (!prevList.endsWith(";")) { prevList = prevList + ";"; }
                    // The host goes through ConvertToURLEncoding here and through
                    // ConvertFromURLEncoding when read back. Hash "ab" and host "x.org" add
                    // "ab|x.org;" in encoded form.
                    prevList += hash + "|" + Utils.ConvertToURLEncoding(host) + ";";
                }
            }
            catch (Throwable e) {}
        }
        return prevList;
    }

    private void ReadCertificateToVerifedHostList(String accepted)
    {
        synchronized (certToHostnameVerifier_)
        {
            try
            {
                certToHostnameVerifier_.clear();
                if (accepted == null || accepted.length() <= 0) { return; }
                
                if (!accepted.endsWith(";")) { accepted = accepted + ";"; }
                int pos = 0;
                while (pos < accepted.length())
                {
                    int until = accepted.indexOf(';', pos);
                    if (until < 0) { break; }
                    if (pos < until)
                    {
                        String piece = accepted.substring(pos, until);
                        int iDividerPos = piece.indexOf("|");
                        // The split is on the first '|'. An entry needs a non-empty hash before it
                        // and a non-empty host after it, so "ab|" and "|x" are skipped silently.
                        if (iDividerPos > 0 && iDividerPos + 1 < piece.length())
                        {
                            String hash = piece.substring(0, iDividerPos);
                            String host = Utils.ConvertFromURLEncoding(piece.substring(iDividerPos + 1));
                            VerifiedHost vh = new VerifiedHost();
                            vh.certHash = hash;
                            vh.host = host;
                            certToHostnameVerifier_.add(vh);
                        }
                    }
                    pos = until + 1;
                }
            }
            catch (Throwable e) {}
        }
    }

    /**
     * Static and shared by every handler instance. It serves as a scratch copy that each lookup
     * rebuilds from the stored string, and as the lock for that work.
     */
    private static Vector<String> certList_ = new Vector<String>(3);
    private class VerifiedHost
    {
        String certHash;
        String host;
    }
    /**
     * Static scratch list of parsed fingerprint/host pairs; it is also the lock object for the
     * hostname lookups.
     */
    private static Vector<VerifiedHost> certToHostnameVerifier_ = new Vector<VerifiedHost>(5);
}
