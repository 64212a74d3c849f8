package com.belravo.trillian.android;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.belravo.trillian.stubs.SessionServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * What the sign-in tests share: the session server stand-in with one account, the app pointed at it
 * through its own settings (the server override and the user's earlier acceptance of the stand-in's
 * certificate), the app's start, and the short login form as the user fills it.
 */
final class SignInSupport {

    static final String NAME = "alice@trillian.im";
    static final String PASSWORD = "correct horse";

    private SignInSupport() {
    }

    /** The stand-in with NAME; the app reaches it through its server override when {@code pointAtIt}. */
    static SessionServer startServer(boolean pointAtIt) throws Exception {
        return startServer(pointAtIt, 11);
    }

    /** The same, answering protocol version {@code protocol}. */
    static SessionServer startServer(boolean pointAtIt, int protocol) throws Exception {
        SessionServer server = new SessionServer(0, protocol);
        server.addAccount(NAME, PASSWORD);
        pointAppAt(server, pointAtIt);
        return server;
    }

    /**
     * The app uses the stand-in (its server override, when {@code pointAtIt}) and has accepted its certificate
     * before (the app's own stored acceptance). The app's start reads the storage: the test's settings go in after it.
     */
    static void pointAppAt(SessionServer server, boolean pointAtIt) throws Exception {
        SettingsTestKit.waitForStoredSettings();
        GlobalPersistentStorage storage = GlobalPersistentStorage.getInstance();
        if (pointAtIt) {
            storage.setString("GLOBAL_OPTION_SERVER_OVERRIDE", server.getAddress(), false);
        }
        String fingerprint = StringUtils.fingerprintOf(server.getCertificate().getEncoded());
        storage.setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE", fingerprint + ";", false);
        storage.setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION",
                fingerprint + "|" + StringUtils.encodeValue("127.0.0.1") + ";", false);
    }

    /** Ends what a test left of its sign-in before the next test starts, then the stand-in. */
    static void end(SessionServer server) throws Exception {
        TrillianAPI.GetInstance().CancelAstraLogin();
        waitFor(() -> !TrillianAPI.GetInstance().IsAstraLoggedIn());
        if (server != null) {
            server.close();
        }
    }

    /** Runs the main looper until the condition holds (60 s at most); false if it never did. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return waitFor(condition, 60000, 0);
    }

    /** The same for millis at most; each round the main looper's clock moves clockStep ms on (0: it stands), so the app's delayed tasks run. */
    static boolean waitFor(Callable<Boolean> condition, long millis, long clockStep) throws Exception {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(clockStep));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** The launcher activity, once the application's start is over. */
    static ActivityController<InitialAppLoadingScreen> start() throws Exception {
        ActivityController<InitialAppLoadingScreen> screen = Robolectric.buildActivity(InitialAppLoadingScreen.class).setup();
        waitFor(() -> !TrillianApplication.getInstance().isStartingUp());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** {@code shown} closed: it goes, and {@code under}, stopped while it was on top, comes back. */
    static void closed(ActivityController<?> shown, ActivityController<?> under) {
        shown.pause().stop().destroy();
        under.restart().resume();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment content(InitialAppLoadingScreen screen) {
        return screen.getSupportFragmentManager().findFragmentById(ResourceIds2.contentFrame);
    }

    /**
     * Signs in on the short login form as the user does: the name, then SIGN IN; before the server has told
     * its protocol the form shows no password field, and shows it once the server wants the password
     * (its answer to the version request, or its own request for the password); then the password and SIGN IN.
     */
    static void submit(ShortLoginScreen screen, String name, String password) {
        EditText passwordField = screen.findViewById(R.id.password_field);
        View loginButton = screen.findViewById(R.id.login_button);
        type(screen.findViewById(R.id.username_field), name);
        if (!passwordField.isShown()) {
            tap(loginButton);
            await(() -> passwordField.isShown() && passwordField.isEnabled() && loginButton.isShown(), "the password field shown");
        }
        type(passwordField, password);
        tap(loginButton);
    }

    /** Types into a field the user sees. */
    static void type(EditText field, String text) {
        if (!field.isShown() || !field.isEnabled()) {
            throw new AssertionError("typed into a field not shown or not enabled");
        }
        field.setText(text);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a control the user sees. */
    static void tap(View control) {
        if (!control.isShown() || !control.isEnabled()) {
            throw new AssertionError("tapped a control not shown or not enabled");
        }
        control.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition, String what) {
        try {
            if (!waitFor(condition)) {
                throw new AssertionError("not " + what);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    static ShortLoginScreen signIn(String password) {
        ShortLoginScreen screen = Robolectric.buildActivity(ShortLoginScreen.class).setup().get();
        submit(screen, NAME, password);
        return screen;
    }
}
