package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belravo.trillian.android.SignInSupport.NAME;
import static com.belravo.trillian.android.SignInSupport.PASSWORD;
import static com.belravo.trillian.android.SignInSupport.waitFor;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The session protocol the jobs rest on, through TrillianAPI, ConnectionState and ConnectionThread
 * against the session server stand-in: sign-in over TLS, then requests signed with the session's
 * HMAC and numbered in sequence; session_error reasons; 503 (sign in again) and 408 (send again).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionProtocolTest {

    private SessionServer server;

    @Before
    public void setUp() throws Exception {
        server = SignInSupport.startServer(true);
        server.setEmail(NAME, "alice@mail.example");
        AstraAccountsStorage.getInstance().addAccount(NAME, NAME, PASSWORD, null, false, true, false);
    }

    @After
    public void tearDown() throws Exception {
        SignInSupport.end(server);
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
        // for a PBKDF2 hash of it (session_cryptoPbkdf2Request) and accepts only the right one;
        // the login form shows its password field when the server asks
        server.close();
        server = SignInSupport.startServer(true, 12);

        SignInSupport.signIn(PASSWORD);
        assertTrue("session ready", waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(server.isReady(NAME));
        assertEquals(12, TrillianAPI.GetInstance().GetServerProtocolVersion());
    }
}
