package com.belravo.trillian.android;

import android.os.Looper;
import android.widget.EditText;

import com.belravo.trillian.stubs.SessionServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Shared steps of the calls/notifications/services/logs/address-book tests (part P9). */
final class P9Support {
    private P9Support() {
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < until) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Waits for the application's start thread (storage read, notification channels). */
    static void waitForStart() throws Exception {
        waitFor(() -> !TrillianApplication.getInstance().isStartingUp());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the app at the server, with its certificate accepted before (the app's own stored acceptance). */
    static void useServer(SessionServer server) throws Exception {
        GlobalPersistentStorage storage = GlobalPersistentStorage.getInstance();
        storage.setString("GLOBAL_OPTION_SERVER_OVERRIDE", server.getAddress(), false);
        String fingerprint = StringUtils.fingerprintOf(server.getCertificate().getEncoded());
        storage.setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE", fingerprint + ";", false);
        storage.setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION",
                fingerprint + "|" + StringUtils.encodeValue("127.0.0.1") + ";", false);
    }

    /** Signs in through the short login screen's form, as SignInTest does, and waits for the ready session. */
    static void signIn(SessionServer server, String name, String password) throws Exception {
        waitForStart();
        useServer(server);
        ShortLoginScreen screen = Robolectric.buildActivity(ShortLoginScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.username_field)).setText(name);
        ((EditText) screen.findViewById(R.id.password_field)).setText(password);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.login_button).performClick();
        if (!waitFor(() -> TrillianAPI.GetInstance().IsSessionReady() && server.isReady(name)))
            throw new AssertionError("session of " + name + " not ready");
    }
}
