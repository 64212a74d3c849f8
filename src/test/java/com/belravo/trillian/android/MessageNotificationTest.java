/*
 * Drives the app's notification path against a stub SessionServer with two accounts: alice signs
 * in through the app, while bob connects as a raw peer that opens a message window to alice and
 * sends a message. The test polls the notifications Robolectric has recorded until one carries a
 * reply action, reads the posted text, then fires the first action and the reply action as the
 * system would. Each action is judged by what bob then receives from the server. setUp builds a
 * new server and accounts for each test, and tearDown cancels the app's login before closing that
 * server.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.belravo.trillian.stubs.SessionServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job: a message arriving while its chat is closed posts a notification that shows it, whose thumbs-up and reply reach the sender. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    private SessionServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, so the accounts and contacts added here never leak into
        // another test.
        server = new SessionServer();
        server.addAccount("alice@trillian.im", "correct horse");
        server.addAccount("bob@trillian.im", "battery staple");
    }

    @After
    public void tearDown() {
        // The login lives in the TrillianAPI singleton, which outlives the test, so it is
        // cancelled before its server closes.
        TrillianAPI.GetInstance().CancelAstraLogin();
        server.close();
    }

    /**
     * Scans every notification the shadow manager holds and returns the first action with at least
     * one remote input; it returns null until one is posted, which is what lets the test poll on
     * it.
     */
    private static Notification.Action replyAction() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications())
            if (n.actions != null)
                for (Notification.Action a : n.actions)
                    if (a.getRemoteInputs() != null && a.getRemoteInputs().length > 0)
                        return a;
        return null;
    }

    @Test
    public void theNotificationShowsTheMessageAndItsThumbsUpAndReplyReachTheSender() throws Exception {
        // Each account lists the other, so alice's roster holds bob and bob may message her.
        server.addContact("alice@trillian.im", "bob@trillian.im", "Buddies");
        server.addContact("bob@trillian.im", "alice@trillian.im", "Buddies");
        DeviceTestSupport.signIn(server, "alice@trillian.im", "correct horse");
        // Waits until the server's roster has reached the app and bob is listed under the ASTRA
        // protocol.
        assertTrue(SignInSupport.waitFor(() -> ContactList.getInstance().findContact("bob@trillian.im", "ASTRA", true) != null));
        // Bob talks to the server directly rather than through the app.
        DeviceTestSupport.Peer bob = new DeviceTestSupport.Peer(server, "bob@trillian.im", "battery staple");
        // The reply's first record carries the window id that messageSend needs; the name is
        // URL-encoded, with %40 for @.
        String window = bob.send("c=messagewindowOpen&name=alice%40trillian.im").get(0).get("window");
        // The message is URL-encoded too: lunch%3F arrives as "lunch?".
        bob.send("c=messageSend&window=" + window + "&id=1&message=lunch%3F");

        assertTrue("notification with a reply", SignInSupport.waitFor(() -> replyAction() != null));
        Notification.Action reply = replyAction();
        // as posted: the message's text, also when expanded, and a thumbs-up for it
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first recorded notification is taken as the message's one.
        Notification posted = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("lunch?", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("lunch?", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        // The first action is the thumbs-up, told apart from the reply by having no remote input.
        Notification.Action thumbsUp = posted.actions[0];
        assertTrue(thumbsUp.getRemoteInputs() == null);
        // Firing it makes the app add a reaction, which bob sees as a message_attachmentAdd whose
        // value is the thumbs-up emoji, written here as its UTF-16 surrogate pair.
        thumbsUp.actionIntent.send();
        Map<String, String> reaction = bob.await("message_attachmentAdd");
        assertEquals("\uD83D\uDC4D", reaction.get("value"));

        // The fill-in intent plays the system's part in a typed reply: the text goes into a bundle
        // under the app's remoteInputKey, that bundle is attached to the intent, and the reply's
        // PendingIntent is sent with it.
        Intent fillIn = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(TrillianNotificationManager.remoteInputKey, "at noon");
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, results);
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);

        // The reply reaches bob as an ordinary message_receive.
        Map<String, String> got = bob.await("message_receive");
        // the app sends its text as HTML
        assertTrue(got.get("message"), got.get("message").contains(">at noon<"));
        // And it comes from alice, the account signed in on the app.
        assertEquals("alice@trillian.im", got.get("name"));
    }
}
