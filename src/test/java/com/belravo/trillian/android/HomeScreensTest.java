package com.belravo.trillian.android;

import static com.belravo.trillian.android.SignInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The newest home screen (HomeFragment in TrillianActivity), started through the hand-over its settings take. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    private SessionServer server;

    @After
    public void tearDown() throws Exception {
        SignInSupport.end(server);
    }

    /** Signed in through the short login; the loading screen is in front again, at the launch pad. */
    private ActivityController<InitialAppLoadingScreen> signedIn() throws Exception {
        server = SignInSupport.startServer(true);
        ActivityController<InitialAppLoadingScreen> start = SignInSupport.start();
        start.pause().stop();
        ActivityController<ShortLoginScreen> login = Robolectric.buildActivity(ShortLoginScreen.class).setup();
        SignInSupport.submit(login.get(), SignInSupport.NAME, SignInSupport.PASSWORD);
        assertTrue("session ready", waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()));
        assertTrue(waitFor(login.get()::isFinishing));
        SignInSupport.closed(login, start);
        assertTrue(waitFor(() -> SignInSupport.content(start.get()) instanceof LaunchPadScreen));
        return start;
    }

    /** The last activity {@code from} started of class {@code c} (the permission prompts aside). */
    private static Intent started(android.app.Activity from, Class<?> c) {
        Intent found = null;
        for (Intent i = Shadows.shadowOf(from).getNextStartedActivity(); i != null; i = Shadows.shadowOf(from).getNextStartedActivity()) {
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /**
     * A main screen that {@code from} asks for is started through the loading screen (singleTask,
     * in front again with the request), which hands over to it: the intent it starts for {@code c}.
     */
    private static Intent handOver(android.app.Activity from, ActivityController<InitialAppLoadingScreen> start, Class<?> c) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent loading = started(from, InitialAppLoadingScreen.class);
        assertNotNull(loading);
        start.pause().newIntent(loading).resume();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return started(start.get(), c);
    }

    private static Fragment shown(TrillianActivity host) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment nav = (NavHostFragment) host.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void theHomeScreensSignOffWaitEndsWithTheSession() throws Exception {
        ActivityController<InitialAppLoadingScreen> start = signedIn();
        // The settings (in the host) restart it after a new theme or accent: anew, at its home screen
        ActivityController<TrillianActivity> settings = Robolectric.buildActivity(TrillianActivity.class,
                new Intent().putExtra(TrillianActivity.EXTRA_DESTINATION, R.id.settingsSettingsFragment)).setup();
        ActivityNavigator.restart(TrillianActivity.class, true, null);
        assertTrue(settings.get().isFinishing());
        Intent restart = handOver(settings.get(), start, TrillianActivity.class);
        assertNotNull("handed over", restart);
        TrillianActivity host = Robolectric.buildActivity(TrillianActivity.class, restart).setup().get();
        HomeFragment home = (HomeFragment) shown(host);

        // The bottom bar's settings tab; the user drags its list up to the sign-off row and taps it
        SettingsTestKit.touch(home.bottomNav.findViewById(R.id.nav_settings));
        View screen = host.getWindow().getDecorView();
        SettingsTestKit.frames(screen);
        int[] at = new int[2];
        home.settingsList.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        float x = at[0] + 100, y = at[1] + home.settingsList.getHeight() - 20;
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y - 20 * i, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y - 200, 0));
        SettingsTestKit.frames(screen);
        android.widget.TextView signOff = ContactsTestSupport.withText(home.settingsTabGroup, host.getString(R.string.TEXT__MENU__Logoff));
        assertNotNull(signOff);
        int dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        SettingsTestKit.touch(home.settingsList.findContainingItemView(signOff));
        ShadowActivity shadow = Shadows.shadowOf(host);
        // the wait shows (the session may end, and close it, while the tap is still handled)
        assertTrue("signing off", org.robolectric.shadows.ShadowDialog.getShownDialogs().size() > dialogs);
        assertTrue(waitFor(() -> !server.isReady(SignInSupport.NAME)));
        assertTrue("wait closed", waitFor(() -> shadow.getDialogById(TrillianApplication.LOGOFF_DIALOG_ID) == null));
    }

    @Test
    public void manageContactsOnAnEmptyListOffersToAddAccounts() throws Exception {
        signedIn();
        TrillianActivity host = Robolectric.buildActivity(TrillianActivity.class).setup().get();
        shown(host);
        View screen = host.getWindow().getDecorView();
        SettingsTestKit.frames(screen);
        // The add button's "Manage contacts" with no contacts yet: a dialog offers to add accounts or a contact
        SettingsTestKit.touch(ContactsTestSupport.descendant(screen, com.google.android.material.floatingactionbutton.FloatingActionButton.class));
        AccountJobsSupport.pick(host.getString(R.string.TEXT__LaunchpadScreen__MENU__ManageContacts));
        AccountJobsSupport.pick(host.getString(R.string.TEXT__ContactListScreen__LaunchPad__Dialog_EmptyCL_Helper__Button__AddAccounts));
        assertTrue(shown(host) instanceof SettingsAccountsFragment);
    }
}
