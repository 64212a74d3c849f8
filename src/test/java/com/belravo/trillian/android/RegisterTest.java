package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.style.ClickableSpan;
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
import org.robolectric.Shadows;

/** Job: register a new user from the Welcome screen's link, through the wizard, then the new account signs in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private SessionServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountJobsSupport.startServer();
    }

    @After
    public void tearDown() {
        AccountJobsSupport.stopServer(server);
    }

    private boolean accountExists(String name) {
        try {
            return server.getPassword(name) != null;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** From the Welcome screen's link through the wizard's two steps to the accepted EULA. */
    private RegisterScreenWizardAccount register(String name, String password) throws Exception {
        InitialAppLoadingScreen start = Robolectric.buildActivity(InitialAppLoadingScreen.class).setup().get();
        AccountJobsSupport.waitForStart();
        AccountJobsSupport.idle();

        TextView link = start.findViewById(ResourceIds2.welcomeRegisterText);
        Spannable text = (Spannable) link.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        RegisterScreenWizardMe me = AccountJobsSupport.next(start, RegisterScreenWizardMe.class);

        ((EditText) me.findViewById(ResourceIds2.regFirstNameField)).setText("Carol");
        ((EditText) me.findViewById(ResourceIds2.regLastNameField)).setText("Newman");
        assertTrue(Shadows.shadowOf(me).clickMenuItem(0));
        RegisterScreenWizardAccount account = AccountJobsSupport.next(me, RegisterScreenWizardAccount.class);

        ((EditText) account.findViewById(R.id.username)).setText(name);
        ((EditText) account.findViewById(R.id.password)).setText(password);
        ((EditText) account.findViewById(R.id.email)).setText("carol@mail.example");
        assertTrue(Shadows.shadowOf(account).clickMenuItem(0));
        Dialog eula = AccountJobsSupport.latestDialog();
        assertNotNull(eula);
        ((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return account;
    }

    @Test
    public void theWizardCreatesTheAccountAndItSignsIn() throws Exception {
        register("carol.newman", "s3cret-pass");

        assertTrue("account created", SignInSupport.waitFor(() -> accountExists("carol.newman")));
        assertEquals("s3cret-pass", server.getPassword("carol.newman"));
        assertTrue("signed in", SignInSupport.waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(server.isReady("carol.newman"));
    }

    @Test
    public void aTakenNameIsRefusedAndAskedForAgain() throws Exception {
        server.addAccount("carol.newman", "her own password");
        RegisterScreenWizardAccount account = register("carol.newman", "s3cret-pass");

        assertTrue(SignInSupport.waitFor(() -> {
            Dialog d = AccountJobsSupport.latestDialog();
            TextView message = d.findViewById(android.R.id.message);
            return d.isShowing() && message != null && message.getText().toString()
                    .equals(account.getString(ResourceIds4.astraAccountError));
        }));
        assertTrue(account.findViewById(R.id.username).isFocused());
        assertEquals("her own password", server.getPassword("carol.newman"));
        assertTrue(!TrillianAPI.GetInstance().IsAstraLoggedIn());
    }
}
