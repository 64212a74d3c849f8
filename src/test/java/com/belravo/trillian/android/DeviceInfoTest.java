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
        TrillianAPI.GetInstance().CancelAstraLogin();
        server.close();
    }

    @Test
    public void aSignedInDeviceOpensItsInfoScreen() throws Exception {
        server = new SessionServer();
        server.addAccount("alice@trillian.im", "correct horse");
        P9Support.signIn(server, "alice@trillian.im", "correct horse");
        TrillianAPI.GetInstance().MembershipGet();
        assertTrue(SignInSupport.waitFor(() -> !TrillianAPI.GetInstance().GetCurrentAstraAccount().devices.isEmpty()));

        TrillianScreen account = Robolectric.buildActivity(TrillianScreen.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) account.getSupportFragmentManager().findFragmentById(ResourceIds2.fragmentContainer);
        Preference device = prefs.findPreference("trillian_screen.device0");
        assertNotNull(device);
        assertEquals("robolectric", device.getTitle().toString());
        device.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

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
