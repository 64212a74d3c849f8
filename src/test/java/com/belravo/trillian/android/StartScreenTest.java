/*
 * Checks which screen the launcher activity InitialAppLoadingScreen shows. Signed out it shows the
 * Welcome screen at full width on a phone. With a saved account, chooseStartScreen starts the
 * short login and keeps the Welcome screen hidden behind it. An account screen that is brought
 * back while signed out finishes at once. waitForStart polls until the application's start and the
 * splash are over, and content reads the fragment in the content frame that every assertion
 * inspects.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The start: which screen the launcher activity shows, and chooseStartScreen's branches. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /** Until the application's start is over and the splash has handed over to the next screen. */
    private static void waitForStart(InitialAppLoadingScreen screen) throws InterruptedException {
        // After 30 s the loop gives up and returns anyway, so a start that never ends shows up as
        // a failed content assertion.
        long until = System.currentTimeMillis() + 30000;
        while ((TrillianApplication.getInstance().isStartingUp() || content(screen) instanceof SplashScreenFragment)
                && System.currentTimeMillis() < until) {
            // The real sleep lets work on other threads progress, while idleFor advances the main
            // looper's clock by 20 ms and runs the tasks now due.
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /**
     * The fragment currently in contentFrame, whether shown or hidden.
     */
    private static Fragment content(InitialAppLoadingScreen screen) {
        return screen.getSupportFragmentManager().findFragmentById(ResourceIds2.contentFrame);
    }

    @Test
    public void signedOutStartShowsTheWelcomeScreen() throws Exception {
        InitialAppLoadingScreen screen = Robolectric.buildActivity(InitialAppLoadingScreen.class).setup().get();
        waitForStart(screen);

        Fragment f = content(screen);
        assertTrue("content is " + f, f instanceof WelcomeScreen);
        assertTrue(f.isVisible());
        // On a phone it has the whole width (no side panel, no centring padding)
        int width = screen.getWindow().getDecorView().getWidth();
        assertTrue(screen.findViewById(R.id.welcome_login_button).getWidth() > width / 2);
    }

    @Test
    public void aSavedAccountKeepsTheWelcomeScreenBehindTheShortLogin() throws Exception {
        InitialAppLoadingScreen screen = Robolectric.buildActivity(InitialAppLoadingScreen.class).setup().get();
        waitForStart(screen);
        // The saved account is set after the start is over, so it is chooseStartScreen, called
        // again below, that sees it.
        GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_LOGGED_IN_ACCOUNT", "someone", false);

        // The flag is cleared so the short login is started without a session; the finally block
        // restores both the flag and the saved account even if chooseStartScreen throws, so later
        // tests start unchanged.
        InitialAppLoadingScreen.shortLoginWaitsForSession = false;
        try {
            screen.chooseStartScreen();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } finally {
            InitialAppLoadingScreen.shortLoginWaitsForSession = true;
            GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_LOGGED_IN_ACCOUNT", "", false);
        }

        Fragment f = content(screen);
        assertTrue(f instanceof WelcomeScreen);
        // The Welcome screen stays in the frame but hidden, and both flags record that it was
        // shown and that the short login was started.
        assertTrue(f.isHidden());
        assertTrue(screen.welcomeShown);
        assertTrue(screen.shortLoginStarted);
        // The intent of the activity the screen started must name ShortLoginScreen.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ShortLoginScreen.class.getName(), next.getComponent().getClassName());
    }

    /** Signed out, the account screen the system brings back (as after the app's process ended) closes. */
    @Test
    public void theAccountScreenBroughtBackSignedOutCloses() throws Exception {
        waitForStart(Robolectric.buildActivity(InitialAppLoadingScreen.class).setup().get());

        // A TrillianScreen built directly, as the system does after the process ended, must
        // already be finishing once setup returns.
        TrillianScreen account = Robolectric.buildActivity(TrillianScreen.class).setup().get();
        assertTrue(account.isFinishing());
    }
}
