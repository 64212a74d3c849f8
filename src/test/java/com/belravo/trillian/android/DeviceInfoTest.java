/*
 * Signs Alice in and opens the account screen from the menu. It then reads that screen's
 * preference rows for devices, keyed "trillian_screen.device" plus an index. After a second
 * sign-in elsewhere, the activity is cycled through pause, stop, restart and resume so that a
 * second row appears. Tapping the "robolectric" row starts TrillianDeviceInfoScreen, whose name,
 * address and login-time summaries are checked.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job: the device-info screen, opened from the account screen's list of signed-in devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private SessionServer server;

    @After
    public void tearDown() {
        AccountJobsSupport.stopServer(server);
    }

    @Test
    public void aSignedInDeviceOpensItsInfoScreen() throws Exception {
        server = AccountJobsSupport.startServer();
        server.addAccount("alice@trillian.im", "correct horse");
        InitialAppLoadingScreen start = AccountJobsSupport.signIn("alice@trillian.im", "correct horse");

        // the user opens the account screen at once; the server's membership lists this device there
        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuTrillian);
        ActivityController<TrillianScreen> account = AccountJobsSupport.started(start, TrillianScreen.class);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) account.get().getSupportFragmentManager().findFragmentById(ResourceIds2.fragmentContainer);
        // Device rows come with the server's membership answer, so the first row is polled for.
        assertTrue(SignInSupport.waitFor(() -> prefs.findPreference("trillian_screen.device0") != null));
        assertEquals("robolectric", prefs.findPreference("trillian_screen.device0").getTitle().toString());
        // another device signs in meanwhile: the screen, shown again, lists it too
        server.signInElsewhere("alice@trillian.im");
        // Cycling the activity makes the screen, shown again, list the device that signed in
        // meanwhile.
        account.pause().stop().restart().resume();
        assertTrue(SignInSupport.waitFor(() -> prefs.findPreference("trillian_screen.device1") != null));
        AccountJobsSupport.tapRow(prefs.getListView(), "robolectric");

        // Other activities may have been started before this one, so queued intents are skipped
        // until the device-info screen's; the result is null if none was started.
        Intent shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shown != null && !TrillianDeviceInfoScreen.class.getName().equals(shown.getComponent().getClassName()))
            shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("device info shown", shown);
        TrillianDeviceInfoScreen info = Robolectric.buildActivity(TrillianDeviceInfoScreen.class, shown).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat rows = (PreferenceFragmentCompat) info.getSupportFragmentManager().findFragmentById(ResourceIds2.resId2131427802);
        assertEquals("robolectric", rows.findPreference("device_info_screen.name").getSummary().toString());
        // The server runs on this machine, so the device's address is the loopback one.
        assertEquals("127.0.0.1", rows.findPreference("device_info_screen.ipaddress").getSummary().toString());
        // Only checked as non-empty, since the login time depends on the clock.
        assertTrue(rows.findPreference("device_info_screen.logintime").getSummary().length() > 0);
    }
}
