/*
 * Checks ways the app is woken without the user. A BOOT_COMPLETED broadcast must start
 * TrillianForegroundService. A push delivered through PushRelay must end battery-saving mode for a
 * signed-in session and start the same service. A push token renewed while signed out must reach
 * the server with the next sign-in. Tests that create a SessionServer keep it in a field so
 * tearDown can cancel the login and close it.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.belravo.trillian.stubs.PushRelay;
import com.belravo.trillian.stubs.SessionServer;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs: boot starts the service (BootReceiver); a push message wakes the session (FcmListenerService). */
@RunWith(RobolectricTestRunner.class)
public class BootAndPushTest {

    @Test
    public void bootCompletedStartsTheService() throws Exception {
        DeviceTestSupport.waitForStart();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the receiver, so the started service is recorded before it
        // is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("a service was started", started);
        assertEquals(TrillianForegroundService.class.getName(), started.getComponent().getClassName());
    }

    private SessionServer server;

    @After
    public void tearDown() {
        // server stays null in bootCompletedStartsTheService, which has nothing to cancel or
        // close.
        if (server != null) {
            TrillianAPI.GetInstance().CancelAstraLogin();
            server.close();
        }
    }

    @Test
    public void aPushMessageWakesTheSleepingSession() throws Exception {
        server = new SessionServer();
        server.addAccount("alice@trillian.im", "correct horse");
        DeviceTestSupport.signIn(server, "alice@trillian.im", "correct horse");
        ConnectionState connection = TrillianAPI.GetInstance().GetNetworkCommunicator();
        // Battery saving is switched on first so the push has a state to undo; the assertion
        // confirms the connection took it.
        TrillianAPI.GetInstance().SetBatterySavingMode(true);
        assertTrue(connection.isBatterySavingMode());

        PushRelay.deliver(Map.of("type", "wakeup"));

        assertTrue("polling again", SignInSupport.waitFor(() -> !connection.isBatterySavingMode()));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrillianForegroundService.class.getName(), started.getComponent().getClassName());
        assertTrue(server.isReady("alice@trillian.im"));
    }

    @Test
    public void aTokenRenewedWhileSignedOutGoesWithTheNextSignIn() throws Exception {
        server = new SessionServer();
        server.addAccount("alice@trillian.im", "correct horse");
        DeviceTestSupport.waitForStart();
        // The token arrives before any sign-in, so only the later sign-in can carry it to the
        // server.
        PushRelay.newToken("renewed-token");
        DeviceTestSupport.signIn(server, "alice@trillian.im", "correct horse");
        assertEquals("renewed-token", server.pushTokenOf("alice@trillian.im"));
    }
}
