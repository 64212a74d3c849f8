package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belravo.trillian.stubs.SessionServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 1, sign in: the short login screen's form, as the user fills it, against the session server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String NAME = "alice@trillian.im";
    private static final String PASSWORD = "correct horse";

    private SessionServer server;

    @Before
    public void setUp() throws Exception {
        server = new SessionServer();
        server.addAccount(NAME, PASSWORD);
        GlobalPersistentStorage storage = GlobalPersistentStorage.getInstance();
        storage.setString("GLOBAL_OPTION_SERVER_OVERRIDE", server.getAddress(), false);
        // The user accepted the stand-in's certificate before (the app's own stored acceptance)
        String fingerprint = StringUtils.fingerprintOf(server.getCertificate().getEncoded());
        storage.setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE", fingerprint + ";", false);
        storage.setString("GLOBAL_OPTION_LAST_ACCEPTED_SSL_CERTIFICATE_HOSTNAME_VERIFICATION",
                fingerprint + "|" + StringUtils.encodeValue("127.0.0.1") + ";", false);
    }

    @After
    public void tearDown() {
        TrillianAPI.GetInstance().CancelAstraLogin();
        server.close();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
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

    private ShortLoginScreen signIn() {
        ShortLoginScreen screen = Robolectric.buildActivity(ShortLoginScreen.class).setup().get();
        ((EditText) screen.findViewById(R.id.username_field)).setText(NAME);
        ((EditText) screen.findViewById(R.id.password_field)).setText(PASSWORD);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.login_button).performClick();
        return screen;
    }

    @Test
    public void theFormSignsInAndTheScreenCloses() throws Exception {
        ShortLoginScreen screen = signIn();

        assertTrue("session ready", waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(server.isReady(NAME));
        assertEquals(NAME, TrillianAPI.GetInstance().GetAstraAccountName());
        assertTrue(waitFor(screen::isFinishing));
    }

    @Test
    public void aSecondFactorIsAskedForAndSentFromTheScreen() throws Exception {
        server.requireTwoFactor(NAME, "424242");
        ShortLoginScreen screen = signIn();

        EditText code = screen.findViewById(R.id.two_factor_field);
        assertTrue("code asked for", waitFor(() -> code.getVisibility() == View.VISIBLE));
        assertTrue(!server.isReady(NAME));
        code.setText("424242");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.send_code_button).performClick();

        assertTrue(waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(server.isReady(NAME));
    }
}
