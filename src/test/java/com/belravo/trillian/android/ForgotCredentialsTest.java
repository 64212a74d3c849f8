/*
 * Exercises the recovery link of the sign-in screen against a session server that holds one
 * account with a mail address. recover taps the link, waits for the list dialog with the two
 * choices, picks one, waits for the form that replaces it, types into the form's fields by
 * position, and confirms. shows then polls for the resulting message dialog. Each test runs both
 * choices in turn. The server's outbox proves what was mailed, or that nothing was.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: forgot password / username, from the sign-in screen's recovery link: the choice, the form,
 * the user API's answer as the message shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotCredentialsTest {

    private SessionServer server;
    private ShortLoginScreen screen;

    @Before
    public void setUp() throws Exception {
        server = AccountJobsSupport.startServer();
        server.addAccount("dave@trillian.im", "dave's password");
        server.setEmail("dave@trillian.im", "dave@mail.example");
        InitialAppLoadingScreen start = Robolectric.buildActivity(InitialAppLoadingScreen.class).setup().get();
        AccountJobsSupport.waitForStart();
        SignInSupport.tap(start.findViewById(ResourceIds2.welcomeLoginButton));
        screen = AccountJobsSupport.next(start, ShortLoginScreen.class);
    }

    @After
    public void tearDown() {
        AccountJobsSupport.stopServer(server);
    }

    /** Taps the recovery link, picks option `which` of the choice and fills the form's fields. */
    private void recover(int which, String... fields) throws Exception {
        // The dialog comes up asynchronously, hence the wait for a list dialog rather than a fixed
        // read.
        AccountJobsSupport.tapLink(screen.findViewById(R.id.link_text));
        assertTrue(SignInSupport.waitFor(() -> AccountJobsSupport.latestDialog() instanceof AlertDialog
                && ((AlertDialog) AccountJobsSupport.latestDialog()).getListView() != null));
        ListView choices = ((AlertDialog) AccountJobsSupport.latestDialog()).getListView();
        // performItemClick takes the row view, its position and its id, and the position doubles
        // as the id here. Choice 0 is password recovery and 1 username recovery, as the tests use
        // them.
        choices.performItemClick(choices.getChildAt(which), which, which);
        // Queued work is run so the form dialog exists before latestDialog is read; without it,
        // the choice dialog could still be the latest.
        AccountJobsSupport.idle();
        AlertDialog form = (AlertDialog) AccountJobsSupport.latestDialog();
        ViewGroup inputs = form.findViewById(ResourceIds2.inputContainer);
        // Values are typed by position: the password form takes the account name and then the
        // address, the username form only the address.
        for (int i = 0; i < fields.length; i++) {
            SignInSupport.type((EditText) inputs.getChildAt(i), fields[i]);
        }
        SignInSupport.tap(form.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static boolean shows(int messageId) {
        Dialog d = AccountJobsSupport.latestDialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        // The message must equal the resource string and the dialog must still be showing, so a
        // stale, dismissed dialog does not satisfy the wait.
        return message != null && message.getText().toString()
                .equals(ThemeResources2.getInstance().getString2(messageId)) && d.isShowing();
    }

    @Test
    public void thePasswordAndTheUsernameAreMailedToTheAccountsAddress() throws Exception {
        recover(0, "dave@trillian.im", "dave@mail.example");
        assertTrue(SignInSupport.waitFor(() -> shows(ResourceIds4.password_recovery_sent)));
        // The outbox keeps each mail as its kind and address in send order, so the username mail
        // is expected at index 1, after the password mail.
        assertEquals("password dave@mail.example", server.getOutbox().get(0));

        recover(1, "dave@mail.example");
        assertTrue(SignInSupport.waitFor(() -> shows(ResourceIds4.username_recovery_sent)));
        assertEquals("username dave@mail.example", server.getOutbox().get(1));
    }

    @Test
    public void anAddressTheAccountDoesNotHaveIsRefused() throws Exception {
        // The account exists but the address is not its own, so the request fails.
        recover(0, "dave@trillian.im", "someone@mail.example");
        assertTrue(SignInSupport.waitFor(() -> shows(ResourceIds4.password_recovery_failed)));

        recover(1, "nobody@mail.example");
        assertTrue(SignInSupport.waitFor(() -> shows(ResourceIds4.username_recovery_failed)));
        // Both refusals leave the outbox empty, so a failed request sends no mail at all.
        assertTrue(server.getOutbox().isEmpty());
    }
}
