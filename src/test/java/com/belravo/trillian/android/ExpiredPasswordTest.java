/*
 * Drives the sign-in screen against a session server whose account has an expired password, then
 * works the password-change dialog that sign-in opens. setUp has to run in order: start the
 * server, add and expire the account, launch the start screen, tap sign in, submit the old
 * password, and wait for the change dialog. Both tests fill that dialog through submit. They check
 * the server's stored password and session readiness after a valid change, and the message shown
 * for mismatched, unchanged and out-of-date input.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: an expired password is changed in the sign-in screen's dialog (a token for the change from
 * the tokens host, then the new derived keys) and the account signs in with the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiredPasswordTest {

    private static final String NAME = "frank@trillian.im";
    private static final String OLD = "old password 1";

    private SessionServer server;
    private AlertDialog change;

    @Before
    public void setUp() throws Exception {
        server = AccountJobsSupport.startServer();
        server.addAccount(NAME, OLD);
        server.expirePassword(NAME);
        InitialAppLoadingScreen start = Robolectric.buildActivity(InitialAppLoadingScreen.class).setup().get();
        AccountJobsSupport.waitForStart();
        SignInSupport.tap(start.findViewById(ResourceIds2.welcomeLoginButton));
        ShortLoginScreen login = AccountJobsSupport.next(start, ShortLoginScreen.class);
        SignInSupport.submit(login, NAME, OLD);
        // Any dialog is not enough: the wait holds until the latest dialog has the input
        // container, which only the change dialog filled by submit has.
        assertTrue("change asked for", SignInSupport.waitFor(() -> AccountJobsSupport.latestDialog() != null
                && AccountJobsSupport.latestDialog().findViewById(ResourceIds2.inputContainer) != null));
        // Kept for the whole test, because submit fills this same instance again after each
        // refused attempt.
        change = (AlertDialog) AccountJobsSupport.latestDialog();
    }

    @After
    public void tearDown() {
        AccountJobsSupport.stopServer(server);
    }

    private void submit(String password, String confirmation) {
        // Field order is fixed: child 0 takes the new password and child 1 its confirmation.
        ViewGroup fields = change.findViewById(ResourceIds2.inputContainer);
        SignInSupport.type((EditText) fields.getChildAt(0), password);
        SignInSupport.type((EditText) fields.getChildAt(1), confirmation);
        SignInSupport.tap(change.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static boolean shows(int messageId) {
        Dialog d = AccountJobsSupport.latestDialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        // A match needs the dialog still showing and its message equal to the resource string, so
        // a dismissed dialog with the same text does not count.
        return message != null && d.isShowing() && message.getText().toString()
                .equals(ThemeResources2.getInstance().getString2(messageId));
    }

    @Test
    public void theNewPasswordIsSetAndSignsIn() throws Exception {
        submit("New password 2", "New password 2");

        assertTrue("signed in", SignInSupport.waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertEquals("New password 2", server.getPassword(NAME));
        assertTrue(server.isReady(NAME));
    }

    @Test
    public void theChangeIsRefusedWhenTheOldPasswordNoLongerHolds() throws Exception {
        submit("New password 2", "New password 3");
        // A confirmation that differs from the new password is refused before anything reaches the
        // server.
        assertTrue(SignInSupport.waitFor(() -> shows(ResourceIds4.passwords_do_not_match)));
        // Reusing the old password as the new one is refused as unchanged.
        submit(OLD, OLD);
        assertTrue(SignInSupport.waitFor(() -> shows(ResourceIds4.password_same_as_old)));

        // Setting the account's password again on the server changes it under the open dialog. The
        // change made on the strength of the old password must then fail and leave the server's
        // value as it is.
        server.addAccount(NAME, "changed elsewhere");
        submit("New password 2", "New password 2");
        assertTrue(SignInSupport.waitFor(() -> shows(ResourceIds4.password_change_failed)));
        assertEquals("changed elsewhere", server.getPassword(NAME));
    }
}
