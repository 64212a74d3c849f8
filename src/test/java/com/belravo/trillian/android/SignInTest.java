/*
 * Drives the app's sign-in and sign-out flows end to end under Robolectric, against a
 * SessionServer that each test starts itself. Each test checks both sides: the app's state
 * (TrillianAPI, GlobalPersistentStorage, ConnectionManager) and the server's view of the account.
 * Screens are opened through ActivityControllers and driven with the support helpers' tap, type
 * and submit. Because sign-in runs asynchronously, the tests poll with waitFor rather than
 * asserting at once. The server field links each test to tearDown, and the multi-user test builds
 * on the shared steps signInFromTheStart and setStatus.
 */
package com.belravo.trillian.android;

import static com.belravo.trillian.android.SignInSupport.NAME;
import static com.belravo.trillian.android.SignInSupport.PASSWORD;
import static com.belravo.trillian.android.SignInSupport.content;
import static com.belravo.trillian.android.SignInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.belravo.trillian.stubs.SessionServer;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The sign-in jobs, through the app's screens, against the session server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * JUnit makes a new instance for each test, so this holds only the server that the current
     * test started.
     */
    private SessionServer server;

    /**
     * Runs after each test, including one whose assertion threw, so the server that test started
     * is handed to SignInSupport.end every time.
     */
    @After
    public void tearDown() throws Exception {
        SignInSupport.end(server);
    }

    @Test
    public void fromTheWelcomeScreenThroughTheShortLoginToTheLaunchPad() throws Exception {
        server = SignInSupport.startServer(true);
        // The controller is kept, not just the activity, because later steps pause, stop and close
        // the start screen through it.
        ActivityController<InitialAppLoadingScreen> startScreen = SignInSupport.start();
        InitialAppLoadingScreen start = startScreen.get();
        // content(start) is the fragment the start screen shows; signed out, that is the Welcome
        // screen.
        assertTrue(content(start) instanceof WelcomeScreen);

        start.findViewById(R.id.welcome_login_button).performClick();
        // started returns the controller of the ShortLoginScreen the tap launched; the start
        // screen is then paused and stopped, as happens when another activity covers it.
        ActivityController<ShortLoginScreen> loginScreen = AccountJobsSupport.started(start, ShortLoginScreen.class);
        startScreen.pause().stop();
        ShortLoginScreen login = loginScreen.get();
        SignInSupport.submit(login, NAME, PASSWORD);

        // The session comes up asynchronously, so the condition is polled; the message names what
        // was awaited if it times out.
        assertTrue("session ready", waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        // The app reporting a ready session is not enough: the server must also have a ready
        // session for the same account.
        assertTrue(server.isReady(NAME));
        assertEquals(NAME, TrillianAPI.GetInstance().GetAstraAccountName());
        // On success the login screen finishes itself; closed is given both that controller and
        // the start screen's controller below it.
        assertTrue(waitFor(login::isFinishing));
        SignInSupport.closed(loginScreen, startScreen);
        // The start screen swaps its content to the launch pad only after the login closes, hence
        // another wait.
        assertTrue(waitFor(() -> content(start) instanceof LaunchPadScreen));
        // The signed-in account is kept for the next start
        assertEquals(NAME, GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LOGGED_IN_ACCOUNT"));
    }

    @Test
    public void aWrongPasswordShowsTheAppsError() throws Exception {
        server = SignInSupport.startServer(true);
        ActivityController<InitialAppLoadingScreen> startScreen = SignInSupport.start();
        InitialAppLoadingScreen start = startScreen.get();
        // tap is used here, where the first test calls performClick directly.
        SignInSupport.tap(start.findViewById(R.id.welcome_login_button));
        ActivityController<ShortLoginScreen> login = AccountJobsSupport.started(start, ShortLoginScreen.class);
        startScreen.pause().stop();
        SignInSupport.submit(login.get(), NAME, "not the password");

        // The expected text is read from the app's own resources, so the test follows whatever
        // wording the app shows.
        String expected = ThemeResources2.getInstance().getString2(ResourceIds4.invalidPassword);
        // The latest dialog may not exist or be showing yet, so each null is checked before the
        // message is compared; contentEquals compares against the CharSequence the TextView
        // returns.
        assertTrue("error shown", waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            return d != null && d.isShowing() && message != null && expected.contentEquals(message.getText());
        }));
        // A failed login leaves no session on either the app's side or the server's.
        assertFalse(TrillianAPI.GetInstance().IsSessionReady());
        assertFalse(server.hasSession(NAME));

        // OK, then Back to the Welcome screen (chosen again, the failure still told): its Sign in opens the form again
        SignInSupport.tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // Back from the login form after the error's OK; closed then takes the form down over the
        // start screen.
        SettingsTestKit.back(login.get());
        SignInSupport.closed(login, startScreen);
        // The Welcome button must still work after a failed attempt: started has to find a second
        // ShortLoginScreen launched from the start.
        SignInSupport.tap(start.findViewById(R.id.welcome_login_button));
        AccountJobsSupport.started(start, ShortLoginScreen.class);
    }

    @Test
    public void aSecondFactorIsAskedForAndSentFromTheScreen() throws Exception {
        server = SignInSupport.startServer(true);
        // The server now demands the code "424242" for NAME before the session is ready; signIn
        // submits the password and returns the login screen.
        server.requireTwoFactor(NAME, "424242");
        ShortLoginScreen screen = SignInSupport.signIn(PASSWORD);

        EditText code = screen.findViewById(R.id.two_factor_field);
        // The code field only becomes visible once the server asks for the second factor, and
        // until the code is sent the server has no ready session.
        assertTrue("code asked for", waitFor(() -> code.getVisibility() == View.VISIBLE));
        assertTrue(!server.isReady(NAME));
        // Typing the same code the server was given and sending it completes the sign-in.
        SignInSupport.type(code, "424242");
        SignInSupport.tap(screen.findViewById(R.id.send_code_button));

        assertTrue(waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(server.isReady(NAME));
    }

    @Test
    public void signingOutFromTheLaunchPadMenu() throws Exception {
        server = SignInSupport.startServer(true);
        ActivityController<InitialAppLoadingScreen> startScreen = SignInSupport.start();
        InitialAppLoadingScreen start = startScreen.get();
        startScreen.pause().stop();
        // Here the short login is built directly with Robolectric instead of through the Welcome
        // button; the start screen was stopped first, as if covered by it.
        ActivityController<ShortLoginScreen> loginScreen = Robolectric.buildActivity(ShortLoginScreen.class).setup();
        SignInSupport.submit(loginScreen.get(), NAME, PASSWORD);
        assertTrue(waitFor(loginScreen.get()::isFinishing));
        SignInSupport.closed(loginScreen, startScreen);
        assertTrue(waitFor(() -> content(start) instanceof LaunchPadScreen));

        // Waiting for exactly one identity before signing out means the later wait for zero shows
        // that the sign-out removed it.
        assertTrue(waitFor(() -> ConnectionManager.getInstance().getIdentityCount() == 1));
        // The menu's sign-out entry
        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuLogout);

        // Sign-out is asynchronous on both sides, so the app's logged-out state and the server
        // dropping the session are each awaited.
        assertTrue(waitFor(() -> !TrillianAPI.GetInstance().IsAstraLoggedIn()));
        assertTrue(waitFor(() -> !server.hasSession(NAME)));
        assertFalse(TrillianAPI.GetInstance().IsSessionReady());
        // The saved account, which the first test sees set after a sign-in, is cleared to null by
        // the sign-out.
        assertEquals(null, GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LOGGED_IN_ACCOUNT"));
        // The session's identity goes with it (the next sign-in starts with none)
        assertTrue(waitFor(() -> ConnectionManager.getInstance().getIdentityCount() == 0));
        // Back at the start: the Welcome screen
        assertTrue(waitFor(() -> content(start) instanceof WelcomeScreen));
    }

    /** Signs in on the short login screen the start shows (the Welcome screen's button when it is not shown), up to the launch pad. */
    private static void signInFromTheStart(ActivityController<InitialAppLoadingScreen> startScreen, String name) throws Exception {
        InitialAppLoadingScreen start = startScreen.get();
        // After a sign-out the Welcome fragment may be present but hidden; then no tap is made,
        // and started is expected to find a short login the start opened on its own.
        if (content(start) instanceof WelcomeScreen && content(start).isVisible()) {
            SignInSupport.tap(start.findViewById(R.id.welcome_login_button));
        }
        ActivityController<ShortLoginScreen> login = AccountJobsSupport.started(start, ShortLoginScreen.class);
        startScreen.pause().stop();
        SignInSupport.submit(login.get(), name, PASSWORD);
        // The session and the login screen's finishing are awaited in one condition, so closed is
        // never called on a screen still open.
        assertTrue(waitFor(() -> TrillianAPI.GetInstance().IsSessionReady() && login.get().isFinishing()));
        SignInSupport.closed(login, startScreen);
        assertTrue(waitFor(() -> content(start) instanceof LaunchPadScreen));
    }

    @Test
    public void anotherUserSignsInAfterTheFirstSignedOut() throws Exception {
        server = SignInSupport.startServer(true);
        // bob and carol are extra accounts; bob is in the Friends group of both NAME and carol,
        // and signInElsewhere gives bob a server session apart from this app.
        server.addAccount("bob@trillian.im", PASSWORD);
        server.addAccount("carol@trillian.im", PASSWORD);
        server.addContact(NAME, "bob@trillian.im", "Friends");
        server.addContact("carol@trillian.im", "bob@trillian.im", "Friends");
        server.signInElsewhere("bob@trillian.im");
        ActivityController<InitialAppLoadingScreen> startScreen = SignInSupport.start();
        InitialAppLoadingScreen start = startScreen.get();
        signInFromTheStart(startScreen, NAME);

        // The first user chats with bob, then signs out from the launch pad's menu
        ContactListTreeView contacts = ContactsTestSupport.trees(start.getWindow().getDecorView()).get(1);
        // row returns null until bob's entry is in the list, so the test waits for it before
        // tapping; get(1) picks a tree by its index as it stands.
        assertTrue(waitFor(() -> ContactsTestSupport.row(contacts, "bob@trillian.im") != null));
        SignInSupport.tap(ContactsTestSupport.row(contacts, "bob@trillian.im"));
        ActivityController<MessageWindowsActivity> chat = AccountJobsSupport.started(start, MessageWindowsActivity.class);
        startScreen.pause().stop();
        // The window of the chat just opened, read through the activity's static current instance.
        MessageWindows.MessageWindow first = MessageWindowsActivity.GetCurrentMessageWindowActivity().messageWindow;
        // Sending waits until the window no longer has a fictional id.
        assertTrue(waitFor(() -> !first.HasFictionalWindowID()));
        SignInSupport.type(chat.get().findViewById(R.id.MessageWindowScreen_NewMessage), "only for bob");
        SignInSupport.tap(chat.get().findViewById(R.id.MessageWindowScreen_Button_Send));
        // This text is the marker that the second user's chat with bob must not show.
        assertTrue(waitFor(() -> ChatTestSupport.shows(first, "only for bob")));
        SignInSupport.closed(chat, startScreen);
        // The first user's status message "Lunch" is saved here, so that the second user's empty
        // status field later shows it did not carry over.
        ActivityController<PresenceStatusScreen> status = setStatus(start, "Lunch");
        assertTrue(waitFor(() -> "Lunch".equals(ConnectionManager.getInstance().getStatus().getStatusMessage())));
        SignInSupport.closed(status, startScreen);
        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuLogout);
        assertTrue(waitFor(() -> !TrillianAPI.GetInstance().IsAstraLoggedIn()));

        // Another user on the same phone: her list and her chat with bob hold nothing of the first user's
        signInFromTheStart(startScreen, "carol@trillian.im");
        // The second sign-in switched the account the API reports.
        assertEquals("carol@trillian.im", TrillianAPI.GetInstance().GetAstraAccountName());
        ContactListTreeView hers = ContactsTestSupport.trees(start.getWindow().getDecorView()).get(1);
        assertTrue(waitFor(() -> ContactsTestSupport.row(hers, "bob@trillian.im") != null));
        SignInSupport.tap(ContactsTestSupport.row(hers, "bob@trillian.im"));
        ActivityController<MessageWindowsActivity> herChat = AccountJobsSupport.started(start, MessageWindowsActivity.class);
        startScreen.pause().stop();
        MessageWindows.MessageWindow second = MessageWindowsActivity.GetCurrentMessageWindowActivity().messageWindow;
        assertTrue(waitFor(() -> !second.HasFictionalWindowID()));
        assertFalse("the first user's message", ChatTestSupport.shows(second, "only for bob"));
        // Only her chat window exists: the first user's window with bob was not kept alongside it.
        assertEquals(1, MessageWindows.getInstance().getWindowCount());
        // nor her status screen the first user's status
        SignInSupport.closed(herChat, startScreen);
        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuStatus);
        PresenceStatusScreen hersStatus = AccountJobsSupport.next(start, PresenceStatusScreen.class);
        // Her status screen's message field is empty, not the first user's "Lunch".
        assertEquals("", ((EditText) hersStatus.findViewById(ResourceIds2.messageInput)).getText().toString());
    }

    /** The launch pad's Status: a status message typed and saved. */
    private static ActivityController<PresenceStatusScreen> setStatus(InitialAppLoadingScreen start, String message) throws Exception {
        // Opens Status from the launch pad's menu, types the message and taps the Save action; the
        // controller is returned still open, so the caller can check the saved status before
        // closing it.
        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuStatus);
        ActivityController<PresenceStatusScreen> status = AccountJobsSupport.started(start, PresenceStatusScreen.class);
        SignInSupport.type(status.get().findViewById(ResourceIds2.messageInput), message);
        AccountJobsSupport.tapAction(status.get(), ResourceIds4.saveLabel);
        return status;
    }

    @Test
    public void cancellingASignInWhileTheCodeIsAskedFor() throws Exception {
        server = SignInSupport.startServer(true);
        server.requireTwoFactor(NAME, "424242");
        ShortLoginScreen screen = SignInSupport.signIn(PASSWORD);
        EditText code = screen.findViewById(R.id.two_factor_field);
        assertTrue(waitFor(() -> code.getVisibility() == View.VISIBLE));

        // Cancel is tapped while the code field is shown, that is, mid sign-in with the server
        // waiting for the second factor.
        SignInSupport.tap(screen.findViewById(R.id.cancel_button));

        // Cancelling ends the half-made session on both sides, and the form's Sign in button
        // becomes usable again.
        assertTrue(waitFor(() -> !TrillianAPI.GetInstance().IsAstraLoggedIn()));
        assertTrue(waitFor(() -> !server.hasSession(NAME)));
        assertFalse(TrillianAPI.GetInstance().IsSessionReady());
        assertTrue(waitFor(() -> screen.findViewById(R.id.login_button).isEnabled()));
    }

    @Test
    public void theServerFieldOfGlobalPreferencesWhenSignedOut() throws Exception {
        // The server here is not given to the app at start, so the only way the app finds it is
        // the address typed into the preferences below.
        server = SignInSupport.startServer(false);
        // The sign-in screen's menu opens the preferences; the user types the server into its field
        ActivityController<GlobalPreferencesScreen> prefs = SettingsTestKit.openPreferencesSignedOut();
        // The preferences are a PreferenceFragmentCompat placed in the screen's
        // preferencesContainer.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.get().getSupportFragmentManager()
                .findFragmentById(ResourceIds2.preferencesContainer);
        // Tapping the preference by its key opens an edit dialog; its android.R.id.edit field gets
        // the server's address, and OK stores it.
        SettingsTestKit.tapPreference(fragment, "global_prefs.octopusServer");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        SignInSupport.type(dialog.findViewById(android.R.id.edit), server.getAddress());
        SignInSupport.tap(((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        SettingsTestKit.back(prefs.get());
        prefs.pause().stop().destroy();
        // The value is checked only after Back and destroy, so it must be saved by then, under
        // GLOBAL_OPTION_SERVER_OVERRIDE.
        assertEquals(server.getAddress(), GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_SERVER_OVERRIDE"));

        // A sign-in now goes to the server the field names
        SignInSupport.signIn(PASSWORD);
        // A ready session on this server shows the sign-in went to the address from the field.
        assertTrue(waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(server.isReady(NAME));
    }

    @Test
    public void cancellingASignInBeforeTheServerAnswers() throws Exception {
        server = SignInSupport.startServer(true);
        // The server does not answer the login yet (408: the app sends it again after a while)
        server.answerWithStatus(408, 1000);
        ShortLoginScreen screen = SignInSupport.signIn(PASSWORD);
        // Either flag means the login is in flight; which one is set depends on where the request
        // is when polled.
        assertTrue(waitFor(() -> TrillianAPI.GetInstance().IsSessionLoginRequestIsBeeingSendingNow()
                || TrillianAPI.GetInstance().GetNetworkCommunicator().isLoginPending()));
        // The server has answered 408; the app waits 5 s before it sends the login again
        Thread.sleep(1000);

        // Cancel is tapped during the app's wait before resending.
        SignInSupport.tap(screen.findViewById(R.id.cancel_button));
        // The server now answers 200 at once, so a resend that still happened after the cancel
        // would succeed and be caught by the checks at the end.
        server.answerWithStatus(200, 0);

        // The form is usable again at once, not once the app's wait is over
        View signIn = screen.findViewById(R.id.login_button);
        // The form's Sign in is shown and enabled, the name field is enabled, and Cancel is
        // hidden, all well before the 5 s resend wait would end.
        assertTrue(waitFor(() -> signIn.isShown() && signIn.isEnabled(), 3000, 0));
        assertTrue(screen.findViewById(R.id.username_field).isEnabled());
        assertFalse(screen.findViewById(R.id.cancel_button).isShown());
        // Sleeping 7 s outlasts the app's 5 s resend wait, and idling the main looper runs
        // whatever was posted meanwhile; still no login may reach the server.
        Thread.sleep(7000);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TrillianAPI.GetInstance().IsAstraLoggedIn());
        assertFalse(server.hasSession(NAME));
    }
}
