package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.belravo.trillian.stubs.SessionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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
        // the session's start asked for the membership: the server's answer lists this device
        assertTrue(SignInSupport.waitFor(() -> !TrillianAPI.GetInstance().GetCurrentAstraAccount().devices.isEmpty()));

        AccountJobsSupport.tapMenuEntry(start, ResourceIds4.menuTrillian);
        TrillianScreen account = AccountJobsSupport.next(start, TrillianScreen.class);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) account.getSupportFragmentManager().findFragmentById(ResourceIds2.fragmentContainer);
        Preference device = prefs.findPreference("trillian_screen.device0");
        assertNotNull(device);
        assertEquals("robolectric", device.getTitle().toString());
        AccountJobsSupport.tapRow(prefs.getListView(), "robolectric");

        Intent shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shown != null && !TrillianDeviceInfoScreen.class.getName().equals(shown.getComponent().getClassName()))
            shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("device info shown", shown);
        TrillianDeviceInfoScreen info = Robolectric.buildActivity(TrillianDeviceInfoScreen.class, shown).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat rows = (PreferenceFragmentCompat) info.getSupportFragmentManager().findFragmentById(ResourceIds2.resId2131427802);
        assertEquals("robolectric", rows.findPreference("device_info_screen.name").getSummary().toString());
        assertEquals("127.0.0.1", rows.findPreference("device_info_screen.ipaddress").getSummary().toString());
        assertTrue(rows.findPreference("device_info_screen.logintime").getSummary().length() > 0);
    }
}
