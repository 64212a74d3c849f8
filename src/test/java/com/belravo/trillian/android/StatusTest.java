package com.belravo.trillian.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job: set a status and a status message; the server has it and the user's contacts see it. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private static final String ALICE = "alice@trillian.im";
    private static final String BOB = "bob@trillian.im";

    private SessionServer server;

    @After
    public void tearDown() {
        SettingsTestKit.stop(server);
    }

    @Test
    public void aStatusAndMessageSetOnTheStatusScreenReachTheContacts() throws Exception {
        server = SettingsTestKit.startServer(ALICE, BOB);
        server.addContact(BOB, ALICE, "Friends");
        SettingsTestKit.signIn(ALICE);

        // The launch pad's status item
        PresenceStatusScreen.launch(null, null, -1L, -1L);
        PresenceStatusScreen screen = SettingsTestKit.shown(PresenceStatusScreen.class).get();
        Spinner status = screen.findViewById(ResourceIds2.statusSpinner);
        status.setSelection(1);
        ((EditText) screen.findViewById(ResourceIds2.messageInput)).setText("Lunch");
        Shadows.shadowOf(screen).clickMenuItem(0);

        assertTrue(SignInSupport.waitFor(() -> "away".equals(ConnectionManager.getInstance().getStatus().getState())));
        assertEquals("Lunch", ConnectionManager.getInstance().getStatus().getStatusMessage());
        assertArrayEquals(new String[] { "away", "Lunch" }, server.presenceOf(ALICE));
    }
}
