package com.belravo.trillian.android;

import static com.belravo.trillian.android.SignInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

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

/** The home screens: the newest (HomeFragment in TrillianActivity) and the older tab screen (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    private SessionServer server;

    @After
    public void tearDown() throws Exception {
        SignInSupport.end(server);
    }

    /** Signed in through the short login; the loading screen is in front again, at the launch pad. */
    private ActivityController<InitialAppLoadingScreen> signedIn(Object unused) throws Exception {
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

    private static Fragment shown(TrillianActivity host) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment nav = (NavHostFragment) host.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void theHomeScreensSignOffWaitEndsWithTheSession() throws Exception {
        signedIn(null);
        // TrillianActivity as AccountFragment and the settings' restart start it: at its home screen
        TrillianActivity host = Robolectric.buildActivity(TrillianActivity.class).setup().get();
        HomeFragment home = (HomeFragment) shown(host);

        // The settings tab's sign-off item
        home.handleMenuItem(100020);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = Shadows.shadowOf(host);
        assertNotNull("signing off", shadow.getDialogById(TrillianApplication.LOGOFF_DIALOG_ID));
        assertTrue(waitFor(() -> !server.isReady(SignInSupport.NAME)));
        assertTrue("wait closed", waitFor(() -> shadow.getDialogById(TrillianApplication.LOGOFF_DIALOG_ID) == null));
    }

    @Test
    public void theOlderTabScreenShowsContactsChatsAndAccounts() throws Exception {
        ActivityController<InitialAppLoadingScreen> start = signedIn(null);
        MainActivity.Display();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // A main screen is started through the loading screen (singleTask), which hands over to it
        Intent loading = Shadows.shadowOf(start.get()).getNextStartedActivity();
        assertEquals(InitialAppLoadingScreen.class.getName(), loading.getComponent().getClassName());
        start.newIntent(loading);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent next = Shadows.shadowOf(start.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity tabs = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        TabHost host = tabs.getTabHost();
        assertEquals(3, host.getTabWidget().getTabCount());
        assertEquals("Contacts", host.getCurrentTabTag());
        host.setCurrentTab(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof AccountsActivity);
    }
}
