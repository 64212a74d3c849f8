/*
 * Signs ALICE in with BOB holding her as a contact, opens Status from the launch pad's menu, picks
 * Away from the status list's popup, types a message and saves. The result is checked twice:
 * ConnectionManager reports the new status, and the server's presence record for ALICE holds the
 * same state and message.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job: set a status and a status message from the launch pad's menu; the server has it and the user's contacts see it. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private static final String ALICE = "alice@trillian.im";
    private static final String BOB = "bob@trillian.im";

    private SessionServer server;

    /**
     * SettingsTestKit.stop gets the server the test started, even after a failed assertion.
     */
    @After
    public void tearDown() {
        SettingsTestKit.stop(server);
    }

    @Test
    public void aStatusAndMessageSetOnTheStatusScreenReachTheContacts() throws Exception {
        server = SettingsTestKit.startServer(ALICE, BOB);
        // BOB lists ALICE in his Friends group.
        server.addContact(BOB, ALICE, "Friends");
        ActivityController<InitialAppLoadingScreen> home = SettingsTestKit.signIn(ALICE);

        // The launch pad's menu: Status
        AccountJobsSupport.tapMenuEntry(home.get(), ResourceIds4.menuStatus);
        PresenceStatusScreen screen = SettingsTestKit.shown(PresenceStatusScreen.class).get();
        // The home screen is stopped once the status screen is up, as when it is covered.
        home.pause().stop();
        // The status list: Away
        SettingsTestKit.touch(screen.findViewById(ResourceIds2.statusSpinner));
        // The spinner's list opens as a PopupWindow, taken as the latest one the application
        // shadow has seen.
        PopupWindow list = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        SettingsTestKit.touch(ContactsTestSupport.withText(list.getContentView(), screen.getString(ResourceIds4.statusAway)));
        SignInSupport.type(screen.findViewById(ResourceIds2.messageInput), "Lunch");
        SettingsTestKit.touch(ContactsTestSupport.withText(screen.getWindow().getDecorView(), screen.getString(ResourceIds4.saveLabel)));

        // The state is awaited because saving is asynchronous; once it is "away", the message is
        // read at once.
        assertTrue(SignInSupport.waitFor(() -> "away".equals(ConnectionManager.getInstance().getStatus().getState())));
        assertEquals("Lunch", ConnectionManager.getInstance().getStatus().getStatusMessage());
        // presenceOf returns the state, then the message, in that order.
        assertArrayEquals(new String[] { "away", "Lunch" }, server.presenceOf(ALICE));
    }
}
