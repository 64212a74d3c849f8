package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.belravo.trillian.stubs.SessionServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The session protocol the jobs rest on, through TrillianAPI, ConnectionState and ConnectionThread
 * against the session server stand-in: sign-in over TLS, then requests signed with the session's
 * HMAC and numbered in sequence; session_error reasons; 503 (sign in again) and 408 (send again).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionProtocolTest {

    private static final String NAME = "alice@trillian.im";
    private static final String PASSWORD = "correct horse";

    private SessionServer server;

    @Before
    public void setUp() throws Exception {
        server = new SessionServer();
        server.addAccount(NAME, PASSWORD);
        server.setEmail(NAME, "alice@mail.example");
        GlobalPersistentStorage storage = GlobalPersistentStorage.getInstance();
        storage.setString("GLOBAL_OPTION_SERVER_OVERRIDE", server.getAddress(), false);
        // The user accepted the stand-in's certificate before (the app's own stored acceptance)
        String fingerprint = StringUtils.fingerprintOf(server.getCertificate().getEncoded());
        storage.setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE", fingerprint + ";", false);
        storage.setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION",
                fingerprint + "|" + StringUtils.encodeValue("127.0.0.1") + ";", false);
        AstraAccountsStorage.getInstance().addAccount(NAME, NAME, PASSWORD, null, false, true, false);
    }

    @After
    public void tearDown() {
        TrillianAPI.GetInstance().CancelAstraLogin();
        server.close();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < until) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    private void signIn(String password) {
        TrillianApplication.getInstance().startLogin(NAME, password, null, null, false, false, null);
    }

    private boolean membershipArrives() throws Exception {
        TrillianAPI.GetInstance().MembershipGet();
        return waitFor(() -> {
            AstraAccountsStorage.AstraAccount a = TrillianAPI.GetInstance().GetCurrentAstraAccount();
            return a != null && "alice@mail.example".equals(a.getEmail());
        });
    }

    @Test
    public void signedRequestsAfterSignInAreAnswered() throws Exception {
        signIn(PASSWORD);
        assertTrue("session ready", waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(server.isReady(NAME));

        // session_info said tls0=off: later requests carry xhmac; the stand-in answers only a right one
        assertTrue(membershipArrives());
        TrillianAPI.GetInstance().MembershipNamesUpdate("Alice", null, "Liddell");
        assertTrue(waitFor(() -> "Liddell".equals(TrillianAPI.GetInstance().GetCurrentAstraAccount().profile.lastName)));
        assertEquals(1, server.sessionCount(NAME));
    }

    @Test
    public void signingOutEndsTheSessionOnTheServer() throws Exception {
        signIn(PASSWORD);
        assertTrue(waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));

        TrillianApplication.getInstance().logout();
        assertTrue(waitFor(() -> !TrillianAPI.GetInstance().IsAstraLoggedIn()));
        assertFalse(TrillianAPI.GetInstance().IsSessionReady());
        assertFalse(server.hasSession(NAME));
    }

    @Test
    public void aWrongPasswordEndsTheSignInWithItsReason() throws Exception {
        signIn("wrong");
        String expected = ThemeResources2.getInstance().getString2(ResourceIds4.invalidPassword);
        assertTrue(waitFor(() -> expected.equals(TrillianAPI.GetInstance().GetNetworkCommunicator().getLastSessionFailure())));
        assertFalse(TrillianAPI.GetInstance().IsSessionReady());
        assertFalse(server.hasSession(NAME));
    }

    @Test
    public void serviceUnavailableSignsInAgain() throws Exception {
        signIn(PASSWORD);
        assertTrue(waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));

        server.answerWithStatus(503, 1);
        TrillianAPI.GetInstance().MembershipGet();
        assertTrue("a new session after the 503", waitFor(() -> server.sessionCount(NAME) == 2));
        assertTrue(waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(membershipArrives());
    }

    @Test
    public void aTimedOutRequestIsSentAgainInTheSameSession() throws Exception {
        signIn(PASSWORD);
        assertTrue(waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));

        server.answerWithStatus(408, 1);
        assertTrue(membershipArrives());
        assertEquals(1, server.sessionCount(NAME));
    }

    @Test
    public void anAbandonedSessionIsReplacedByANewSignIn() throws Exception {
        signIn(PASSWORD);
        assertTrue(waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));

        // the server dropped the session: its next answer is a session_error, and the app signs in again
        server.abandonSessions(NAME);
        assertTrue(waitFor(() -> server.isReady(NAME)));
        assertTrue(membershipArrives());
    }

    @Test
    public void protocol12SignsInWithAPasswordHashInsteadOfThePassword() throws Exception {
        // A server of protocol 12: the login request goes without the password, the server asks
        // for a PBKDF2 hash of it (session_cryptoPbkdf2Request) and accepts only the right one
        server.close();
        server = new SessionServer(0, 12);
        server.addAccount(NAME, PASSWORD);
        GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_SERVER_OVERRIDE", server.getAddress(), false);
        String fingerprint = StringUtils.fingerprintOf(server.getCertificate().getEncoded());
        GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE", fingerprint + ";", false);
        GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION",
                fingerprint + "|" + StringUtils.encodeValue("127.0.0.1") + ";", false);

        signIn(PASSWORD);
        assertTrue("session ready", waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(server.isReady(NAME));
        assertEquals(12, TrillianAPI.GetInstance().GetServerProtocolVersion());
    }
}
